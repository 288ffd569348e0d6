/*
 * Uploads one file as a multipart form and relays progress through a Handler bound to the Looper
 * of the thread that created it. upLoadFile hands an inner callback to the task's own
 * NetworkRequestClient. Byte counts from the request body are posted as MSG_PROGRESS messages, and
 * handleMessage passes them to the caller's listener on that Looper thread. Failure and the HTTP
 * response skip the handler and reach the listener directly on the network thread.
 */
package com.privavel.traffic.api.network;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.io.Serializable;
import java.util.Map;

public class NetworkUploadTask extends Handler {

    private NetworkRequestClient networkRequestClient;
    private UploadProgressCallBack uploadProgressCallBack;

    //base params
    private String url, filePath, name, fileName;
    private final int MSG_PROGRESS = 1;//上传中
    private final int MSG_FINISH = 2;//上传完成

    public NetworkUploadTask(String url, String filePath, String name, String fileName, UploadProgressCallBack listener) {
        this("", url, filePath, name, fileName, listener);
    }

    /**
     * name is the form field of the file part and fileName is the file name sent with it; taskId
     * tags every request of the fresh client.
     */
    public NetworkUploadTask(String taskId, String url, String filePath, String name, String fileName, UploadProgressCallBack listener) {
        this.url = url;
        this.filePath = filePath;
        this.name = name;
        this.fileName = fileName;
        uploadProgressCallBack = listener;
        this.networkRequestClient = NetworkRequestClient.getNewClient(taskId);
    }

    @Override
    public void handleMessage(Message msg) {
        super.handleMessage(msg);
        // With no listener, all messages are dropped.
        if (uploadProgressCallBack == null) {
            return;
        }
        switch (msg.what) {
            case MSG_PROGRESS:
                Object o = msg.obj;
                if (o != null && o instanceof ProgressObj) {
                    ProgressObj obj = (ProgressObj) o;
                    uploadProgressCallBack.onProgress(obj.total, obj.progress);
                }
                break;
            case MSG_FINISH:
                uploadProgressCallBack.onFinish();
                break;
        }
    }

    private void sendMessage(int type) {
        Message msg = new Message();
        msg.what = type;
        super.sendMessage(msg);
    }

    /**
     * Takes progress before total, the reverse of the callbacks' order.
     */
    private void sendMessage(int type, long progress, long total) {
        Message msg = new Message();
        msg.what = type;
        ProgressObj obj = new ProgressObj();
        obj.progress = progress;
        obj.total = total;
        msg.obj = obj;
        super.sendMessage(msg);
    }

    public void upLoadFile(Map<String, String> params, Map<String, String> headers, int timeout) {
        // The client sees this inner callback, not the caller's listener, so every event passes
        // through it first.
        networkRequestClient.post(url, filePath, name, fileName, params, headers, timeout, new UploadProgressCallBack() {
            @Override
            public void onProgress(long total, long progress) {
                uploadCallBack(total, progress);
            }

            @Override
            public void onFinish() {
                // Posting MSG_FINISH makes the listener's onFinish run on the handler's thread.
                sendMessage(MSG_FINISH);
            }

            @Override
            public void onFailure(Request request, IOException e) {
                if (uploadProgressCallBack == null) {
                    return;
                }
                // The listener gets a null request and a new exception with a fixed message
                // instead of the original.
                uploadProgressCallBack.onFailure(null, new IOException("download fail"));
            }

            @Override
            public void onResponse(Response response) throws IOException {
                Log.e("!!!!!", response.toString());
                if (uploadProgressCallBack == null) {
                    return;
                }
                // The raw response is forwarded, so reading and closing its body is left to the
                // listener.
                uploadProgressCallBack.onResponse(response);
            }
        });
    }

    private void uploadCallBack(long total, long progress) {
        sendMessage(MSG_PROGRESS, progress, total);
    }

    public NetworkRequestClient getUploadClient() {
        return networkRequestClient;
    }

    private class ProgressObj implements Serializable {
        public long total;
        public long progress;
    }

    public interface UploadProgressCallBack extends NetworkRequestCallback {
        void onProgress(long total, long progress);

        void onFinish();
    }
}
