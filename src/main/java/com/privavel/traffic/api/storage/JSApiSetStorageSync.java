/*
 * Synchronous setStorageSync handler: validates the dispatcher, context and data, requires a
 * non-empty "key", then saves the request and updates the key list through JSApiSetStorageCommon
 * and returns success().
 */
package com.privavel.traffic.api.storage;

import android.text.TextUtils;

import com.privavel.traffic.ServiceJSDispatcher;
import com.privavel.traffic.api.JSSyncApi;

import org.json.JSONObject;

public class JSApiSetStorageSync extends JSSyncApi {

    public static final String NAME = "setStorageSync";

    @Override
    public String handle(ServiceJSDispatcher serviceJSDispatcher, JSONObject data) {

        if (serviceJSDispatcher == null || serviceJSDispatcher.context == null || data == null) {
            return fail("invalid data");
        }

        // A missing key gives an empty string from optString, so it fails below with "key not
        // exist".
        String key = data.optString("key");

        if (TextUtils.isEmpty(key) || key.length() <= 0) {
            return fail("key not exist");
        }

        JSApiSetStorageCommon.dealSetStorageOption(getSpFileName(serviceJSDispatcher.service.resource.appId), serviceJSDispatcher, data);

        return success();
    }


}
