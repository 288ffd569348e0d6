/*
 * Synchronous clearStorageSync handler: clears the app's storage section through StoreManager and
 * returns success(), ignoring clear's result, which is false when nothing was stored.
 */
package com.privavel.traffic.api.storage;

import com.privavel.traffic.ServiceJSDispatcher;
import com.privavel.traffic.api.JSSyncApi;

import org.json.JSONObject;

public class JSApiClearStorageSync extends JSSyncApi {
    public static final String NAME = "clearStorageSync";


    @Override
    public String handle(ServiceJSDispatcher serviceJSDispatcher, JSONObject data) {
        StoreManager.getInstance(serviceJSDispatcher.context).clear(getSpFileName(serviceJSDispatcher.service.resource.appId));
        return success();
    }


}
