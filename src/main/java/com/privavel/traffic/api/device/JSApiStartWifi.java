/*
 * Asks WifiManager to turn Wi-Fi on and reports success without checking the returned result.
 */
package com.privavel.traffic.api.device;

import android.content.Context;
import android.net.wifi.WifiManager;

import com.privavel.traffic.JSCallback;
import com.privavel.traffic.ServiceJSDispatcher;
import com.privavel.traffic.api.JSApi;

import org.json.JSONObject;

public class JSApiStartWifi extends JSApi {

    public static final String NAME = "startWifi";

    @Override
    public void handle(ServiceJSDispatcher jsDispatcher, JSONObject argsJson, JSCallback callback) {

        WifiManager wifiManager = (WifiManager) jsDispatcher.context.getSystemService(Context.WIFI_SERVICE);
        wifiManager.setWifiEnabled(true);
        callback.success(null);
    }
}
