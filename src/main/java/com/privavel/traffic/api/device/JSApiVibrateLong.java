/*
 * Vibrates for 400 ms and reports success at once, without waiting for the vibration to end. This
 * is a longer pulse than vibrateShort's 150 ms.
 */
package com.privavel.traffic.api.device;

import android.app.Service;
import android.os.Vibrator;

import com.privavel.traffic.JSCallback;
import com.privavel.traffic.ServiceJSDispatcher;
import com.privavel.traffic.api.JSApi;

import org.json.JSONObject;

public class JSApiVibrateLong extends JSApi {

    public static final String NAME = "vibrateLong";

    @Override
    public void handle(ServiceJSDispatcher jsDispatcher, JSONObject argsJson, JSCallback callback) {

        Vibrator vibrator = (Vibrator) jsDispatcher.context.getSystemService(Service.VIBRATOR_SERVICE);
        vibrator.vibrate(400);
        callback.success(null);
    }
}
