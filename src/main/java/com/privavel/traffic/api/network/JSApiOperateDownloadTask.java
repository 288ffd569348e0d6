/*
 * Aborts a download started by JSApiCreateDownloadTask. It looks up the task id in the shared
 * NetworkRequestCache and, for an "abort" operation, calls cancel with that id on the cached
 * OkHttpClient through the task controller's thread before reporting success.
 */
package com.privavel.traffic.api.network;

import android.text.TextUtils;

import com.privavel.traffic.JSCallback;
import com.privavel.traffic.ServiceJSDispatcher;
import com.privavel.traffic.api.JSApi;
import com.squareup.okhttp.OkHttpClient;

import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

public class JSApiOperateDownloadTask extends JSApi {
    public static final String NAME = "operateDownloadTask";

    public void handle(ServiceJSDispatcher dispatcher, JSONObject arg, final JSCallback callback) {
        final String taskId = arg.optString("downloadTaskId");
        if (TextUtils.isEmpty(taskId)) {
            callback.fail("downloadTaskId is empty");
        } else {
            ConcurrentHashMap<String, OkHttpClient> cacheMap = NetworkRequestCache.getInstance().getCacheMap();
            // An id missing from the cache, or a cache that is empty, fails with "downloadTaskId
            // not exists".
            if (cacheMap != null && cacheMap.size() > 0 && cacheMap.containsKey(taskId)) {
                String operationType = arg.optString("operationType");
                // The operation type is compared ignoring case; any other type, or a null cached
                // client, sends neither success nor failure.
                if (!TextUtils.isEmpty(operationType) && operationType.equalsIgnoreCase("abort")) {
                    final OkHttpClient okHttpClient = cacheMap.get(taskId);
                    if (okHttpClient != null) {
                        // The cancel runs through the controller rather than on the calling
                        // thread, and success is sent only after cancel returns.
                        NetworkRequestTaskController.get().executeRunnableOnThread(new Runnable() {
                            public void run() {
                                okHttpClient.cancel(taskId);
                                callback.success();
                            }
                        });
                    }

                }
            } else {
                callback.fail("downloadTaskId not exists");
            }

        }
    }
}
