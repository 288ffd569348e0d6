/*
 * Asynchronous getStorage handler: reads the JSON text stored for the requested key in the app's
 * section and passes its top-level fields to the callback as a map. setStorage stores the whole
 * request object, so a stored {"key":"a","data":1} comes back as the map key=a, data=1.
 */
package com.privavel.traffic.api.storage;

import com.privavel.traffic.JSCallback;
import com.privavel.traffic.ServiceJSDispatcher;
import com.privavel.traffic.api.JSApi;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

public class JSApiGetStorage extends JSApi {
    public static final String NAME = "getStorage";

    @Override
    public void handle(ServiceJSDispatcher serviceJSDispatcher, JSONObject data, JSCallback jsCallback) {
        if (!isDataValidate(data)) {
            jsCallback.fail("data is invalidate");
            return;
        }

        String key = data.optString(KEY);

        String value = StoreManager.getInstance(serviceJSDispatcher.context).get(getSpFileName(serviceJSDispatcher.service.resource.appId), key, null);
        // StoreManager.get returns the null default for an absent entry, and an empty stored
        // string is treated the same way.
        if (value != null && value.length() > 0) {
            Map valueMap = new HashMap<String, Object>();
            // Parse errors are swallowed, so text that is not a JSON object still succeeds, with
            // an empty or partly filled map.
            try {
                JSONObject object = new JSONObject(value);
                Iterator<String> keys = object.keys();
                while (keys.hasNext()) {
                    String next = keys.next();
                    valueMap.put(next, object.opt(next));
                }
            } catch (Exception e) {
            }
            jsCallback.success(valueMap);

        } else {
            jsCallback.fail("data not found");
        }
    }

}
