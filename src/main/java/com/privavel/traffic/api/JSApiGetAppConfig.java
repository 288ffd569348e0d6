/*
 * Answers getAppConfig on the service side with an immediate success whose "data" is an empty
 * list, and ignores all arguments.
 */
package com.privavel.traffic.api;

import com.privavel.traffic.JSCallback;
import com.privavel.traffic.ServiceJSDispatcher;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

import org.json.JSONObject;

public class JSApiGetAppConfig extends JSApi {
    public static final String NAME = "getAppConfig";

    @Override
    public void handle(ServiceJSDispatcher serviceJSDispatcher, JSONObject args, JSCallback callback) {

        Map<String, Object> res = new HashMap<>();
        res.put("data", new LinkedList<String>());
        callback.success(res);
    }
}
