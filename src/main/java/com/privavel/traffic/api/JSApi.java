/*
 * Base class for the handlers that the JS bridge calls by name. The generic handle inspects the
 * dispatcher's runtime type and forwards to the service or page overload, and both overloads do
 * nothing unless a subclass overrides them. getName reads the subclass's static NAME field by
 * reflection. callbackString puts that name in front of every errMsg it emits as JSON. Small
 * helpers build a per-app shared-preferences file name and check that arguments carry a non-empty
 * "key".
 */
package com.privavel.traffic.api;

import android.text.TextUtils;

import com.privavel.traffic.JSCallback;
import com.privavel.traffic.JSDispatcher;
import com.privavel.traffic.ServiceJSDispatcher;
import com.privavel.traffic.page.PageJSDispatcher;

import java.lang.reflect.Field;
import java.net.MalformedURLException;
import java.util.HashMap;
import java.util.Map;

import junit.framework.Assert;

import org.json.JSONObject;

public class JSApi {

    public static String NAME = "JSApi";
    public static String keyForSharedPreferences = "minapp-storage-";
    public static String KEY = "key";

    public final String getName() {
        String name = null;
        try {
            // getDeclaredField searches only the runtime class and not its superclasses. A
            // subclass that declares no NAME of its own, such as JSSyncApi, therefore returns
            // null, because the exception is swallowed. Its errMsg then starts with "null:".
            Field nameField = getClass().getDeclaredField("NAME");
            Object value = nameField.get(this);
            if (value instanceof String) {
                name = (String) value;
            }
        } catch (Exception ignored) { }
        return name;
    }

    public void handle(JSDispatcher jsDispatcher, JSONObject args, JSCallback callback) {
        // A dispatcher of neither type is ignored, and the callback is not invoked.
        if (jsDispatcher instanceof ServiceJSDispatcher) {
            try {
                handle((ServiceJSDispatcher) jsDispatcher, args, callback);
            } catch (MalformedURLException e) {
                // A MalformedURLException from the service overload is only printed and is not
                // reported through the callback.
                e.printStackTrace();
            }
        } else if (jsDispatcher instanceof PageJSDispatcher) {
            handle((PageJSDispatcher)jsDispatcher, args, callback);
        }
    }
    public void handle(ServiceJSDispatcher serviceJSDispatcher, JSONObject args, JSCallback callback) throws MalformedURLException { }
    public void handle(PageJSDispatcher pageJSDispatcher, JSONObject args, JSCallback callback) { }

    public final String callbackString(String errMsg, Map<String, Object> res) {
        Map<String, Object> callbackRes = new HashMap<>();
        // The name goes in front of the message, so NAME "getSystemInfo" with "ok" gives
        // "getSystemInfo:ok".
        callbackRes.put("errMsg", getName()+":"+errMsg);
        if (res != null) {
            if (res.containsKey("errMsg")) {
                // junit's assertTrue(false) throws AssertionFailedError. This stops putAll from
                // overwriting the prefixed errMsg with a raw one.
                Assert.assertTrue("api "+ getName() + ": Cant put errMsg in res!!!", false);
            }
            callbackRes.putAll(res);
        }
        JSONObject callbackJSON = new JSONObject(callbackRes);
        return callbackJSON.toString();
    }

    /**
     * Builds exactly the same JSON as callbackString.
     */
    public final String callbackSignString(String errMsg, Map<String, Object> res) {
        Map<String, Object> callbackRes = new HashMap<>();
        callbackRes.put("errMsg", getName()+":"+errMsg);
        if (res != null) {
            if (res.containsKey("errMsg")) {
                Assert.assertTrue("api "+ getName() + ": Cant put errMsg in res!!!", false);
            }
            callbackRes.putAll(res);
        }
        JSONObject callbackJSON = new JSONObject(callbackRes);
        return callbackJSON.toString();
    }

    public String getSpFileName(String appId) {
        // For example, appId "abc" gives "minapp-storage-abc".
        return String.format("%s%s", keyForSharedPreferences, appId);
    }

    /**
     * Returns true only when data is non-null, has a "key" entry and that entry's string form is
     * non-empty.
     */
    protected boolean isDataValidate(JSONObject data) {
        if (data == null) {
            return false;
        }

        if (!data.has("key")) {
            return false;
        }

        if (TextUtils.isEmpty(data.optString(KEY))) {
            return false;
        }

        return true;
    }
}
