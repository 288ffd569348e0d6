/*
 * Thin facade over a StorageInterface: the private constructor, reached only through newStorage,
 * binds a StorageSp for the named preferences file, and each method delegates to it unchanged.
 */
package com.privavel.traffic.api.storage;

import android.content.Context;

public class Storage {
    /**
     * Set once in the constructor.
     */
    private StorageInterface mProxy;

    public static Storage newStorage(Context context, String name) {
        return new Storage(context, name);
    }

    private Storage(Context context, String name) {
        mProxy = StorageSp.newInstance(context, name);
    }

    public boolean putString(String key, String value) {
        return mProxy.putString(key, value);
    }

    public String getString(String key) {
        return mProxy.getString(key);
    }

    public boolean remove(String key) {
        return mProxy.remove(key);
    }

    public boolean clearAllStorage() {
        return mProxy.clearAllStorage();
    }
}
