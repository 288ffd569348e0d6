package com.privavel.traffic.api.navigation;

import com.privavel.traffic.JSCallback;
import com.privavel.traffic.ServiceJSDispatcher;
import com.privavel.traffic.api.JSApi;
import com.privavel.traffic.page.PageOpenType;

import org.json.JSONObject;

/**
 * Implement the reLaunch(object)
 * <p>
 * Close all pages, open to a page within the application.
 */
public class JSApiReLaunch extends JSApi {

    public static final String NAME = "reLaunch";

    @Override
    public final void handle(final ServiceJSDispatcher jsDispatcher, final JSONObject data, JSCallback callback) {
        // There is no tab-page check here, so any url is accepted; success is sent before the
        // switch completes.
        jsDispatcher.service.pageManager.switchPageOnUiThread(data.optString("url"), PageOpenType.RE_LAUNCH);
        callback.success();
    }
}
