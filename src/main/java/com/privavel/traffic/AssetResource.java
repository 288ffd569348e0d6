/*
 * Resource that reads files from the app's bundled assets, resolving each requested path under the
 * resource's base path. Both readers return null on any failure, such as a missing asset, instead
 * of throwing.
 */
package com.privavel.traffic;

import android.content.Context;

import java.io.File;
import java.io.InputStream;

import org.json.JSONObject;

public class AssetResource extends Resource {
    private Context mContext;


    public AssetResource(Context context) {
        this(context, new JSONObject());
    }

    public AssetResource(Context context, JSONObject setting) {
        super(setting);

        this.mContext = context;
        this.path = this.path == null ? "" : this.path;
    }

    @Override
    public String string(String path) {
        String data = null;
        try {
            // An empty base path passes a null parent, so new File yields the requested path
            // alone, e.g. "app.json" rather than "/app.json".
            InputStream stream = mContext.getAssets().open(new File(this.path.isEmpty() ? null : this.path, path).toString());
            data = readString(stream);
        } catch (Exception e) {
        }
        return data;
    }

    @Override
    public InputStream inputStream(String path) {
        InputStream stream = null;
        try {
            stream = mContext.getAssets().open(new File(this.path.isEmpty() ? null : this.path, path).toString());
        } catch (Exception e) {
        }
        return stream;
    }
}
