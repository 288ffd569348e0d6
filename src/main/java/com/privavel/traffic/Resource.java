package com.privavel.traffic;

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
        byte[] bytes = new byte[inputStream.available()];
        inputStream.read(bytes);
        inputStream.close();
        return bytes;
    }
}
