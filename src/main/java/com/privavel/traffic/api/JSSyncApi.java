/*
 * Base for synchronous APIs: their handle returns the callback JSON string directly instead of
 * calling a JSCallback. fail and success wrap callbackString, so results read "<NAME>:ok" or
 * "<NAME>:fail:<msg>".
 */
package com.privavel.traffic.api;

import com.privavel.traffic.ServiceJSDispatcher;
import com.privavel.traffic.page.PageJSDispatcher;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class JSSyncApi extends JSApi {

    public final String fail(String errMsg) {
        Map<String, Object> res = new HashMap<>();
        if (errMsg == null) {
            // A null message becomes "without message", giving for example "name:fail:without
            // message".
            errMsg = "without message";
        }
        return callbackString("fail:"+errMsg, res);
    }

    public final String success(Map<String, Object> res) {
        return callbackString("ok", res);
    }

    public final String success() {
        Map<String, Object> res = new HashMap<>();
        return callbackString("ok", res);
    }

    /**
     * These defaults return an empty string when a subclass overrides neither overload.
     */
    public String handle(ServiceJSDispatcher serviceJSDispatcher, JSONObject args) {
        return "";
    }

    public String handle(PageJSDispatcher pageJSDispatcher, JSONObject args) { return "";}
}
