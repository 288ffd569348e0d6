/*
 * Creates a multi-line TextField from the request, places it over the page's web view at the given
 * position and size, and returns its inputId. The field is tagged "textarea" with that id, which
 * removeTextArea, hideKeyboard and setKeyboardValue use to find it again. Its listener forwards
 * edits, focus and blur to the script side as keyboard events.
 */
package com.privavel.traffic.api.webview;

import android.content.Context;
import android.view.Gravity;

import com.privavel.traffic.JSCallback;
import com.privavel.traffic.Util;
import com.privavel.traffic.api.webview.widget.TextField;
import com.privavel.traffic.page.PageJSDispatcher;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * {
 * 	'maxLength':element.maxLength,
 * 	'value':element.value,
 * 	'confirmType':element.confirmType,
 * 	'cursor':element.cursor,
 * 	'selectionEnd':element.selectionEnd,
 * 	'selectionStart':element.selectionStart,
 * 	'adjustPosition':element.adjustPosition,
 * 	'holdKeyboard':element.holdKeyboard,
 * 	'placeholder':element.placeholder
 * 	'x':element.offsetLeft,
 * 	'y':element.offsetTop,
 * 	'height':element.offsetHeight,
 * 	'width':element.offsetWidth,
 * 	'focus':element.focus,
 * 	'data':element.dataset,
 * 	'inputId':element.dataset['inputId'],
 * 	'fixed':fixed,
 * }
 * insertTextArea
 */
public class JSApiInsertTextArea extends JSApiInputCommon {
    public static String NAME = "insertTextArea";

    @Override
    public void handle(final PageJSDispatcher dispatcher, final JSONObject data, final JSCallback callback) {
        Util.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The context comes from the dispatcher's content view, and all view work runs
                // inside this UI-thread runnable.
                Context context = dispatcher.contentView.getContext();
                TextField textField = new TextField(context);
                textField.config(data);
                // Top-left gravity makes the text start in the top corner of the box, as in a text
                // area.
                textField.setGravity(Gravity.TOP | Gravity.LEFT);
                textField.updateInputId(data.optInt("inputId"));
                // The tag uses the field's inputId after updateInputId, so the tag, the event
                // payloads and the result all carry the same value.
                dispatcher.widgetContainer.setTagForChild(textField, "textarea", textField.inputId);
                textField.setEventListener(new TextField.EventListener() {
                    @Override
                    public void onValueChanged(TextField textField, String string) {
                        Map<String, Object> args = new HashMap<>();

                        // {"value":value, "data":data, "inputId":inputId, "cursor":cursor}
                        // 用户在键盘上输入，或点击组件以外会触发的回调参数，见【virtualKeyBoard组件说明】
                        args.put("value", string);
                        args.put("data", textField.data);
                        args.put("inputId", textField.inputId);
                        args.put("cursor", textField.getSelectionEnd());
                        // Value changes go to the service side through dispatchServiceEvent, while
                        // focus and blur go to the page through dispatchEvent.
                        dispatcher.dispatchServiceEvent("onKeyboardValueChange", args);
                    }

                    @Override
                    public void onFocus(TextField textField) {
                        // {"inputId":inputId}
                        // 自动弹出虚拟键盘后的回调参数，对应组件的inputId值，当用单个页面有多个组件的时候可作为判断条件，见【bindvirtualKeyBoard事件说明】
                        Map<String, Object> args = new HashMap<>();
                        args.put("inputId", textField.inputId);
                        // The view scrolls to the field before onKeyboardShow is sent.
                        dispatcher.scrollToEditText(textField);
                        dispatcher.dispatchEvent("onKeyboardShow", args, 0);
                    }

                    @Override
                    public void onBlur(TextField textField) {
                        // {"cursor":cursor, "inputId":inputId, "value":value}
                        // 用户点击组件以外会触发的回调参数，或者键盘收起的时候，见【bindvirtualKeyBoard事件说明】
                        Map<String, Object> args = new HashMap<>();
                        // cursor is the selection end, so when a range is selected it marks the
                        // end of that range.
                        args.put("cursor", textField.getSelectionEnd());
                        args.put("inputId", textField.inputId);
                        args.put("value", textField.getText().toString());
                        dispatcher.dispatchEvent("onKeyboardComplete", args, 0);
                    }
                });

                Map<String, Object> args = new HashMap<>();
                args.put("inputId", textField.inputId);
                // Width, height, left and top are each passed through Util.dip2px before layout,
                // in that argument order, and fixed is passed on unchanged.
                dispatcher.widgetContainer.addView(dispatcher.webView, textField, Util.dip2px(context, textField.width),
                        Util.dip2px(context, textField.height),
                        Util.dip2px(context, textField.left),
                        Util.dip2px(context, textField.top), textField.fixed);
                // The result carries the inputId so the script can address this field in later
                // calls.
                callback.success(args);
            }
        });
    }


}
