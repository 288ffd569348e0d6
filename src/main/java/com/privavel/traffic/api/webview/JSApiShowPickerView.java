/*
 * Handles "showPickerView" by opening a single-column PickerView built from the request's "array".
 * It returns the chosen index and value, or reports "cancel" on cancel or dismissal. A missing
 * "array" fails before any picker is made.
 */
package com.privavel.traffic.api.webview;

import com.privavel.traffic.JSCallback;
import com.privavel.traffic.api.JSApi;
import com.privavel.traffic.api.webview.widget.PickerView;
import com.privavel.traffic.page.PageJSDispatcher;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class JSApiShowPickerView extends JSApi {
    public static String NAME = "showPickerView";

    @Override
    public void handle(final PageJSDispatcher dispatcher, final JSONObject data, final JSCallback callback) {
        // Only checks that "array" is a JSON array; an empty array still opens a picker.
        if (data.optJSONArray("array") == null) {
            callback.fail("array is Empty");
            return;
        }
        PickerView pickerView = new PickerView<>();
        pickerView.config(data, dispatcher.context, new PickerView.OnPickerViewListener() {
            @Override
            public void onDismiss() {
                callback.complete("cancel", null);
            }

            @Override
            public void onCancel() {
                callback.complete("cancel", null);
            }

            @Override
            public void onSelItem(int index, String value) {
                Map<String, Object> result = new HashMap<>();
                result.put("index", index);
                result.put("value", value);
                callback.success(result);
            }

            @Override
            public void onMultiSelItem(JSONArray value) {
            }

            @Override
            public void onOptionChange(JSONObject result) {
            }
        });
        pickerView.show();
    }
}
