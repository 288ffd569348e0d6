/*
 * Keeps the screen awake or lets it sleep, according to the "keepScreenOn" argument. It does this
 * with one full wake lock shared by all instances.
 */
package com.privavel.traffic.api.device;

import android.content.Context;
import android.os.PowerManager;

import com.privavel.traffic.JSCallback;
import com.privavel.traffic.ServiceJSDispatcher;
import com.privavel.traffic.api.JSApi;

import org.json.JSONObject;

public class JSApiSetKeepScreenOn extends JSApi {

    public static final String NAME = "setKeepScreenOn";

    // Kept across calls so a later call can release the lock acquired earlier
    private static PowerManager.WakeLock wakeLock;

    @Override
    public void handle(ServiceJSDispatcher jsDispatcher, JSONObject argsJson, JSCallback callback) {

        PowerManager powerManager = (PowerManager) jsDispatcher.context.getSystemService(Context.POWER_SERVICE);
        if (powerManager != null) {
            // The lock is created once, named after the first caller's package, and reused by
            // every later call.
            if (wakeLock == null) {
                wakeLock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK,
                        jsDispatcher.context.getPackageName() + ":WakeLock");
            }
            // A missing "keepScreenOn" reads as false, so the call releases the lock.
            if (argsJson.optBoolean("keepScreenOn")) {
                // The isHeld checks skip a second acquire or an extra release, so one false call
                // undoes any number of true calls.
                if (!wakeLock.isHeld()) {
                    wakeLock.acquire();
                }
            } else if (wakeLock.isHeld()) {
                wakeLock.release();
            }
        }
        // Success is reported even when no PowerManager was obtained and nothing changed.
        callback.success(null);
    }
}
