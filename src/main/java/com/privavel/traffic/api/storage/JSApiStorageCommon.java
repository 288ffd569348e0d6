/*
 * Holds the reserved entry name under which the key list is kept.
 */
package com.privavel.traffic.api.storage;

public abstract class JSApiStorageCommon {
    protected static String keyForStorageKeys = "__$dxxni11E_storage_context_uniq_keys__";
}
