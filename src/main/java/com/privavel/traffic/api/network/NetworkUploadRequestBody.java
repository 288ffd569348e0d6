/*
 * Wraps another request body so that each chunk OkHttp writes is counted and reported to an upload
 * progress listener; type and length come from the wrapped body.
 */
package com.privavel.traffic.api.network;

import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.RequestBody;

import java.io.IOException;

import okio.Buffer;
import okio.BufferedSink;
import okio.ForwardingSink;
import okio.Okio;
import okio.Sink;

public class NetworkUploadRequestBody extends RequestBody {

    // 实际的待包装请求体
    protected RequestBody delegate;
    // 进度回调接口
    private NetworkUploadTask.UploadProgressCallBack listener;
    // 包装完成的BufferedSink
    private CountingSink countingSink;

    public NetworkUploadRequestBody(RequestBody delegate, NetworkUploadTask.UploadProgressCallBack listener) {
        this.listener = listener;
        this.delegate = delegate;
    }

    @Override
    public MediaType contentType() {
        return delegate.contentType();
    }

    @Override
    public long contentLength() {
        // An IOException while measuring yields -1, which OkHttp reads as an unknown length.
        try {
            return delegate.contentLength();
        } catch (IOException e) {
        }
        return -1;
    }

    /**
     * A new CountingSink per call restarts the count if the body is written again, and the final
     * flush pushes buffered bytes on to OkHttp's sink.
     */
    @Override
    /** 重写调用实际的响应体的writeTo */
    public void writeTo(BufferedSink sink) throws IOException {
        // 包装完成的CountingSink
        countingSink = new CountingSink(sink);
        // 转换成okio的BufferedSink
        BufferedSink buffer = Okio.buffer(countingSink);
        // 写入
        delegate.writeTo(buffer);
        // do not close sink
        buffer.flush();
    }

    /**
     * 重写ForwardingSink 计算上传的字节进度
     */
    protected final class CountingSink extends ForwardingSink {
        // 当前写入字节数
        private long bytesWritten;

        public CountingSink(Sink delegate) {
            super(delegate);
        }

        @Override
        public void write(Buffer source, long byteCount) throws IOException {
            // Counts after forwarding, on the writing thread; a 10000-byte body written as 8192
            // and then 1808 bytes reports (10000, 8192) and then (10000, 10000).
            super.write(source, byteCount);
            // 增加当前写入的字节数
            bytesWritten += byteCount;
            // 回调
            listener.onProgress(contentLength(), bytesWritten);
        }
    }
}
