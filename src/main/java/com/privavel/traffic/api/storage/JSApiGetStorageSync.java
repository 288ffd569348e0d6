/*
 * Synchronous getStorageSync handler: after isDataValidate, looks up the key's stored JSON in the
 * app's section and returns its top-level fields as a map through success(), or else a failure
 * string.
 */
package com.privavel.traffic.api.storage;

import com.privavel.traffic.ServiceJSDispatcher;
import com.privavel.traffic.api.JSSyncApi;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

public class JSApiGetStorageSync extends JSSyncApi {
    public static final String NAME = "getStorageSync";


    @Override
    public String handle(ServiceJSDispatcher serviceJSDispatcher, JSONObject data) {

        if (!isDataValidate(data)) {
            return fail("invalid data");
        }

        String key = data.optString(KEY);

        String value = StoreManager.getInstance(serviceJSDispatcher.context).get(getSpFileName(serviceJSDispatcher.service.resource.appId), key, null);
        // StoreManager.get returns the null default when the entry is absent, and an empty stored
        // string is handled the same way.
        if (value != null && value.length() > 0) {
            Map<String, Object> valueMap = new HashMap<>();
            // Any parse exception is dropped, so success may carry an empty map.
            try {
                JSONObject object = new JSONObject(value);
                Iterator<String> keys = object.keys();
                while (keys.hasNext()) {
                    String next = keys.next();
                    valueMap.put(next, object.opt(next));
                }
            } catch (Exception e) {
            }
            return success(valueMap);

        } else {
            return fail("data not found");
        }
    }
}
