/*
 * Sets the system screen brightness from a 0 to 1 "value". The work runs on the UI thread. From
 * Android M onward, if the app cannot write system settings, RequestSystemPermissionActivity is
 * launched, and the write waits for its listener. A write switches brightness to manual mode and
 * then stores the level scaled to 0 to 255.
 */
package com.privavel.traffic.api.device;

import android.content.ContentResolver;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;

import com.privavel.traffic.JSCallback;
import com.privavel.traffic.ServiceJSDispatcher;
import com.privavel.traffic.Util;
import com.privavel.traffic.activity.RequestSystemPermissionActivity;
import com.privavel.traffic.api.JSApi;

import org.json.JSONObject;

public class JSApiSetScreenBrightness extends JSApi {

    public static final String NAME = "setScreenBrightness";

    @Override
    public void handle(final ServiceJSDispatcher jsDispatcher, JSONObject argsJson, final JSCallback callback) {

        // optDouble returns NaN when "value" is missing or is not a number, and the check below
        // catches that.
        double value = argsJson.optDouble("value");

        // Out-of-range and missing (NaN) values become full brightness, not the nearest bound. For
        // example, -0.2 gives 1.
        if (value < 0 || value > 1 || Double.isNaN(value)) {
            value = 1;
        }

        final double finalValue = value;
        // The callback fires from the UI thread, or later from the permission listener.
        Util.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                saveScreenBrightness(jsDispatcher, callback, finalValue);
            }
        });
    }

    private void saveScreenBrightness(final ServiceJSDispatcher jsDispatcher, JSCallback callback, final double value) {

        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // Without the grant, the result arrives asynchronously: success() writes the level
                // and reports ok, and fail() reports "permission failed".
                if (!Settings.System.canWrite(jsDispatcher.context)) {
                    Intent activityIntent = new Intent(jsDispatcher.context, RequestSystemPermissionActivity.class);
                    RequestSystemPermissionActivity.launchIntent(jsDispatcher.context, activityIntent, new RequestSystemPermissionActivity.OnRequestPermissionListener() {
                        @Override
                        public void success() {
                            setBrightness(jsDispatcher, value);
                            callback.success(null);
                        }

                        @Override
                        public void fail() {
                            callback.fail("permission failed");
                        }
                    });
                } else {
                    setBrightness(jsDispatcher, value);
                    callback.success(null);
                }
            } else {
                setBrightness(jsDispatcher, value);
                callback.success(null);
            }
        } catch (Exception e) {
            // Any exception thrown synchronously while checking or writing is reported as
            // "permission failed".
            callback.fail("permission failed");
        }
    }

    /**
     * Switches brightness to manual, after the grant and before the level, so the written level
     * is not overridden by automatic brightness.
     */
    private void setBrightness(ServiceJSDispatcher jsDispatcher, double value) {

        setScreenManualMode(jsDispatcher);

        // Truncation scales the value, so 0.5 gives 127 and 1 gives 255.
        int screenBrightness = (int) (value * 255);
        // The level is written through the app manager activity's content resolver.
        Settings.System.putInt(jsDispatcher.service.appManager.activity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, screenBrightness);
    }

    private void setScreenManualMode(ServiceJSDispatcher jsDispatcher) {

        ContentResolver contentResolver = jsDispatcher.service.appManager.activity.getContentResolver();
        try {
            int mode = Settings.System.getInt(contentResolver, Settings.System.SCREEN_BRIGHTNESS_MODE);
            // The mode is changed only when it is currently automatic. If the setting is missing,
            // the mode is left as it is.
            if (mode == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC) {
                Settings.System.putInt(contentResolver, Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
            }
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
        }
    }
}
