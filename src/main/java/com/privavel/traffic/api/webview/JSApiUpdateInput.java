/*
 * Handles "updateInput" on the UI thread for fields tagged "input", such as those created by
 * showKeyboard: it sets their text and hint, or removes the field.
 */
package com.privavel.traffic.api.webview;

import android.view.ViewGroup;

import com.privavel.traffic.JSCallback;
import com.privavel.traffic.Util;
import com.privavel.traffic.api.webview.widget.TextField;
import com.privavel.traffic.page.PageJSDispatcher;

import org.json.JSONObject;

public class JSApiUpdateInput extends JSApiInputCommon {
    public static final String NAME = "updateInput";

    @Override
    public void handle(final PageJSDispatcher dispatcher, final JSONObject data, final JSCallback callback) {
        Util.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                TextField view = (TextField) dispatcher.widgetContainer.viewWithTag("input", data.optInt("inputId"));
                if (view != null) {
                    // An empty or missing value removes the field from its parent instead of
                    // clearing it; otherwise value and placeholder replace the text and hint.
                    if (data.optString("value").isEmpty()) {
                        Util.logD("updateInput", "remove %s", view);
                        ((ViewGroup) view.getParent()).removeView(view);
                    } else {
                        view.setTextWithoutWatch(data.optString("value"));
                        view.setHint(data.optString("placeholder"));
                    }
                }
                // Succeeds even when no field matches the id.
                callback.success();
            }
        });
    }
}
