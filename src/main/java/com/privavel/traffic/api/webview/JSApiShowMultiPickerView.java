/*
 * Handles "showMultiPickerView" by opening a multi-column PickerView configured from the request,
 * and fails when "array" is absent. The open picker is published through a static weak reference
 * so updateMultiPickerView can change it while it is shown. Column changes go to the page as
 * "onMultiPickerViewChange", the chosen values return as "current", and cancel or dismissal report
 * "cancel".
 */
package com.privavel.traffic.api.webview;

import com.privavel.traffic.JSCallback;
import com.privavel.traffic.api.JSApi;
import com.privavel.traffic.api.webview.widget.PickerView;
import com.privavel.traffic.page.PageJSDispatcher;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class JSApiShowMultiPickerView extends JSApi {
    public static String NAME = "showMultiPickerView";
    /**
     * Shared with JSApiUpdateMultiPickerView and set to null on dismiss. Because it is weak, it
     * does not keep a closed picker alive. Only the most recently shown picker is reachable.
     */
    public static WeakReference<PickerView> currentMultiPickerViewWeakReference;

    @Override
    public void handle(final PageJSDispatcher dispatcher, final JSONObject data, final JSCallback callback) {
        // Only checks that "array" is a JSON array, so an empty array passes.
        if (data.optJSONArray("array") == null) {
            callback.fail("array is Empty");
            return;
        }
        PickerView pickerView = new PickerView<>();
        currentMultiPickerViewWeakReference = new WeakReference<PickerView>(pickerView);
        pickerView.setMulti(true);
        pickerView.config(data, dispatcher.context, new PickerView.OnPickerViewListener() {

            @Override
            public void onDismiss() {
                currentMultiPickerViewWeakReference = null;
                callback.complete("cancel", null);
            }

            @Override
            public void onSelItem(int index, String value) {
            }

            @Override
            public void onMultiSelItem(JSONArray value) {
                Map<String, Object> result = new HashMap<>();
                result.put("current", value);
                callback.success(result);
            }

            @Override
            public void onOptionChange(JSONObject result) {
                dispatcher.dispatchEvent("onMultiPickerViewChange", result, 0);
            }

            @Override
            public void onCancel() {
                callback.complete("cancel", null);
            }
        });
        pickerView.show();
    }

}
