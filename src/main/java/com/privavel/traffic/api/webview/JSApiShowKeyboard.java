/*
 * Handles "showKeyboard" after a 100 ms delay on the UI thread. It either focuses an existing
 * field tagged "textarea" with the request's inputId, or creates a single-line TextField from the
 * request, tags it "input", places it over the web view and focuses it. The new field's listener
 * relays value changes to the service side and reports focus and blur to the page. Success returns
 * the field's inputId, except when a given id matches no field.
 */
package com.privavel.traffic.api.webview;

import android.content.Context;

import com.privavel.traffic.JSCallback;
import com.privavel.traffic.Util;
import com.privavel.traffic.api.webview.widget.TextField;
import com.privavel.traffic.page.PageJSDispatcher;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class JSApiShowKeyboard extends JSApiInputCommon {
    public static final String NAME = "showKeyboard";

    @Override
    public void handle(final PageJSDispatcher dispatcher, final JSONObject data, final JSCallback callback) {
        Util.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // View.postDelayed runs the body on the UI thread 100 ms later.
                dispatcher.contentView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // optInt yields 0 for a missing id, so zero or a negative id creates a new
                        // field. The lookup uses the "textarea" tag, so fields created in the else
                        // branch under "input" are not found here.
                        if (data.optInt("inputId") > 0) {
                            TextField view = (TextField) dispatcher.widgetContainer.viewWithTag("textarea", data.optInt("inputId"));
                            if (view != null) {
                                view.requestFocus();
                                Map<String, Object> res = new HashMap<>();
                                res.put("inputId", view.inputId);
                                callback.success(res);
                            } else {
                                // An unknown id still succeeds, but the result carries no inputId.
                                callback.success();
                            }
                        } else {
                            Context context = dispatcher.contentView.getContext();
                            TextField view = new TextField(context);
                            view.setMaxLines(1);
                            view.setSingleLine(true);
                            // The tag and the layout below read inputId, width, height, left and
                            // top from the field after config has run with the request.
                            view.config(data);
                            // Tagging as "input" lets updateInput find this field by its inputId.
                            dispatcher.widgetContainer.setTagForChild(view, "input", view.inputId);

                            view.setEventListener(new TextField.EventListener() {
                                @Override
                                public void onValueChanged(TextField textField, String s) {
                                    Map<String, Object> params = new HashMap<>();
                                    params.put("value", s);
                                    params.put("data", textField.data);
                                    params.put("inputId", textField.inputId);
                                    // cursor is the selection end, which is the caret position
                                    // after the edit.
                                    params.put("cursor", textField.getSelectionEnd());
                                    dispatcher.dispatchServiceEvent("onKeyboardValueChange", params);
                                }

                                @Override
                                public void onFocus(TextField textField) {
                                    Map<String, Object> params = new HashMap<>();
                                    params.put("inputId", textField.inputId);
                                    // The dispatcher scrolls to the field before the page receives
                                    // onKeyboardShow.
                                    dispatcher.scrollToEditText(textField);
                                    dispatcher.dispatchEvent("onKeyboardShow", params, 0);
                                }

                                @Override
                                public void onBlur(TextField textField) {
                                    Map<String, Object> params = new HashMap<>();
                                    params.put("cursor", textField.getSelectionEnd());
                                    params.put("inputId", textField.inputId);
                                    params.put("value", textField.getText().toString());
                                    dispatcher.dispatchEvent("onKeyboardComplete", params, 0);
                                }
                            });
                            // Width, height, left and top are in dp and are converted to pixels
                            // here. The final argument is false where updateTextArea passes the
                            // field's fixed flag.
                            dispatcher.widgetContainer.addView(dispatcher.webView, view, Util.dip2px(context, view.width), Util.dip2px(context, view.height), Util.dip2px(context, view.left), Util.dip2px(context, view.top), false);

                            view.requestFocus();
                            Map<String, Object> res = new HashMap<>();
                            res.put("inputId", view.inputId);
                            callback.success(res);
                        }
                    }
                }, 100);
            }
        });
    }

}
