package com.privavel.traffic.api.navigation;

import com.privavel.traffic.JSCallback;
import com.privavel.traffic.ServiceJSDispatcher;
import com.privavel.traffic.Util;
import com.privavel.traffic.api.JSApi;

import org.json.JSONObject;

/**
 * Implement the navigateBackMiniProgram(object)
 * <p>
 * Return to the app that opened the current mini program, passing extraData back.
 */
public class JSApiNavigateBackMiniProgram extends JSApi {

    public static final String NAME = "navigateBackMiniProgram";

    @Override
    public final void handle(final ServiceJSDispatcher jsDispatcher, final JSONObject data, JSCallback callback) {
        // Runs on the UI thread; success below is sent before this runs.
        Util.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // extraData is null when absent or not an object, and is passed on as is.
                jsDispatcher.service.pageManager.navigateBackApp(data.optJSONObject("extraData"));
            }
        });
        callback.success();
    }
}
