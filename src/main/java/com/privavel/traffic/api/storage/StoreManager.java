/*
 * Singleton that caches one Storage per section name and offers put, get, remove and clear on it;
 * every JS storage handler reaches it through getInstance.
 */
package com.privavel.traffic.api.storage;

import android.content.Context;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

public class StoreManager {

    private final static String DEFAULT_STORAGE_NAME = "MINAPP_DEFAULT_STORAGE_NAME";

    private Context mContext;
    private Map<String,Storage> mMap = new HashMap<>();

    private static volatile StoreManager mInstance;

    private StoreManager(Context context) {
        mContext = context;
    }

    /**
     * Double-checked locking on the volatile field; the context from the first caller is kept, and
     * contexts from later callers are ignored.
     */
    public static StoreManager getInstance(Context context) {
        if (mInstance == null) {
            synchronized (StoreManager.class) {
                if (mInstance == null) {
                    mInstance = new StoreManager(context);
                }
            }
        }
        return mInstance;
    }

    /**
     * Null or empty names map to the default section; each Storage is created once per name and
     * then cached in mMap.
     */
    private Storage getStorage(String name) {
        if (TextUtils.isEmpty(name)) {
            name = DEFAULT_STORAGE_NAME;
        }

        Storage storage = mMap.get(name);
        if (storage == null) {
            storage = Storage.newStorage(mContext, name);
            mMap.put(name, storage);
        }

        return storage;
    }

    public boolean put(String key, Object value) {
        return put(null, key, value);
    }

    public boolean put(String sectionName, String key, Object value) {
        // An empty key or a null value returns false without writing; a value that is not a String
        // fails the cast below.
        if (TextUtils.isEmpty(key) || value == null)
            return false;

        return getStorage(sectionName).putString(key, (String)value);
    }

    /**
     * The stored String is cast unchecked to T; an empty key skips the lookup and returns the
     * default.
     */
    public <T> T get(String sectionName, String key, Object defaultValue) {
        String value = null;
        if (!TextUtils.isEmpty(key)) {
             value = getStorage(sectionName).getString(key);
            if (value != null)
                return (T)value;
        }

        if (defaultValue == null)
            return null;


        return (T)defaultValue;

    }

    public boolean remove(String sectionName, String key) {
        return getStorage(sectionName).remove(key);
    }

    public boolean clear(String sectionName) {
        return getStorage(sectionName).clearAllStorage();
    }
}
