/*
 * Holds one lazily created, process-wide instance wrapping a concurrent map of OkHttpClient
 * objects keyed by string. getCacheMap returns the live map, so callers add and remove clients on
 * it directly; setCacheMap swaps in a whole new map for later readers.
 */
package com.privavel.traffic.api.network;

import com.squareup.okhttp.OkHttpClient;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Description:Http cache
 */

public class NetworkRequestCache {
    private static NetworkRequestCache instance;
    private ConcurrentHashMap<String, OkHttpClient> cacheMap = new ConcurrentHashMap<>();

    private NetworkRequestCache() {
    }

    public static synchronized NetworkRequestCache getInstance() {
        if (instance == null) {
            synchronized (NetworkRequestCache.class) {
                if (instance == null) {
                    instance = new NetworkRequestCache();
                }
            }
        }
        return instance;
    }

    public void setCacheMap(ConcurrentHashMap<String, OkHttpClient> cacheMap) {
        this.cacheMap = cacheMap;
    }

    public ConcurrentHashMap<String, OkHttpClient> getCacheMap() {
        return this.cacheMap;
    }

}
