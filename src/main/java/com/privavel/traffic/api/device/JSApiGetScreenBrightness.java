/*
 * Reads the system SCREEN_BRIGHTNESS setting and returns it under "value" as a fraction of 255.
 */
package com.privavel.traffic.api.device;

import android.provider.Settings;

import com.privavel.traffic.JSCallback;
import com.privavel.traffic.ServiceJSDispatcher;
import com.privavel.traffic.api.JSApi;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class JSApiGetScreenBrightness extends JSApi {

    public static final String NAME = "getScreenBrightness";

    @Override
    public void handle(ServiceJSDispatcher jsDispatcher, JSONObject argsJson, JSCallback callback) {

        Map<String, Object> map = new HashMap<>();
        // The cast to double comes before the division, so the result is not truncated to 0 by
        // integer division. For example, 128 gives about 0.502.
        map.put("value", (double) getSystemBrightness(jsDispatcher) / 255);
        callback.success(map);
    }

    private int getSystemBrightness(ServiceJSDispatcher jsDispatcher) {

        // If the setting is missing, the exception is printed and 0 is returned, so JS sees value
        // 0.
        int systemBrightness = 0;
        try {
            systemBrightness = Settings.System.getInt(jsDispatcher.context.getContentResolver(),
                    Settings.System.SCREEN_BRIGHTNESS);
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
        }
        return systemBrightness;
    }
}
