/*
 * Marks the calling page as ready by calling onReady on its dispatcher, then reports success; the
 * request data is not read.
 */
package com.privavel.traffic.api.webview;

import com.privavel.traffic.JSCallback;
import com.privavel.traffic.api.JSApi;
import com.privavel.traffic.page.PageJSDispatcher;

import org.json.JSONObject;

/**
 * initReady
 */
public class JSApiInitReady extends JSApi{
    public static final String NAME = "initReady";

    @Override
    public void handle(PageJSDispatcher dispatcher, JSONObject data, JSCallback callback) {
        dispatcher.onReady();
        callback.success();
    }
}
