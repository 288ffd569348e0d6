/*
 * Asynchronous clearStorage handler: wipes the app's storage section, key list included, through
 * StoreManager.clear, then reports success to the callback whatever clear returned.
 */
package com.privavel.traffic.api.storage;

import com.privavel.traffic.JSCallback;
import com.privavel.traffic.ServiceJSDispatcher;
import com.privavel.traffic.api.JSApi;

import org.json.JSONObject;

public class JSApiClearStorage extends JSApi {
    public static final String NAME = "clearStorage";

    @Override
    public void handle(ServiceJSDispatcher serviceJSDispatcher, JSONObject data, JSCallback jsCallback) {
        StoreManager.getInstance(serviceJSDispatcher.context).clear(getSpFileName(serviceJSDispatcher.service.resource.appId));
        jsCallback.success();
    }
}
