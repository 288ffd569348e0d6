/*
 * Stores a setStorage request and records its key: the full data JSON is saved under the key, then
 * the key is appended once to the comma-terminated list kept under the reserved entry.
 */
package com.privavel.traffic.api.storage;

import android.text.TextUtils;

import com.privavel.traffic.ServiceJSDispatcher;

import org.json.JSONObject;

public class JSApiSetStorageCommon extends JSApiStorageCommon {

    public static void dealSetStorageOption(String spFileName, ServiceJSDispatcher serviceJSDispatcher, JSONObject data) {
        String key = data.optString("key");

        StoreManager storeManager = StoreManager.getInstance(serviceJSDispatcher.context);
        storeManager.put(spFileName, key, data.toString());
        String storeKeys  = storeManager.get(spFileName, keyForStorageKeys, null);
        StringBuffer storeKeysBuff = new StringBuffer("");
        if (!TextUtils.isEmpty(storeKeys)) {
            storeKeysBuff.append(storeKeys);
        }
        if (TextUtils.isEmpty(storeKeys)) {
            storeKeysBuff.append(key);
            storeKeysBuff.append(",");
        } else if (!("," + storeKeys).contains("," + key + ",")) {
            storeKeysBuff.append(key);
            storeKeysBuff.append(",");
        }
        storeManager.put(spFileName, keyForStorageKeys, storeKeysBuff.toString());

    }

}
