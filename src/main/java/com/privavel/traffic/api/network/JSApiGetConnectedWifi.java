/*
 * Reports the BSSID and SSID of the current Wi-Fi connection to a script inside a "wifi" object.
 * On Android M and later, a missing fine-location permission adds error code 12006 to that object
 * but does not stop the lookup. When the connection info hides the SSID, the name is taken first
 * from the active Wi-Fi network's extra info. Failing that, it comes from the configured network
 * with the same network id. Surrounding double quotes are then stripped before the result is sent.
 */
package com.privavel.traffic.api.network;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;

import com.privavel.traffic.JSCallback;
import com.privavel.traffic.ServiceJSDispatcher;
import com.privavel.traffic.api.JSApi;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class JSApiGetConnectedWifi extends JSApi {
    public static final String NAME = "getConnectedWifi";

    public void handle(ServiceJSDispatcher dispatcher, JSONObject arg, JSCallback callback) {
        WifiInfo wifiInfo = null;
        Map<String, Object> wifiResult = new HashMap();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int permission = dispatcher.context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION);
            // The permission result only adds "errCode"; the callback still reports success with
            // whatever the system returns.
            if (permission != PackageManager.PERMISSION_GRANTED) {
                wifiResult.put("errCode", 12006);
            }
        }

        WifiManager wifi = (WifiManager)dispatcher.context.getSystemService(Context.WIFI_SERVICE);
        wifiInfo = wifi.getConnectionInfo();
        String wifiSSID = wifiInfo.getSSID();
        String wifiBSSID = wifiInfo.getBSSID();
        wifiResult.put("BSSID", wifiBSSID);
        // fall back to the active Wi-Fi network's extra info when the SSID is hidden
        if (wifiSSID.contains("unknown ssid")) {
            ConnectivityManager conManager = (ConnectivityManager)dispatcher.context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = conManager.getActiveNetworkInfo();
            // The extra info is used only for a connected network of Wi-Fi type that has non-null
            // extra info; in any other case the SSID is left as it was.
            if (networkInfo != null && networkInfo.isConnected() && networkInfo.getType() == ConnectivityManager.TYPE_WIFI && networkInfo.getExtraInfo() != null) {
                wifiSSID = networkInfo.getExtraInfo();
            }
        }

        // last resort: look the SSID up among the configured networks
        if (wifiSSID.contains("unknown ssid")) {
            // The labeled block lets the search stop with the SSID unchanged when the configured
            // list is null or has no entry with the current network id.
            searchConfigured: {
                int netId = wifiInfo.getNetworkId();
                List<WifiConfiguration> wifiConfigList = wifi.getConfiguredNetworks();
                if (wifiConfigList == null) {
                    break searchConfigured;
                }
                Iterator<WifiConfiguration> iterator = wifiConfigList.iterator();

                WifiConfiguration wifiConfiguration;
                do {
                    if (!iterator.hasNext()) {
                        break searchConfigured;
                    }

                    wifiConfiguration = iterator.next();
                } while(wifiConfiguration.networkId != netId);

                wifiSSID = wifiConfiguration.SSID;
            }
        }

        // A quoted name such as "Home" (with the quotes) becomes Home after these two trims; a
        // name without quotes is left as it is.
        if (wifiSSID.startsWith("\"")) {
            wifiSSID = wifiSSID.substring(1, wifiSSID.length());
        }

        if (wifiSSID.endsWith("\"")) {
            wifiSSID = wifiSSID.substring(0, wifiSSID.length() - 1);
        }

        wifiResult.put("SSID", wifiSSID);
        Map<String, Object> result = new HashMap();
        result.put("wifi", wifiResult);
        callback.success(result);
    }
}
