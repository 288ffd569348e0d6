/*
 * Static helpers shared by the app: UI-thread dispatch, formatted logging, lenient JSON building
 * and URL parsing, colour and density conversion, and lookups of the app's own package details.
 * Most helpers catch their own failures and return an empty or default value instead of throwing,
 * so callers get "", 0, an empty JSONObject or a fallback colour on bad input. The only shared
 * state is the lazily created main-thread Handler used by runOnUiThread.
 */
package com.privavel.traffic;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import java.util.LinkedHashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class Util {

    /**
     * Created on first use by runOnUiThread and reused afterwards; it is bound to the main Looper,
     * so posted work runs on the UI thread.
     */
    private static Handler sMainHandler;

    public static void runOnUiThread(Runnable r) {
        if (r != null) {
            if (sMainHandler == null) {
                sMainHandler = new Handler(Looper.getMainLooper());
            }
            // A null runnable is ignored. On the main thread the runnable runs at once, before
            // this returns; from any other thread it is queued and runs later, so callers must not
            // rely on its effects right after the call.
            if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
                r.run();
            } else {
                sMainHandler.post(r);
            }

        }
    }

    public static boolean isEmpty(String string) {
        return string == null || string.length() == 0;
    }

    public static void logE(String tag, String format, Object... args) {
        Log.e(tag, formatString(format, args));
    }

    public static void logD(String tag, String format, Object... args) {
        Log.d(tag, formatString(format, args));
    }

    public static void logI(String tag, String format, Object... args) {
        Log.i(tag, formatString(format, args));
    }

    public static void logV(String tag, String format, Object... args) {
        Log.v(tag, formatString(format, args));
    }

    public static void logW(String tag, String format, Object... args) {
        Log.w(tag, formatString(format, args));
    }

    public static void logThread(String tag) {
        logD(tag, "Current thread: %s", Thread.currentThread().getName());
    }

    private static String formatString(String sentence, Object... args) {
        // Called with no extra arguments, args is an empty array rather than null, so the text
        // still passes through String.format and "100%%" becomes "100%"; only an explicit null
        // array skips formatting.
        if (args != null) {
            sentence = String.format(sentence, args);
        }

        if (sentence == null)
            sentence = "";

        return sentence;
    }

    public static String customUserAgent(Context context, String defaultAgent) {

        String ua = "";

        // context is not read; the result is defaultAgent followed by a fixed suffix, or the
        // suffix alone, with its leading space, when defaultAgent is null.
        if (defaultAgent != null) {
            ua = defaultAgent + " MicroMessenger/";
        } else {
            ua = " MicroMessenger/";
        }
        return ua;
    }

    public static void JSONPut(JSONObject jsonObj, String name, Object value) {
        // A null value removes any mapping for name. Any exception from put, for example for a
        // non-finite number, is logged under the tag "JSONPut" and the object is left as it was.
        try {
            jsonObj.put(name, value);
        } catch (Exception e) {
            logE("JSONPut", e.getMessage());
        }
    }

    public static JSONObject JSONObject(String string) {
        try {
            // Never returns null: null or empty input yields an empty object, and text that fails
            // to parse is logged and also yields an empty object.
            if (isEmpty(string)) {
                string = "{}";
            }
            return new JSONObject(string);
        } catch (Exception e) {
            Log.e("JSONObject", e.getMessage());
        }
        return new JSONObject();
    }

    public static String appUrlPath(String url) {
        if (isEmpty(url))
            return "";

        Uri uri = null;
        // One leading slash is dropped before parsing, so "/pages/home?id=1" is parsed as
        // "pages/home?id=1" and yields "pages/home"; null or empty input, or a URL with no path,
        // yields "".
        if (url.startsWith("/")) uri = Uri.parse(url.substring(1));
        else uri = Uri.parse(url);

        String path = uri.getPath();
        if (isEmpty(path))
            return "";

        return path;
    }

    public static JSONObject urlQueryObject(String url) {
        Uri uri = Uri.parse(url);
        Set<String> names = uri.getQueryParameterNames();

        // Walking the encoded query by hand keeps every occurrence of a key; a URL with no query
        // part yields an empty object.
        String encodedQuery = uri.getEncodedQuery();
        if (encodedQuery == null) {
            return new JSONObject();
        }

        JSONObject jsonObject = new JSONObject();
        int pos = 0;
        Set<String> encounteredKeys = new LinkedHashSet<String>();
        // Repeated keys are collected into a JSONArray
        do {
            // Each pass handles one segment between pos and the next '&', or the end. An '='
            // beyond that '&' belongs to a later segment, so the key then runs to the '&' and the
            // value is empty.
            int ampIndex = encodedQuery.indexOf('&', pos);
            if (ampIndex == -1) {
                ampIndex = encodedQuery.length();
            }

            int equalsIndex = encodedQuery.indexOf('=', pos);
            if (equalsIndex > ampIndex || equalsIndex == -1) {
                equalsIndex = ampIndex;
            }

            String key = Uri.decode(encodedQuery.substring(pos, equalsIndex));
            // The pre-increment steps past the '=', so "a=" and "a" both give the value "". Trace
            // for "a=1&a=2&b": pass one puts a="1", pass two turns a into ["1","2"], pass three
            // puts b="".
            String value = Uri.decode(++equalsIndex >= ampIndex ? "" : encodedQuery.substring(equalsIndex, ampIndex));

            // Segments with an empty key, as in "=x" or the gap in "a=1&&b=2", are skipped.
            if (!isEmpty(key)) {
                Object obj = jsonObject.opt(key);
                if (obj == null) {
                    JSONPut(jsonObject, key, value);
                } else {
                    // A third or later value is appended in place to the array already stored
                    // under the key.
                    if (obj instanceof JSONArray) {
                        ((JSONArray) obj).put(value);
                    } else {
                        JSONArray array = new JSONArray();
                        array.put(obj);
                        array.put(value);
                        JSONPut(jsonObject, key, array);
                    }
                }
            }

            // A trailing '&' makes pos reach the length, which ends the loop without an empty
            // extra segment.
            pos = ampIndex + 1;
        } while (pos < encodedQuery.length());

        return jsonObject;
    }


    public static int dip2px(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before the int cast rounds positive results to the nearest pixel: 10dp at
        // density 2.75 is 27.5, giving 28.
        return (int) (dpValue * scale + 0.5f);
    }

    public static int parseColor(String color) {
        // Empty or unparseable input yields Color.TRANSPARENT, which is 0.
        return parseColor(color, Color.TRANSPARENT);
    }

    public static int parseColor(String color, int defaultColor) {
        if (TextUtils.isEmpty(color)) {
            return defaultColor;
        }

        // Expand the short form #rgb to #rrggbb
        if (color.charAt(0) == '#' && color.length() == 4) {
            char c1 = color.charAt(1);
            char c2 = color.charAt(2);
            char c3 = color.charAt(3);
            color = "#" + c1 + c1 + c2 + c2 + c3 + c3;
        }

        try {
            // Color.parseColor throws IllegalArgumentException for text it cannot read, such as
            // "#12345" or an unknown name; that is swallowed and defaultColor returned. Only the
            // four-character '#' form is expanded, so "#abcd" is passed on unchanged and rejected.
            return Color.parseColor(color);
        } catch (Exception e) {
        }
        return defaultColor;
    }


    /**
     * 获取版本号
     */
    public static String getVersionName(Context context) {
        // The package looked up is the running app's own; any lookup failure leaves "" in place.
        String versionName = "";
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            versionName = packageInfo.versionName;

        } catch (Exception e) {

        }
        return versionName;
    }


    /**
     * 获取包名
     */
    public static String getPackageName(Context context) {
        String packageName = "";
        try {
            // The name is read back from the PackageInfo looked up by context.getPackageName(), so
            // on success it matches that call; "" is returned only if the lookup throws.
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            packageName = packageInfo.packageName;
        } catch (Exception e) {
        }
        return packageName;
    }

    /**
     * 获取版本号
     */
    public static int getVersionCode(Context context) {
        int versionCode = 0;
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // 0 is returned if the lookup throws.
            versionCode = packageInfo.versionCode;
        } catch (Exception e) {

        }
        return versionCode;
    }
    /**
     * 获取应用的名字
     */
    public static String getAppName(Context context) {
        try {
            // labelRes is 0 when the manifest label is a literal string rather than a resource;
            // getString(0) then throws and "" is returned, as it is for any other failure.
            int labelRes =context.getPackageManager().getPackageInfo(context.getPackageName(), 0).applicationInfo.labelRes; return context.getResources().getString(labelRes);
        } catch (Exception e) {

        }
        return "";
    }
}
