/*
 * Puts the "data" argument on the system clipboard as a plain-text clip labelled "text". It fails
 * only when the clipboard service cannot be obtained.
 */
package com.privavel.traffic.api.device;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

import com.privavel.traffic.JSCallback;
import com.privavel.traffic.ServiceJSDispatcher;
import com.privavel.traffic.api.JSApi;

import org.json.JSONObject;

public class JSApiSetClipboardData extends JSApi {

    public static final String NAME = "setClipboardData";

    @Override
    public void handle(ServiceJSDispatcher jsDispatcher, JSONObject argsJson, JSCallback callback) {

        ClipboardManager manager = (ClipboardManager) jsDispatcher.context.getSystemService(Context.CLIPBOARD_SERVICE);
        if (manager == null) {
            callback.fail("can't find clipboard");
            return;
        }

        // A missing "data" argument makes optString return "", so the clipboard is set to an empty
        // string rather than left unchanged.
        ClipData clipData = ClipData.newPlainText("text", argsJson.optString("data"));
        manager.setPrimaryClip(clipData);
        // Success carries no result map.
        callback.success(null);
    }
}
