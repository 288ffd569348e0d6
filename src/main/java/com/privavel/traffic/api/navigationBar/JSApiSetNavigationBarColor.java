/*
 * Sets the current page's navigation bar background and title text colors from two strings read
 * off the request. The strings are held in final locals so the runnable given to
 * Util.runOnUiThread can use them, and success is reported without waiting for it.
 */
package com.privavel.traffic.api.navigationBar;

import com.privavel.traffic.JSCallback;
import com.privavel.traffic.ServiceJSDispatcher;
import com.privavel.traffic.Util;
import com.privavel.traffic.api.JSApi;
import com.privavel.traffic.page.Page;
import com.privavel.traffic.widget.NavigationBar;

import org.json.JSONObject;

/**
 * API: setNavigationBarColor
 * <p>
 * Set the navigation bar color.
 */
public class JSApiSetNavigationBarColor extends JSApi {
    public static final String NAME = "setNavigationBarColor";

    @Override
    public void handle(final ServiceJSDispatcher jsDispatcher, final JSONObject data, JSCallback callback) {
        final String backgroundColor = data.optString("backgroundColor");
        final String frontColor = data.optString("frontColor");

        Util.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Page page = jsDispatcher.service.pageManager.getCurrentPage();
                // Both colors are applied only when a page is current; otherwise the request is
                // dropped but still reports success.
                if (page != null) {
                    NavigationBar nb = page.navigationBar;
                    nb.setBackgroundColor(Util.parseColor(backgroundColor));
                    nb.setTitleTextColor(Util.parseColor(frontColor));
                }
            }
        });

        callback.success(null);
    }
}
