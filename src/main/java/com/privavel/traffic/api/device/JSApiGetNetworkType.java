/*
 * Maps NetStatusUtil checks on the dispatcher's context to a single "networkType" string and
 * always reports success.
 */
package com.privavel.traffic.api.device;

import com.privavel.traffic.JSCallback;
import com.privavel.traffic.ServiceJSDispatcher;
import com.privavel.traffic.api.JSApi;
import com.privavel.traffic.common.NetStatusUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class JSApiGetNetworkType extends JSApi {

    public static final String NAME = "getNetworkType";

    @Override
    public void handle(ServiceJSDispatcher jsDispatcher, JSONObject argsJson, JSCallback callback) {

        Map<String, Object> map = new HashMap<>();

        // The checks run in order and the first true one wins. If both is4G and isWifi were true,
        // the result would be "4g". "unknown" appears only when the device is connected but no
        // check matched.
        if (!NetStatusUtil.isConnected(jsDispatcher.context)) {
            map.put("networkType", "none");

        } else if (NetStatusUtil.is2G(jsDispatcher.context)) {
            map.put("networkType", "2g");

        } else if (NetStatusUtil.is3G(jsDispatcher.context)) {
            map.put("networkType", "3g");

        } else if (NetStatusUtil.is4G(jsDispatcher.context)) {
            map.put("networkType", "4g");

        } else if (NetStatusUtil.isWifi(jsDispatcher.context)) {
            map.put("networkType", "wifi");

        } else {
            map.put("networkType", "unknown");
        }

        callback.success(map);
    }
}
