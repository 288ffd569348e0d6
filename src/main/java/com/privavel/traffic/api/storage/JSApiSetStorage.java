/*
 * Asynchronous setStorage handler: checks the dispatcher, context and data, requires a non-empty
 * key, then stores the whole request under that key through JSApiSetStorageCommon and reports
 * success.
 */
package com.privavel.traffic.api.storage;

import android.text.TextUtils;

import com.privavel.traffic.JSCallback;
import com.privavel.traffic.ServiceJSDispatcher;
import com.privavel.traffic.api.JSApi;

import org.json.JSONObject;

public class JSApiSetStorage extends JSApi {
    public static final String NAME = "setStorage";

    @Override
    public void handle(ServiceJSDispatcher serviceJSDispatcher, JSONObject data, JSCallback jsCallback) {
        if (serviceJSDispatcher == null || serviceJSDispatcher.context == null || data == null) {
            jsCallback.fail("data cannot be empty");
            return ;
        }

        String key = data.optString(KEY);
        // optString gives an empty string for a missing key, so an absent key and an empty key
        // both fail here.
        if (TextUtils.isEmpty(key) || key.length() <= 0) {
            jsCallback.fail("key cannot be empty");
            return ;
        }

        JSApiSetStorageCommon.dealSetStorageOption(getSpFileName(serviceJSDispatcher.service.resource.appId), serviceJSDispatcher, data);

        jsCallback.success();

    }

}
