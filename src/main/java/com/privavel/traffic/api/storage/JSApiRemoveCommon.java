/*
 * Deletes one key for removeStorage and removeStorageSync: first drops it from the
 * comma-terminated key list, then removes the stored value itself.
 */
package com.privavel.traffic.api.storage;

import android.text.TextUtils;

import com.privavel.traffic.ServiceJSDispatcher;

import org.json.JSONObject;

public class JSApiRemoveCommon extends JSApiStorageCommon {

    public static void dealRemoveOption(String spFileName, ServiceJSDispatcher serviceJSDispatcher, JSONObject data) {

        String key = data.optString("key");

        StoreManager storeManager = StoreManager.getInstance(serviceJSDispatcher.context);

        String storeKeys  = storeManager.get(spFileName, keyForStorageKeys, null);

        StringBuffer storeKeysBuff = new StringBuffer("");
        // A comma is put before both strings, so only whole entries match; removing the last key
        // turns ",a," into ",", then "", which is stored and later read as no keys.
        if (!TextUtils.isEmpty(storeKeys) && ("," + storeKeys).contains("," + key + ",")) {
            // Only the whole entry is stripped, so list "a,b," minus key "a" becomes "b,".
            storeKeysBuff.append(("," + storeKeys).replace(String.format(",%s%s", key, ","), ",").substring(1));
            storeManager.put(spFileName, keyForStorageKeys, storeKeysBuff.toString());
        }

        // This runs even when the key was not in the list.
        storeManager.remove(spFileName, key);

    }

}
