/*
 * Builds OkHttp requests for plain HTTP calls and multipart uploads, enqueues them asynchronously
 * and returns the task id each request is tagged with. Each instance owns its OkHttpClient, whose
 * read timeout is reset on every call just before the call is enqueued. All instances share one
 * static NetworkRequestThread, started by the first constructor. request and post both end in
 * launchAsyncNetwork, and both copy caller headers through addHeaders.
 */
package com.privavel.traffic.api.network;

import android.text.TextUtils;

import com.squareup.okhttp.Call;
import com.squareup.okhttp.ConnectionPool;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.MultipartBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;

import java.io.File;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * Description:
 * 所有的网络请求实例
 *
 * 包括所有的http请求，下载，上传等
 */
public class NetworkRequestClient {
    /**
     * Milliseconds; used both as the connection keep-alive and as the fallback read timeout.
     */
    private static final int MAX_TIMEOUT = 60000;
    private static final NetworkRequestThread networkRequestThread = new NetworkRequestThread("MinappNetworkClient");
    public static final MediaType DEFAULT_CONTENT_TYPE = MediaType.parse("application/x-www-form-urlencoded;charset=utf-8");


    private OkHttpClient okClient = null;
    private String taskId = "";

    private NetworkRequestClient(String taskId) {
        this.taskId = taskId;
        okClient = new OkHttpClient();
        // Keeps up to 50 idle connections, each for up to 60000 ms.
        okClient.setConnectionPool(new ConnectionPool(50, MAX_TIMEOUT));

        // Only the first construction finds the thread NEW; the catch absorbs the exception if two
        // constructors pass this check at the same time.
        if (networkRequestThread.getState() == Thread.State.NEW) {
            try {
                networkRequestThread.start();
            } catch (IllegalThreadStateException ex) {
                ex.printStackTrace();
            }
        }
    }

    public static NetworkRequestClient getNewClient(String taskId) {
        return new NetworkRequestClient(taskId);
    }

    public static NetworkRequestClient getNewClient() {
        return new NetworkRequestClient("");
    }

    public OkHttpClient getOkHttpClient() {
        return okClient;
    }

    public String request(String url, String content, String method, Map<String, String> header, NetworkRequestCallback callback) {
        return request(url, content, method, header, -1, callback);
    }

    public String request(String url, String content, String method, Map<String, String> header, int timeout, NetworkRequestCallback callback) {
        String contentType = null;
        if (method == null || method.isEmpty()) {
            method = "GET";
        }

        Request.Builder builder = new Request.Builder()
                .tag(taskId);
        builder.url(url);
        // header must not be null; only the exact key "content-type" matches, so a map keyed
        // "Content-Type" yields null here and the body gets the default form type.
        if ((contentType = header.get("content-type")) != null
                && !contentType.isEmpty()) {
            builder.header("content-type", contentType);
        }

        addHeaders(header, builder);

        // A body is attached only for a non-GET method with non-empty content; otherwise the
        // builder keeps its default GET, whatever method was passed.
        if (!method.equalsIgnoreCase("GET") && !TextUtils.isEmpty(content)) {
            RequestBody requestBody = null;
            if (contentType != null && !contentType.isEmpty()) {
                requestBody = RequestBody.create(MediaType.parse(contentType), content);
            } else {
                requestBody = RequestBody.create(DEFAULT_CONTENT_TYPE, content);
            }
            builder.method(method, requestBody);
        }
        return launchAsyncNetwork(taskId, builder, timeout, callback);
    }

    public String post(String url, String filePath, String name, String fileName, Map<String, String> params, Map<String, String> headers, int timeout, NetworkUploadTask.UploadProgressCallBack callBack) {
        MultipartBuilder multipartBuilder = new MultipartBuilder();
        // The file part is read from disk when the body is written, not here.
        multipartBuilder.type(MultipartBuilder.FORM).addFormDataPart(name, fileName, RequestBody.create(MediaType.parse("application/octet-stream"), new File(filePath)));
        Request.Builder requestBuilder = new Request.Builder().tag(taskId);
        addHeaders(headers, requestBuilder);
        if (params != null && params.size() > 0) {
            for (String key : params.keySet()) {
                multipartBuilder.addFormDataPart(key, params.get(key));
            }
        }
        RequestBody body = multipartBuilder.build();
        // Wrapping the multipart body lets callBack receive byte counts as OkHttp writes it; the
        // same callBack also receives the HTTP result.
        NetworkUploadRequestBody uploadRequestBody = new NetworkUploadRequestBody(body, callBack);
        requestBuilder.url(url).post(uploadRequestBody);
        return launchAsyncNetwork(taskId, requestBuilder, timeout, callBack);
    }

    private String launchAsyncNetwork(String taskId, Request.Builder builder
            , int timeout, NetworkRequestCallback callback) {
        Request request = builder.build();
        // Any timeout up to 1000 ms, the -1 default included, becomes 60000 ms, while 5000 stays
        // 5000 ms; the setting remains on this client for later calls.
        if (timeout <= 1000) {
            okClient.setReadTimeout(MAX_TIMEOUT, TimeUnit.MILLISECONDS);
        } else {
            okClient.setReadTimeout(timeout, TimeUnit.MILLISECONDS);
        }
        Call call = okClient.newCall(request);
        // The callback runs later on an OkHttp dispatcher thread, not on the caller's thread.
        call.enqueue(callback);
        return taskId;
    }

    /**
     * Skips null entries, null keys and null values, and turns the rest into strings.
     * Accept-Encoding in any letter case is dropped, leaving OkHttp to ask for gzip itself, which
     * it decompresses transparently only when it added that header. builder.header replaces an
     * earlier value of the same name.
     */
    private void addHeaders(Map headers, Request.Builder builder) {
        Set header = headers.entrySet();
        for (Object obj : header) {
            if (obj == null || (!(obj instanceof Map.Entry)))
                continue;
            Map.Entry entry = (Map.Entry) obj;
            Object key = entry.getKey();
            Object value = entry.getValue();
            if (key != null && value != null)
                if (!key.toString().equalsIgnoreCase("Accept-Encoding")) {
                    builder.header(key.toString(), value.toString());
                }
        }
    }
}
