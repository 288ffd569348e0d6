/*
 * Hides the keyboard by clearing focus from a text field. The field is found by inputId or, when
 * no id is given, by whichever field has focus. Service-side calls are routed to the current
 * page's dispatcher, and page-side calls run the lookup on the UI thread.
 */
package com.privavel.traffic.api.webview;

import com.privavel.traffic.JSCallback;
import com.privavel.traffic.ServiceJSDispatcher;
import com.privavel.traffic.Util;
import com.privavel.traffic.api.webview.widget.TextField;
import com.privavel.traffic.page.Page;
import com.privavel.traffic.page.PageJSDispatcher;

import org.json.JSONObject;

/**
 * hideKeyboard
 */
public class JSApiHideKeyboard extends JSApiInputCommon {
    public static final String NAME = "hideKeyboard";

    @Override
    public void handle(final PageJSDispatcher dispatcher, final JSONObject data, final JSCallback callback) {
        Util.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                TextField textField = findTextField(dispatcher, data);
                Util.logD( "JSApiHideKeyboard", "%s", textField);
                // Focus is cleared only if the field still has it, and success is reported either
                // way, even when no field was found.
                if (null != textField && textField.isFocused()) {
                    textField.clearFocus();
                }
                callback.success();
            }
        });
    }

    @Override
    public void handle(ServiceJSDispatcher dispatcher, JSONObject data, JSCallback callback) {
        Page page = dispatcher.service.pageManager.getCurrentPage();
        if (page != null) {
            PageJSDispatcher pageJSDispatcher = page.getPageJSDispatcher();
            handle(pageJSDispatcher, data, callback);
        }
    }
}
