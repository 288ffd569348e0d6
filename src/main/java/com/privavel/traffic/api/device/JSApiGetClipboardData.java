/*
 * Reads the text of the first item on the system clipboard and returns it under "data". It fails
 * only when the clipboard service cannot be obtained.
 */
package com.privavel.traffic.api.device;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

import com.privavel.traffic.JSCallback;
import com.privavel.traffic.ServiceJSDispatcher;
import com.privavel.traffic.api.JSApi;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class JSApiGetClipboardData extends JSApi {

    public static final String NAME = "getClipboardData";

    @Override
    public void handle(ServiceJSDispatcher jsDispatcher, JSONObject argsJson, JSCallback callback) {

        ClipboardManager clipboardManager = (ClipboardManager) jsDispatcher.context.getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboardManager == null) {
            callback.fail("can't find clipboard");
            return;
        }

        ClipData clipData = clipboardManager.getPrimaryClip();

        // The empty default means that an empty clipboard, a clip with no items, or a first item
        // without text all still succeed, with data "".
        String data = "";
        if (clipData != null && clipData.getItemCount() > 0) {

            // Only the first item is read, and any further items are ignored.
            ClipData.Item item = clipData.getItemAt(0);
            if (item.getText() != null) {
                data = item.getText().toString();
            }
        }

        Map<String, Object> map = new HashMap<>();
        map.put("data", data);
        callback.success(map);
    }
}
