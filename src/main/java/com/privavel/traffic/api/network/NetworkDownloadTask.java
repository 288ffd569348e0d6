/*
 * Downloads one URL into a file under a given directory and reports progress and completion
 * through a Handler. downLoadFile creates the directory, sets isDownloading and issues a GET
 * through the task's own NetworkRequestClient. The network callback streams the body to disk,
 * posting a MSG_PROGRESS message after each buffer written and a MSG_FINISH message at the end.
 * handleMessage unwraps those messages on the handler's Looper thread and calls the caller's
 * ReqProgressCallBack, while failures reach that callback directly from the network thread.
 */
package com.privavel.traffic.api.network;

import android.os.Handler;
import android.os.Message;

import com.privavel.traffic.api.file.FileUtils;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.Map;

/**
 * Description:下载
 */

public class NetworkDownloadTask extends Handler {

    /**
     * Receives progress, finish and failure; this class never calls its own onResponse, since the
     * request is given an inner callback instead.
     */
    private ReqProgressCallBack reqProgressCallBack;
    private NetworkRequestClient networkRequestClient;
    private String url;
    private String filePath;
    private String fileName;

    private final int MSG_PROGRESS = 1;//下载中
    private final int MSG_FINISH = 2;//下载完成
    /**
     * Set when a request starts; cleared on failure, in the finally block of the body reader, and
     * again when MSG_FINISH is handled.
     */
    private boolean isDownloading = false;

    public NetworkDownloadTask(String url, String filePath, String fileName, ReqProgressCallBack reqProgressCallBack) {
        this("", url, filePath, fileName, reqProgressCallBack);
    }

    public NetworkDownloadTask(String taskId, String url, String filePath, String fileName, ReqProgressCallBack reqProgressCallBack) {
        this.url = url;
        this.filePath = filePath;
        this.fileName = fileName;
        this.reqProgressCallBack = reqProgressCallBack;
        // Each task gets a fresh client whose requests are tagged with taskId; the shorter
        // constructor passes an empty id.
        this.networkRequestClient = NetworkRequestClient.getNewClient(taskId);
    }

    @Override
    public void handleMessage(Message msg) {
        super.handleMessage(msg);
        // With no callback every message is dropped, MSG_FINISH included, so its reset is skipped;
        // the finally block in onResponse has already cleared the flag by then.
        if (reqProgressCallBack == null) {
            return;
        }
        switch (msg.what) {
            case MSG_PROGRESS:
                Object o = msg.obj;
                if (o != null && o instanceof ProgressObj) {
                    ProgressObj obj = (ProgressObj) o;
                    reqProgressCallBack.onProgress(obj.total, obj.progress);
                }
                break;
            case MSG_FINISH:
                resetStatus();
                Object finishObj = msg.obj;
                if (finishObj != null && finishObj instanceof DownloadFinishObj) {
                    DownloadFinishObj obj = (DownloadFinishObj) finishObj;
                    reqProgressCallBack.onFinish(obj.file, obj.extension, obj.filepath, obj.originFileName);
                }
                break;
        }
    }

    private void sendMessage(int type) {
        Message msg = new Message();
        msg.what = type;
        super.sendMessage(msg);
    }

    /**
     * Takes progress before total, the reverse of the callback's order; progressCallBack passes
     * them in this order.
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

    private void sendMessage(int type, File file, String extension, String filepath, String originFileName) {
        Message msg = new Message();
        msg.what = type;
        DownloadFinishObj obj = new DownloadFinishObj();
        obj.extension = extension;
        obj.file = file;
        obj.filepath = filepath;
        obj.originFileName = originFileName;
        msg.obj = obj;
        super.sendMessage(msg);
    }

    /**
     * Closes each non-null argument in turn; an IOException stops the loop, leaving later
     * arguments of the same call open, and is only logged. The finally block nulls the varargs
     * array slots, not the caller's variables.
     */
    private void close(Closeable... client) {
        final int len = client.length;
        try {
            for (int i = 0; i < len; i++) {
                if (client[i] != null) {
                    client[i].close();
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            for (int i = 0; i < len; i++) {
                client[i] = null;
            }
        }
    }

    private void resetStatus() {
        isDownloading = false;
    }

    /**
     * headers must not be null, because the client reads and iterates it. The directory is created
     * even when the call then returns early because a download is already running.
     */
    public void downLoadFile(Map headers, int timeout) {
        final File filepathFile = new File(filePath);
        if (!filepathFile.exists()) {
            filepathFile.mkdirs();
        }

        if (isDownloading) {
            return;
        }
        isDownloading = true;
        // Null content and method make the client send a plain GET; a timeout of 1000 ms or less
        // becomes a 60000 ms read timeout.
        networkRequestClient.request(url, null, null, headers, timeout, new NetworkRequestCallback() {
            @Override
            public void onFailure(Request request, IOException e) {
                reqProgressCallBack.onFailure(request, e);
                resetStatus();
            }

            @Override
            public void onResponse(Response response) throws IOException {
                InputStream is = null;
                byte[] buf = new byte[2048];
                int len = 0;
                FileOutputStream fos = null;
                String extension = FileUtils.getFileExtension(response);
                // FileOutputStream truncates any existing file of this name before writing.
                File file = new File(filepathFile, fileName);
                try {
                    // OkHttp gives -1 when the length is unknown, so progress then reports a total
                    // of -1.
                    long total = response.body().contentLength();
                    long current = 0;
                    is = response.body().byteStream();
                    fos = new FileOutputStream(file);
                    // If reads return 2048, 2048 and 904 bytes, a 5000-byte body posts progress
                    // 2048, 4096 and 5000 against total 5000.
                    while ((len = is.read(buf)) != -1) {
                        current += len;
                        fos.write(buf, 0, len);
                        progressCallBack(total, current, reqProgressCallBack);
                    }
                    fos.flush();
                    // filePath here is the directory string, sent with fileName so the receiver
                    // can rebuild the full path.
                    sendMessage(MSG_FINISH, file, extension, filePath, fileName);
                } catch (IOException e) {
                    // The caught exception is replaced by a new one with a fixed message and a
                    // null request, and the callback runs on the network thread rather than
                    // through the handler.
                    reqProgressCallBack.onFailure(null, new IOException("download fail"));
                } finally {
                    resetStatus();
                    // The body is closed after both streams, each on its own, so a close error
                    // leaves none of the others open.
                    close(is);
                    close(fos);
                    close(response.body());
                }
            }
        });
    }

    private void progressCallBack(long total, long progress, ReqProgressCallBack listener) {
        sendMessage(MSG_PROGRESS, progress, total);
    }

    public NetworkRequestClient getDownloadClient() {
        return networkRequestClient;
    }

    private class ProgressObj implements Serializable {
        public long total;
        public long progress;
    }

    private class DownloadFinishObj implements Serializable {
        public String extension;
        public File file;
        public String filepath;
        public String originFileName;
    }

    public interface ReqProgressCallBack extends NetworkRequestCallback {
        void onProgress(long total, long progress);

        void onFinish(File file, String extension, String filepath, String originFilename);
    }
}
