/*
 * Builds the same device, screen and app map as getSystemInfo, without the "language" entry, and
 * returns the success JSON string synchronously.
 */
package com.privavel.traffic.api.device;

import android.os.Build;

import com.privavel.traffic.ServiceJSDispatcher;
import com.privavel.traffic.Util;
import com.privavel.traffic.api.JSSyncApi;
import com.tencent.smtt.sdk.WebView;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class JSApiGetSystemInfoSync extends JSSyncApi {

    public static final String NAME = "getSystemInfoSync";

    @Override
    public String handle(ServiceJSDispatcher jsDispatcher, JSONObject argsJson) {

        Map<String, Object> map = new HashMap<>();
        map.put("brand", Build.BRAND);
        map.put("model", Build.MODEL);

        float pixelRatio = jsDispatcher.context.getResources().getDisplayMetrics().density;
        map.put("pixelRatio", pixelRatio);

        // Pixel sizes are divided by density and truncated to dp. For example, 1920 px at density
        // 3.0 gives 640.
        int screenWidth = (int) (jsDispatcher.context.getResources().getDisplayMetrics().widthPixels / pixelRatio);
        int screenHeight = (int) (jsDispatcher.context.getResources().getDisplayMetrics().heightPixels / pixelRatio);
        map.put("screenWidth", screenWidth);
        map.put("screenHeight", screenHeight);

        map.put("windowWidth", screenWidth);
        // Window height is the screen height minus a fixed 48, and window width equals the screen
        // width.
        map.put("windowHeight", screenHeight - 48);

        map.put("system", "Android " + Build.VERSION.RELEASE);
        // The "x5" key is added only when the JS context is the imported WebView class.
        if (jsDispatcher.getJSContext() instanceof WebView) {
            map.put("x5", ((WebView) jsDispatcher.getJSContext()).getX5WebViewExtension() != null);
        }
        map.put("version", Util.getVersionName(jsDispatcher.context));
        map.put("versionCode", Util.getVersionCode(jsDispatcher.context));
        map.put("appId", Util.getPackageName(jsDispatcher.context));
        map.put("appName", Util.getAppName(jsDispatcher.context));
        map.put("platform", "android");

        return success(map);
    }
}
