/*
 * String key-value storage contract: put, get, remove one key, and clear.
 */
package com.privavel.traffic.api.storage;

public interface StorageInterface {
    boolean putString(String key, String value);

    String getString(String key);
    boolean remove(String key);
    boolean clearAllStorage();
}
