/*
 * Collects device, screen, app and locale details into one map and returns the success JSON string
 * synchronously, with no callback.
 */
package com.privavel.traffic.api.device;

import android.os.Build;
import android.os.LocaleList;

import com.privavel.traffic.ServiceJSDispatcher;
import com.privavel.traffic.Util;
import com.privavel.traffic.api.JSSyncApi;
import com.tencent.smtt.sdk.WebView;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

public class JSApiGetSystemInfo extends JSSyncApi {

    public static final String NAME = "getSystemInfo";

    @Override
    public String handle(ServiceJSDispatcher jsDispatcher, JSONObject argsJson) {

        Map<String, Object> map = new HashMap<>();
        map.put("brand", Build.BRAND);
        map.put("model", Build.MODEL);

        // density is pixels per dp, used below to convert pixel sizes to dp.
        float pixelRatio = jsDispatcher.context.getResources().getDisplayMetrics().density;
        map.put("pixelRatio", pixelRatio);

        // Dividing by density gives dp, truncated toward zero. For example, 1080 px at density 3.0
        // gives 360.
        int screenWidth = (int) (jsDispatcher.context.getResources().getDisplayMetrics().widthPixels / pixelRatio);
        int screenHeight = (int) (jsDispatcher.context.getResources().getDisplayMetrics().heightPixels / pixelRatio);
        map.put("screenWidth", screenWidth);
        map.put("screenHeight", screenHeight);
        
        map.put("windowWidth", screenWidth);
        // Window width equals the screen width, and window height is the screen height minus a
        // fixed 48. For example, 640 gives 592.
        map.put("windowHeight", screenHeight - 48);

        map.put("system", "Android " + Build.VERSION.RELEASE);
        // The "x5" key is present only when the JS context is the imported WebView class. It is
        // true when that view returns a non-null X5 extension.
        if (jsDispatcher.getJSContext() instanceof WebView) {
            map.put("x5", ((WebView) jsDispatcher.getJSContext()).getX5WebViewExtension() != null);
        }
        map.put("version", Util.getVersionName(jsDispatcher.context));
        map.put("versionCode", Util.getVersionCode(jsDispatcher.context));
        map.put("appId", Util.getPackageName(jsDispatcher.context));
        map.put("appName", Util.getAppName(jsDispatcher.context));
        map.put("platform", "android");

        Locale current;

        // From API level N onward, the first entry of the user's locale list is used, and older
        // releases use the default locale.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            current = LocaleList.getDefault().get(0);
        } else {
            current = Locale.getDefault();
        }

        // For example, "en-US". If no country is set, the result ends with a bare "-", as in
        // "en-".
        map.put("language", current.getLanguage() + "-" + current.getCountry());

        return success(map);
    }
}
