/*
 * Accepts reportIDKey on the service side and reports success immediately, without reading the
 * arguments.
 */
package com.privavel.traffic.api;

import com.privavel.traffic.JSCallback;
import com.privavel.traffic.ServiceJSDispatcher;

import org.json.JSONObject;

public class JSApiReportIDKey extends JSApi {
    public static final String NAME = "reportIDKey";

    @Override
    public void handle(ServiceJSDispatcher serviceJSDispatcher, JSONObject args, JSCallback callback) {
        callback.success();
    }
}
