/*
 * Handles "updateMultiPickerView" on the UI thread by passing the request to the picker opened by
 * showMultiPickerView through its static weak reference.
 */
package com.privavel.traffic.api.webview;

import com.privavel.traffic.JSCallback;
import com.privavel.traffic.Util;
import com.privavel.traffic.api.JSApi;
import com.privavel.traffic.page.PageJSDispatcher;

import org.json.JSONObject;

public class JSApiUpdateMultiPickerView extends JSApi {
    public static String NAME = "updateMultiPickerView";

    @Override
    public void handle(final PageJSDispatcher dispatcher, final JSONObject data, final JSCallback callback) {
        Util.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Fails with "not found" when no multi picker has been shown, when it was
                // dismissed (the reference is set to null), or when the weak reference has been
                // cleared.
                if (JSApiShowMultiPickerView.currentMultiPickerViewWeakReference != null && JSApiShowMultiPickerView.currentMultiPickerViewWeakReference.get() != null) {
                    JSApiShowMultiPickerView.currentMultiPickerViewWeakReference.get().update(data);
                    callback.success(null);
                } else {
                    callback.fail("not found");
                }
            }
        });
    }
}
