/*
 * A lazily created singleton, with a volatile field and double-checked locking, that makes task
 * ids and copies request headers out of JSON arguments.
 */
package com.privavel.traffic.api.network;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

public class NetworkUtils {
    private static volatile NetworkUtils instance;
    AtomicInteger taskCounter = new AtomicInteger(1);

    private NetworkUtils() {
    }

    public static NetworkUtils getInstance() {
        if (instance == null) {
            synchronized (NetworkUtils.class) {
                if (instance == null) {
                    instance = new NetworkUtils();
                }
            }
        }
        return instance;
    }

    public String generateTaskId(String name) {
        // The counter starts at 1 and is incremented before use, so the first id for "upload" is
        // "mnet:upload:2" and the next is "mnet:upload:3".
        return String.format("mnet:%s%s%s", name, ":", taskCounter.incrementAndGet());
    }

    /**
     * args must not be null. A missing or non-object "header" gives an empty map, and each value
     * is read with optString, so the number 5 becomes "5".
     */
    public Map getNetworkHeader(JSONObject args) {
        Map map = new HashMap();
        Object obj = args.opt("header");
        if (obj instanceof JSONObject) {
            JSONObject headerObject = (JSONObject) obj;
            if (headerObject != null && headerObject.length() > 0) {
                Iterator<String> iterator = headerObject.keys();
                while (iterator.hasNext()) {
                    String key = iterator.next();
                    map.put(key, headerObject.optString(key));
                }
            }
        }
        return map;
    }
}
