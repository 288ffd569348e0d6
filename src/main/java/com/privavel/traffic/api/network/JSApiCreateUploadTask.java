/*
 * Starts uploading a local file for a script call and returns at once with an upload task id.
 * Progress, completion, failure and the server's reply then arrive as "onUploadTaskStateChange"
 * events. Before creating a task, the call checks in turn for a "url", a "filePath", a local path
 * resolved through FileManager for the app, and an existing file, returning an error message at
 * the first one missing. The "formData" fields are collected as strings into a body map and passed
 * to NetworkUploadTask with the headers and the upload timeout. The task's OkHttpClient is then
 * cached under the task id so JSApiOperateUploadTask can abort it.
 */
package com.privavel.traffic.api.network;

import android.text.TextUtils;

import com.privavel.traffic.ServiceJSDispatcher;
import com.privavel.traffic.api.JSSyncApi;
import com.privavel.traffic.api.file.FileManager;
import com.squareup.okhttp.Headers;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

public class JSApiCreateUploadTask extends JSSyncApi {
    public static final String NAME = "createUploadTask";

    public String handle(final ServiceJSDispatcher dispatcher, JSONObject arg) {
        if (arg != null && !TextUtils.isEmpty(arg.optString("url"))) {
            final String uploadTaskId = NetworkUtils.getInstance().generateTaskId("upload");
            String filePath = arg.optString("filePath");
            if (TextUtils.isEmpty(filePath)) {
                return this.callbackString("filePath required", null);
            } else {
                // The script's path is replaced by the local path that FileManager resolves for
                // this app. An empty result is reported as "file not exists", the same message as
                // a missing file.
                filePath = FileManager.getInstance(dispatcher.context).localPathForUrl(filePath, dispatcher.service.resource.appId);
                if (TextUtils.isEmpty(filePath)) {
                    return this.callbackString("file not exists", null);
                } else {
                    File file = new File(filePath);
                    if (!file.exists()) {
                        return this.callbackString("file not exists", null);
                    } else {
                        // The name sent with the file is the local file's own name, while the
                        // "name" argument is passed on separately as the field key.
                        String fileName = file.getName();
                        String fileKey = arg.optString("name");
                        Map headerMap = NetworkUtils.getInstance().getNetworkHeader(arg);
                        JSONObject formData = arg.optJSONObject("formData");
                        Map<String, String> bodyMap = new HashMap();
                        // Each formData value goes through optString, so numbers and booleans are
                        // sent as their text; an absent or empty object adds no extra fields.
                        if (formData != null && formData.length() > 0) {
                            Iterator<String> it = formData.keys();

                            while(it.hasNext()) {
                                String key = it.next();
                                String value = formData.optString(key);
                                bodyMap.put(key, value);
                            }
                        }

                        NetworkUploadTask task = new NetworkUploadTask(uploadTaskId, arg.optString("url"), filePath, fileKey, fileName, new NetworkUploadTask.UploadProgressCallBack() {
                            public void onProgress(long total, long progress) {
                                Map<String, Object> result = new HashMap();
                                result.put("state", "progressUpdate");
                                result.put("uploadTaskId", uploadTaskId);
                                result.put("totalBytesSent", progress);
                                result.put("totalBytesExpectedToSend", total);
                                // Fraction of the file sent so far; for example, 300 of 1200 bytes
                                // gives 0.25.
                                result.put("progress", (double) progress / total);
                                dispatcher.dispatchEvent("onUploadTaskStateChange", result, 0);
                            }

                            // Sends success with a fixed 200 and no body. The server's reply, if
                            // any, reaches scripts separately through onResponse as another
                            // "success" event.
                            public void onFinish() {
                                Map<String, Object> result = new HashMap();
                                result.put("state", "success");
                                result.put("uploadTaskId", uploadTaskId);
                                result.put("statusCode", 200);
                                dispatcher.dispatchEvent("onUploadTaskStateChange", result, 0);
                            }

                            public void onFailure(Request failure, IOException e) {
                                Map<String, Object> result = new HashMap();
                                result.put("state", "fail");
                                result.put("uploadTaskId", uploadTaskId);
                                // a cancelled client reports a "closed" error; report it as an abort
                                if (e != null && e.toString().contains("closed")) {
                                    // The replacement makes "abort" the localized message placed
                                    // under "errMsg" below.
                                    e = new IOException("abort");
                                }

                                String errMsg = e.getLocalizedMessage();
                                result.put("errMsg", errMsg == null ? "request error" : errMsg);
                                dispatcher.dispatchEvent("onUploadTaskStateChange", result, 0);
                            }

                            public void onResponse(Response response) throws IOException {
                                String data = response.body().string();
                                Map<String, String> callbackHeader = new HashMap();
                                Headers responseHeaders = response.headers();
                                // Unlike the request task, a repeated header name keeps only its
                                // last value here, because each put overwrites the earlier one.
                                if (responseHeaders != null && responseHeaders.size() > 0) {
                                    int len = responseHeaders.size();

                                    for(int i = 0; i < len; ++i) {
                                        String keyName = responseHeaders.name(i);
                                        callbackHeader.put(keyName, responseHeaders.value(i));
                                    }
                                }

                                Map<String, Object> result = new HashMap();
                                // The "header" key is always present, holding an empty map when
                                // the response had no headers.
                                result.put("header", callbackHeader);
                                result.put("state", "success");
                                result.put("data", data);
                                result.put("uploadTaskId", uploadTaskId);
                                result.put("statusCode", response.code());
                                // The state and message stay "success" and "no error" for any
                                // status code, so scripts must read "statusCode" to tell a server
                                // error apart.
                                result.put("statusMessage", "no error");
                                dispatcher.dispatchEvent("onUploadTaskStateChange", result, 0);
                            }
                        });
                        // The upload starts before the client is cached, using the upload timeout
                        // from the service's network configuration.
                        task.upLoadFile(bodyMap, headerMap, dispatcher.service.config.network.uploadFileTimeout);
                        NetworkRequestCache cache = NetworkRequestCache.getInstance();
                        ConcurrentHashMap<String, OkHttpClient> cacheMap = cache.getCacheMap();
                        // Keyed by the task id so an abort call can find and cancel this client;
                        // nothing in this class removes the entry afterwards.
                        cacheMap.put(uploadTaskId, task.getUploadClient().getOkHttpClient());
                        cache.setCacheMap(cacheMap);
                        Map<String, Object> result = new HashMap();
                        result.put("state", "success");
                        result.put("uploadTaskId", uploadTaskId);
                        // This immediate reply only confirms that the task was created; its
                        // "success" state is separate from the later events.
                        return this.callbackString("ok", result);
                    }
                }
            }
        } else {
            return this.callbackString("url is empty", null);
        }
    }
}
