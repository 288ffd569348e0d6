/*
 * Starts an HTTP request for a script call and returns at once with a request task id; the
 * response or the failure is later sent as an "onRequestTaskStateChange" event. The request body
 * comes from "data", either as a string or as a serialized JSON object. The task's OkHttpClient is
 * stored in NetworkRequestCache so that JSApiOperateRequestTask can cancel it. When the request
 * ends either way, a message with code 257 is posted to a private Handler, which removes the
 * task's cache entry 50 ms later. The Handler is created inside handle, so it is bound to the
 * looper of the thread running handle.
 */
package com.privavel.traffic.api.network;

import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.privavel.traffic.ServiceJSDispatcher;
import com.privavel.traffic.api.JSSyncApi;
import com.squareup.okhttp.Headers;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

public class JSApiCreateRequestTask extends JSSyncApi {
    public static final String NAME = "createRequestTask";

    public String handle(final ServiceJSDispatcher dispatcher, JSONObject arg) {
        if (arg != null && !TextUtils.isEmpty(arg.optString("url"))) {
            // A string "data" is sent unchanged and a JSON object is sent as its JSON text; any
            // other type, including an absent key, leaves the body empty.
            Object data = arg.opt("data");
            String requestParams = "";
            if (data instanceof String) {
                requestParams = (String)data;
            } else if (data instanceof JSONObject) {
                requestParams = data.toString();
            }

            Map headerMap = NetworkUtils.getInstance().getNetworkHeader(arg);
            // Unlike the download and upload ids, this id's prefix includes the app id.
            final String requestTaskId = NetworkUtils.getInstance().generateTaskId("req:" + dispatcher.service.resource.appId);
            final NetworkRequestHandler handler = new NetworkRequestHandler();
            NetworkRequestClient client = NetworkRequestClient.getNewClient(requestTaskId);
            // The OkHttpClient is taken before the request is issued so that this same instance
            // can be cached under the task id below.
            OkHttpClient httpClient = client.getOkHttpClient();
            client.request(arg.optString("url"), requestParams,
                    arg.optString("method"), headerMap,
                    dispatcher.service.config.network.requestTimeout,
                    new NetworkRequestCallback() {
                public void onFailure(Request failure, IOException e) {
                    Map<String, Object> result = new HashMap();
                    result.put("state", "fail");
                    result.put("requestTaskId", requestTaskId);
                    // a cancelled client reports a "closed" error; report it as an abort
                    if (e != null && e.toString().contains("closed")) {
                        e = new IOException("abort");
                    }

                    // The message is "abort" for a cancelled task, otherwise the exception's own
                    // text, and "request error" when that text is null.
                    String errMsg = e.getLocalizedMessage();
                    result.put("errMsg", errMsg == null ? "request error" : errMsg);
                    dispatcher.dispatchEvent("onRequestTaskStateChange", result, 0);
                    // a failed task leaves the cache as a finished one does
                    handler.sendMessageDelayed(handler.obtainMessage(257, requestTaskId), 50L);
                }

                public void onResponse(Response response) throws IOException {
                    // The whole body is read into a string; an empty body makes the state "fail",
                    // though the status code is still reported.
                    String data = response.body().string();
                    Map<String, Object> result = new HashMap();
                    result.put("data", data);
                    result.put("statusCode", response.code());
                    result.put("requestTaskId", requestTaskId);
                    Map<String, String> callbackHeader = new HashMap();
                    if (TextUtils.isEmpty(data)) {
                        result.put("state", "fail");
                    } else {
                        result.put("state", "success");
                    }

                    Headers responseHeaders = response.headers();
                    int len = responseHeaders.size();

                    // repeated header names are joined with commas
                    for(int i = 0; i < len; ++i) {
                        String keyName = responseHeaders.name(i);
                        if (callbackHeader.get(keyName) != null) {
                            // For example, two "Set-Cookie" headers with values "a=1" and "b=2"
                            // become one entry, "a=1,b=2".
                            callbackHeader.put(keyName, callbackHeader.get(keyName) + "," + responseHeaders.value(i));
                        } else {
                            callbackHeader.put(keyName, responseHeaders.value(i));
                        }
                    }

                    // The "header" key is present only when the response had at least one header.
                    if (callbackHeader.size() > 0) {
                        result.put("header", callbackHeader);
                    }

                    dispatcher.dispatchEvent("onRequestTaskStateChange", result, 0);
                    // drop the finished task from the cache shortly afterwards
                    Message msg = new Message();
                    msg.what = 257;
                    msg.obj = requestTaskId;
                    // The same code and delay are used on the failure path, so both outcomes
                    // remove the cache entry in the same way.
                    handler.sendMessageDelayed(msg, 50L);
                }
            });
            NetworkRequestCache cache = NetworkRequestCache.getInstance();
            ConcurrentHashMap<String, OkHttpClient> cacheMap = cache.getCacheMap();
            // Keyed by the task id returned below; the delayed 257 message removes it again once
            // the request has ended.
            cacheMap.put(requestTaskId, httpClient);
            cache.setCacheMap(cacheMap);
            Map<String, Object> result = new HashMap();
            result.put("state", "success");
            result.put("requestTaskId", requestTaskId);
            return this.callbackString("ok", result);
        } else {
            return this.callbackString("url is empty", null);
        }
    }

    /**
     * Removes ended request tasks from the shared cache; it acts only on messages with code 257
     * and turns their object into the task id string.
     */
    private class NetworkRequestHandler extends Handler {
        private NetworkRequestHandler() {
        }

        public void handleMessage(Message message) {
            if (message.what == 257) {
                String taskId = message.obj + "";
                ConcurrentHashMap<String, OkHttpClient> cacheMap = NetworkRequestCache.getInstance().getCacheMap();
                // An empty or missing cache, or an empty id, leaves the map untouched.
                if (cacheMap != null && cacheMap.size() > 0 && !TextUtils.isEmpty(taskId)) {
                    cacheMap.remove(taskId);
                }
            }

        }
    }
}
