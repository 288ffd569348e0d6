/*
 * Binds the removeMap name to a page-side handler whose only step is getting the ActivityManager
 * singleton; the handler reads no request data and sends no callback.
 */
package com.privavel.traffic.api.webview;

import com.privavel.traffic.JSCallback;
import com.privavel.traffic.activity.ActivityManager;
import com.privavel.traffic.api.JSApi;
import com.privavel.traffic.page.PageJSDispatcher;

import org.json.JSONObject;

/**
 * removeMap
 */
public class JSApiRemoveMap extends JSApi {
    public static final String NAME = "removeMap";

    @Override
    public void handle(PageJSDispatcher dispatcher, JSONObject data, JSCallback callback) {
        ActivityManager.getInstance();
    }
}
