package com.privavel.traffic.api.navigation;

import com.privavel.traffic.JSCallback;
import com.privavel.traffic.ServiceJSDispatcher;
import com.privavel.traffic.Util;
import com.privavel.traffic.api.JSApi;

import org.json.JSONObject;

/**
 * Implement the navigateBack(object)
 * <p>
 * Calls the page that returns to the underlying layer of the current page.
 */
public class JSApiNavigateBack extends JSApi {
    public static final String NAME = "navigateBack";

    @Override
    public final void handle(final ServiceJSDispatcher jsDispatcher, final JSONObject data, JSCallback callback) {
        // The page stack is changed on the UI thread; success is reported at once, before the
        // navigation runs.
        Util.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // delta defaults to 1 when absent or not a number.
                jsDispatcher.service.pageManager.navigateBack(data.optInt("delta", 1));
            }
        });
        callback.success();
    }
}
