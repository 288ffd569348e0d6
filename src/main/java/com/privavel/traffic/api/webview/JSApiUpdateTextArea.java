/*
 * Handles "updateTextArea" on the UI thread by finding an existing field tagged "textarea" with
 * the request's inputId. It reapplies config from the request and adds the field to the widget
 * container again over the web view with the new size and position.
 */
package com.privavel.traffic.api.webview;

import android.content.Context;

import com.privavel.traffic.JSCallback;
import com.privavel.traffic.Util;
import com.privavel.traffic.api.JSApi;
import com.privavel.traffic.api.webview.widget.TextField;
import com.privavel.traffic.page.PageJSDispatcher;

import org.json.JSONObject;

public class JSApiUpdateTextArea extends JSApi {
    public static String NAME = "updateTextArea";

    @Override
    public void handle(final PageJSDispatcher dispatcher, final JSONObject data, final JSCallback callback) {
        Util.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                TextField view = (TextField) dispatcher.widgetContainer.viewWithTag("textarea", data.optInt("inputId"));
                // Fails with "fail" when no textarea carries this inputId.
                if (view == null) {
                    callback.fail("fail");
                } else {
                    view.config(data);
                    Context context = dispatcher.contentView.getContext();
                    // Size and position come from the field after config and are converted from dp
                    // to pixels. The field's own fixed flag is passed here, whereas showKeyboard
                    // passes false.
                    dispatcher.widgetContainer.addView(dispatcher.webView, view, Util.dip2px(context, view.width), Util.dip2px(context, view.height), Util.dip2px(context, view.left), Util.dip2px(context, view.top), view.fixed);
                    callback.success();
                }
            }
        });
    }
}
