package com.privavel.traffic;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import org.json.JSONObject;

/**
 * 包资源抽象
 */
public abstract class Resource {
    /**
     * appconfig appid
     */
    public String appId;
    /**
     * 微小程序资源 json <code>path</code> 字段
     */
    public String path;

    /**
     * optString yields an empty string, never null, when "appId" or "path" is absent.
     */
    public Resource(JSONObject config) {
        appId = config.optString("appId");
        path = config.optString("path");
    }

    /**
     * 以 <code>String</code> 形式获取指定路径资源的内容
     *
     * @param resolve 指定的资源路径
     * @return 资源的内容，失败返回 null
     */
    public abstract String string(String resolve);

    /**
     * 以 {@link InputStream} 形式获取指定路径资源的内容
     *
     * @param resolve 指定的资源路径
     * @return 资源的 {@link InputStream}，失败返回 null
     */
    public abstract InputStream inputStream(String resolve);

    public static final String readString(InputStream inputStream) throws Exception {
        // Decodes the bytes with the platform default charset.
        return new String(readByte(inputStream));
    }

    /**
     * Closes the stream before returning, so callers must not reuse it.
     */
    public static final byte[] readByte(InputStream inputStream) throws Exception {
        // available() is only an estimate and a read may be short: read until the end.
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream(Math.max(inputStream.available(), 32));
            byte[] buffer = new byte[8192];
            for (int len; (len = inputStream.read(buffer)) != -1; ) {
                bytes.write(buffer, 0, len);
            }
            return bytes.toByteArray();
        } finally {
            inputStream.close();
        }
    }
}
