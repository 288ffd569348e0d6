/*
 * Shared lookup for handlers that act on a text field inside a page's widget container, found
 * either by inputId tag or by current focus.
 */
package com.privavel.traffic.api.webview;

import android.view.View;
import android.view.ViewGroup;

import com.privavel.traffic.api.JSApi;
import com.privavel.traffic.api.webview.widget.TextField;
import com.privavel.traffic.page.PageJSDispatcher;

import org.json.JSONObject;

public abstract class JSApiInputCommon extends JSApi {

    public TextField findTextField(PageJSDispatcher dispatcher, JSONObject data) {
        int inputId = data.optInt("inputId");
        TextField textField = null;
        // optInt gives 0 when inputId is absent, so 0 means no id; the focused field is then
        // searched for among the container's children, and then among the scroll view's.
        if (inputId == 0) {
            TextField field = findFocusedTextField(dispatcher.widgetContainer);
            if (field == null) {
                field = findFocusedTextField(dispatcher.widgetContainer.scrollView);
            }
            return field;
        }
        // An id is tried first as an "input" tag and then as a "textarea" tag, so an input wins if
        // both share the id.
        textField = (TextField) dispatcher.widgetContainer.viewWithTag("input", inputId);
        if (textField == null) {
            textField = (TextField) dispatcher.widgetContainer.viewWithTag("textarea", inputId);
        }
        return textField;
    }

    public static TextField findFocusedTextField(ViewGroup rootView) {
        // Only direct children are checked, so a field nested deeper in the tree is not found.
        for (int i = 0; i < rootView.getChildCount(); i++) {
            View child = rootView.getChildAt(i);
            if (child instanceof TextField) {
                TextField textField = (TextField) child;
                if (textField.isFocused()) {
                    return textField;
                }
            }
        }
        return null;
    }
}
