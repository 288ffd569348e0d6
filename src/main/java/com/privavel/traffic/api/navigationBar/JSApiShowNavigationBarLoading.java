/*
 * Shows the loading indicator in the current page's navigation bar. The page lookup and the change
 * both run inside the runnable given to Util.runOnUiThread, and the callback gets success without
 * waiting.
 */
package com.privavel.traffic.api.navigationBar;

import com.privavel.traffic.JSCallback;
import com.privavel.traffic.ServiceJSDispatcher;
import com.privavel.traffic.Util;
import com.privavel.traffic.api.JSApi;
import com.privavel.traffic.page.Page;

import org.json.JSONObject;

/**
 * API: showNavigationBarLoading
 * <p>
 * Shows the loading icon in the navigation bar.
 */
public class JSApiShowNavigationBarLoading extends JSApi {

    public static final String NAME = "showNavigationBarLoading";

    @Override
    public void handle(final ServiceJSDispatcher jsDispatcher, final JSONObject data, JSCallback callback) {
        Util.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The page is looked up inside the runnable, so it is whichever page is current
                // when the runnable runs.
                Page page = jsDispatcher.service.pageManager.getCurrentPage();
                if (page != null)
                    page.navigationBar.showLoading();
            }
        });
        callback.success(null);
    }
}
