/*
 * Synchronous getStorageInfoSync handler: builds the same keys, currentSize and limitSize map as
 * the async variant through JSApiGetStorageInfoCommon and returns it wrapped by success(); the
 * request data is ignored.
 */
package com.privavel.traffic.api.storage;

import com.privavel.traffic.ServiceJSDispatcher;
import com.privavel.traffic.api.JSSyncApi;

import java.util.Map;

import org.json.JSONObject;

public class JSApiGetStorageInfoSync extends JSSyncApi {

    public static String NAME = "getStorageInfoSync";


    @Override
    public String handle(ServiceJSDispatcher serviceJSDispatcher, JSONObject data) {
        Map<String, Object> resultMap = JSApiGetStorageInfoCommon.dealGetStorageInfoOption(getSpFileName(serviceJSDispatcher.service.resource.appId), serviceJSDispatcher);
        return success(resultMap);
    }
}
