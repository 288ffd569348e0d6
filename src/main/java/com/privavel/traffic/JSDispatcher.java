/*
 * Base for objects that link native code with page script. Subclasses supply the Android context
 * and the JSContext, and receive events from script through onReceiveEvent. dispatchEvent sends
 * events the other way as a subscribeHandler call on the bridge object.
 */
package com.privavel.traffic;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public abstract class JSDispatcher {

    public abstract Context getContext();

    public abstract JSContext getJSContext();

    public abstract void onReceiveEvent(String event, String params, int[] subscribers);

    /**
     * param becomes JSON text. Empty strings and unsupported types become "{}", JSONObject and Map
     * are serialised, and other strings go in as written, so they must already be valid script.
     * Subscriber 0 is sent as undefined, and the current time is attached as nativeTime.
     */
    public void dispatchEvent(String event, Object param, int subscriber) {
        if (param instanceof String) {
            String data = (String) param;
            if (Util.isEmpty(data)) {
                param = "{}";
            }
        } else if (param instanceof  JSONObject) {
            param = param.toString();
        } else if (param instanceof Map) {
            param = new JSONObject((Map) param).toString();
        } else {
            param = "{}";
        }

        Util.logV(
                "JSInterface",
                "subscribeHandler(event:%s, page: %s, data:%s)",
                event, subscriber, param
        );
        getJSContext().evaluateJavascript(
                String.format("typeof WeixinJSBridge !== 'undefined' && WeixinJSBridge.subscribeHandler(\"%s\", %s, %s, %s)",
                        event,
                        param,
                        subscriber == 0 ? "undefined" : String.valueOf(subscriber),
                        new JSONObject(new HashMap<String, Long>() {
                            {put("nativeTime", System.currentTimeMillis());}
                        }).toString()
                ),
                null
        );
    }

    final public void setTitle(String title) {
        if (!Util.isEmpty(title)) {
            // JSONObject.quote turns the title into an escaped string literal, so quotes inside it
            // cannot end the assignment.
            getJSContext().evaluateJavascript(
                    "document.title=" + JSONObject.quote(title),
                    null
            );
        }
    }

}
