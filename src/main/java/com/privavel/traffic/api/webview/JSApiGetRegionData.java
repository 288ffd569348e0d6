/*
 * Reads the bundled resource "address.bp" through the service's jsResource on the UI thread. It
 * returns the text under "data", or fails with "not found" when the text is null or empty.
 */
package com.privavel.traffic.api.webview;

import android.text.TextUtils;

import com.privavel.traffic.JSCallback;
import com.privavel.traffic.Util;
import com.privavel.traffic.api.JSApi;
import com.privavel.traffic.page.PageJSDispatcher;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * getRegionData
 */
public class JSApiGetRegionData extends JSApi {
    public static String NAME = "getRegionData";

    @Override
    public void handle(final PageJSDispatcher dispatcher, JSONObject data, final JSCallback callback) {
        Util.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String string = dispatcher.service.jsResource.string("address.bp");
                if(TextUtils.isEmpty(string)){
                    callback.fail("not found");
                }else {
                    // The text is passed on as-is, without parsing, so the page receives the raw
                    // string.
                    Map<String, Object> args = new HashMap<>();
                    args.put("data", string);
                    callback.success(args);
                }
            }
        });
    }
}
