/*
 * Builds the storage-info result shared by the async and sync handlers: the key names from the
 * comma-terminated list that setStorage maintains, the byte size of the section's preferences
 * file, and a fixed limit.
 */
package com.privavel.traffic.api.storage;

import android.text.TextUtils;

import com.privavel.traffic.ServiceJSDispatcher;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class JSApiGetStorageInfoCommon extends JSApiStorageCommon {


    public static Map<String, Object> dealGetStorageInfoOption(String spFileName,ServiceJSDispatcher serviceJSDispatcher) {


        String storeKeys  = StoreManager.getInstance(serviceJSDispatcher.context).get(spFileName, keyForStorageKeys, null);

        Map<String, Object> value = new HashMap<String, Object>();
        // A null or empty list, as left after removing the last key, yields an empty array; a list
        // of "a,b," yields [a, b].
        if (!TextUtils.isEmpty(storeKeys)) {
            // drop the trailing separator before splitting
            String[] keys = storeKeys.substring(0, storeKeys.length() - 1).split(",");
            value.put("keys", keys);
        }else {
            value.put("keys", new String[]{});
        }

        // The size comes from the shared_prefs XML file in the app's data directory. A missing file
        // reports 0.
        String path =  String.format("%s/shared_prefs/%s%s", serviceJSDispatcher.context.getApplicationInfo().dataDir, spFileName, ".xml");
        File file = new File(path);
        long length = 0;
        if (file.exists()) {
            length = file.length();
        }
        value.put("currentSize", length);
        // A fixed value of 10240, reported as is.
        value.put("limitSize", 1024*10);

        return value;
    }


}
