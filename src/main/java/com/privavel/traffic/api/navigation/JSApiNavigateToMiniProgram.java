/*
 * Opens another mini program when script asks for it. It first checks that the app manager holds a
 * resource for the target appId. It then builds show parameters with a fixed scene value, a
 * referrer holding the calling app's id and its extraData, and an optional path, and hands them to
 * the app manager.
 */
package com.privavel.traffic.api.navigation;

import com.privavel.traffic.AppManager;
import com.privavel.traffic.JSCallback;
import com.privavel.traffic.ServiceJSDispatcher;
import com.privavel.traffic.api.JSApi;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Implement the navigateToMiniProgram(object)
 * <p>
 * Jump to another mini program.
 */
public class JSApiNavigateToMiniProgram extends JSApi {

    public static final String NAME = "navigateToMiniProgram";

    @Override
    public final void handle(ServiceJSDispatcher jsDispatcher, JSONObject data, JSCallback callback) {
        String appId = data.optString("appId");
        AppManager appManager = jsDispatcher.service.appManager;
        // An empty or unknown appId has no resource, so the call fails before anything is shown.
        if (appManager.getResource(appId) == null) {
            callback.fail("Can't find app");
            return;
        }
        Map showParams = new HashMap();
        showParams.put("scene", 1037);
        Map referrerInfo = new HashMap();
        referrerInfo.put("appId", jsDispatcher.service.resource.appId);
        JSONObject extraData = data.optJSONObject("extraData");
        // Missing extraData becomes an empty object, so the referrer always carries that key.
        if (extraData == null) {
            extraData = new JSONObject();
        }
        referrerInfo.put("extraData", extraData);
        showParams.put("referrerInfo", referrerInfo);
        if (data.optString("path", null) != null) {
            showParams.put("path", data.optString("path"));
        }
        appManager.showApp(jsDispatcher.service, appId, new JSONObject(showParams));
        callback.success();
    }
}
