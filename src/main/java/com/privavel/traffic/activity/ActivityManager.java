/*
 * A process-wide registry mapping string keys to arbitrary objects, created lazily on the first
 * getInstance call under the class lock; every access is also synchronized on the instance.
 */
package com.privavel.traffic.activity;

import java.util.concurrent.ConcurrentHashMap;

public class ActivityManager {
    private static ActivityManager instance;
    private ConcurrentHashMap<String, Object> activities;

    private ActivityManager() {
        activities = new ConcurrentHashMap<>();
    }

    public static synchronized ActivityManager getInstance() {
        if (instance == null) {
            instance = new ActivityManager();
        }
        return instance;
    }

    /**
     * The backing ConcurrentHashMap rejects null keys and values, so put, get or remove with a
     * null throws NullPointerException.
     */
    public synchronized void put(String key, String activity) {
        activities.put(key, activity);
    }

    public synchronized void put(String key, Object activity) {
        activities.put(key, activity);
    }

    public synchronized Object get(String key) {
        return  activities.get(key);
    }

    public synchronized void remove(String key){
        if (activities.get(key) != null){
            activities.remove(key);
        }
    }
}
