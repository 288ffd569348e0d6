/*
 * Sets the current page's navigation bar title to the request's title string. The change runs on
 * the UI thread, and the callback gets success whatever the outcome.
 */
package com.privavel.traffic.api.navigationBar;

import com.privavel.traffic.JSCallback;
import com.privavel.traffic.ServiceJSDispatcher;
import com.privavel.traffic.Util;
import com.privavel.traffic.api.JSApi;
import com.privavel.traffic.page.Page;

import org.json.JSONObject;

/**
 * API: setNavigationBarTitle
 * <p>
 * Set the page title.
 */
public class JSApiSetNavigationBarTitle extends JSApi {
    public static final String NAME = "setNavigationBarTitle";

    @Override
    public void handle(final ServiceJSDispatcher jsDispatcher, final JSONObject data, JSCallback callback) {
        // An absent title reads as an empty string, which is still applied as the title.
        final String title = data.optString("title");
        Util.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Page page = jsDispatcher.service.pageManager.getCurrentPage();
                if (page != null)
                    page.navigationBar.setTitle(title);
            }
        });

        callback.success(null);
    }
}
