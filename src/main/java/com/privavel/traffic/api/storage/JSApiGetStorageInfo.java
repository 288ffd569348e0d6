/*
 * Asynchronous getStorageInfo handler: builds the keys, currentSize and limitSize map for the
 * app's section through JSApiGetStorageInfoCommon and passes it to the callback; the request data
 * is not read.
 */
package com.privavel.traffic.api.storage;

import com.privavel.traffic.JSCallback;
import com.privavel.traffic.ServiceJSDispatcher;
import com.privavel.traffic.api.JSApi;

import java.util.Map;

import org.json.JSONObject;

public class JSApiGetStorageInfo extends JSApi {

    public static String NAME = "getStorageInfo";

    @Override
    public void handle(ServiceJSDispatcher serviceJSDispatcher, JSONObject data, JSCallback jsCallback) {
        Map<String, Object> resultMap = JSApiGetStorageInfoCommon.dealGetStorageInfoOption(getSpFileName(serviceJSDispatcher.service.resource.appId), serviceJSDispatcher);

        jsCallback.success(resultMap);
    }
}
