/*
 * Starts a file download for a script call and returns at once with a task id; progress,
 * completion and failure arrive later as "onDownloadTaskStateChange" events sent through the
 * dispatcher. The handler builds a temporary directory for the app and a temporary name from the
 * URL's hash, and passes both to a NetworkDownloadTask along with a callback. It then starts the
 * transfer and files the task's OkHttpClient in the shared NetworkRequestCache under the task id.
 * JSApiOperateDownloadTask looks up that cache entry to abort the download, so callers must pass
 * back the id returned here.
 */
package com.privavel.traffic.api.network;

import android.text.TextUtils;

import com.privavel.traffic.ServiceJSDispatcher;
import com.privavel.traffic.api.JSSyncApi;
import com.privavel.traffic.api.file.FileManager;
import com.privavel.traffic.api.file.FileUtils;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

public class JSApiCreateDownloadTask extends JSSyncApi {
    public static final String NAME = "createDownloadTask";

    public String handle(final ServiceJSDispatcher dispatcher, JSONObject arg) {
        // A missing argument object or an empty "url" ends the call with the "url is empty"
        // message, and no task is created.
        if (arg != null && !TextUtils.isEmpty(arg.optString("url"))) {
            final String downloadTaskId = NetworkUtils.getInstance().generateTaskId("download");
            // The directory is the temporary directory, then the file separator, then the app id,
            // so each app's downloads go into their own folder.
            String dirPath = String.format("%s%s%s", FileManager.getInstance(dispatcher.context).getTemporaryDirectory(), File.separator, dispatcher.service.resource.appId);
            // The temporary name is "temp_" plus FileUtils.md5 of the URL plus ".temp".
            String tempName = String.format("%s%s%s", "temp_", FileUtils.md5(arg.optString("url")), ".temp");
            Map headerMap = NetworkUtils.getInstance().getNetworkHeader(arg);
            NetworkDownloadTask task = new NetworkDownloadTask(downloadTaskId, arg.optString("url"), dirPath, tempName, new NetworkDownloadTask.ReqProgressCallBack() {
                public void onProgress(long total, long progress) {
                    Map<String, Object> result = new HashMap();
                    result.put("state", "progressUpdate");
                    result.put("downloadTaskId", downloadTaskId);
                    result.put("totalBytesWritten", progress);
                    result.put("totalBytesExpectedToWrite", total);
                    // Fraction of the expected size received so far; for example, 512 of 2048
                    // bytes gives 0.25.
                    result.put("progress", (double) progress / total);
                    dispatcher.dispatchEvent("onDownloadTaskStateChange", result, 0);
                }

                // Picks the final name from the MD5 of the file's contents, or from the hash of
                // its absolute path when the content hash comes back empty. That hash gets a
                // "temp_" prefix and the reported file type as its extension; with no type, the
                // original temporary name is kept.
                public void onFinish(File file, String fileType, String dirPath, String tempName) {
                    String md5 = null;
                    String md5Key = FileUtils.getFileMD5(file);
                    if (TextUtils.isEmpty(md5Key)) {
                        md5 = FileUtils.md5(file.getAbsolutePath());
                    }else{
                        md5 = md5Key;
                    }

                    File rightFile = null;
                    if (!TextUtils.isEmpty(fileType)) {
                        rightFile = new File(dirPath, String.format("%s%s%s%s", "temp_", md5, ".", fileType));
                    } else {
                        rightFile = new File(dirPath, tempName);
                    }

                    file.renameTo(rightFile);
                    String tempFilePath = "wxfile://" + rightFile.getName();
                    Map<String, Object> result = new HashMap();
                    result.put("state", "success");
                    result.put("downloadTaskId", downloadTaskId);
                    result.put("tempFilePath", tempFilePath);
                    // The success event carries fixed values, zero for the interval and 200 for
                    // the status code, rather than values read from a response.
                    result.put("timeInterval", 0);
                    result.put("statusCode", 200);
                    dispatcher.dispatchEvent("onDownloadTaskStateChange", result, 0);
                }

                public void onFailure(Request failure, IOException e) {
                    Map<String, Object> result = new HashMap();
                    result.put("state", "fail");
                    result.put("downloadTaskId", downloadTaskId);
                    result.put("statusCode", 500);
                    // a cancelled client reports a "closed" error; report it as an abort
                    if (e != null && e.toString().contains("closed")) {
                        // Replacing the exception makes its localized message "abort", which the
                        // next lines place under "errMsg".
                        e = new IOException("abort");
                    }

                    String errMsg = e.getLocalizedMessage();
                    result.put("errMsg", errMsg == null ? "request error" : errMsg);
                    dispatcher.dispatchEvent("onDownloadTaskStateChange", result, 0);
                }

                // Left empty, so no event is sent from here; success is reported from onFinish.
                public void onResponse(Response response) throws IOException {
                }
            });
            // The transfer starts before the client is cached, using the download timeout from the
            // service's network configuration.
            task.downLoadFile(headerMap, dispatcher.service.config.network.downloadFileTimeout);
            NetworkRequestCache cache = NetworkRequestCache.getInstance();
            ConcurrentHashMap<String, OkHttpClient> cacheMap = cache.getCacheMap();
            // Keyed by the task id so an abort call can find and cancel this client; nothing in
            // this class removes the entry afterwards.
            cacheMap.put(downloadTaskId, task.getDownloadClient().getOkHttpClient());
            cache.setCacheMap(cacheMap);
            Map<String, Object> result = new HashMap();
            result.put("state", "success");
            result.put("downloadTaskId", downloadTaskId);
            // This immediate reply only confirms that the task was created; its "success" state is
            // separate from the later events.
            return this.callbackString("ok", result);
        } else {
            return this.callbackString("url is empty", null);
        }
    }
}
