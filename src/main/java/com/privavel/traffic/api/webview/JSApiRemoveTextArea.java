/*
 * Detaches the text area tagged "textarea" with the request's inputId from its parent, on the UI
 * thread. It reports success even when no such field exists.
 */
package com.privavel.traffic.api.webview;

import android.view.ViewGroup;

import com.privavel.traffic.JSCallback;
import com.privavel.traffic.Util;
import com.privavel.traffic.api.webview.widget.TextField;
import com.privavel.traffic.page.PageJSDispatcher;

import org.json.JSONObject;

/**
 * {"inputId":2}
 * removeTextArea
 */
public class JSApiRemoveTextArea extends JSApiInputCommon {
    public static final String NAME = "removeTextArea";

    @Override
    public void handle(final PageJSDispatcher dispatcher, final JSONObject data, final JSCallback callback) {
        Util.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Unlike findTextField, only the "textarea" tag is searched, so a field tagged
                // "input" with the same id is not removed.
                TextField textField = (TextField) dispatcher.widgetContainer.viewWithTag("textarea", data.optInt("inputId"));
                if (null != textField && textField.getParent() != null) {
                    ((ViewGroup) textField.getParent()).removeView(textField);
                }
                callback.success();
            }
        });
    }
}
