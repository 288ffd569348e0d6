/*
 * Writes a value into a text field on the current page and can also move its cursor. The field is
 * found through findTextField, by inputId or by focus. Success is reported in every case,
 * including when there is no page or no field.
 */
package com.privavel.traffic.api.webview;

import com.privavel.traffic.JSCallback;
import com.privavel.traffic.ServiceJSDispatcher;
import com.privavel.traffic.Util;
import com.privavel.traffic.api.webview.widget.TextField;
import com.privavel.traffic.page.Page;

import org.json.JSONObject;

/**
 * {"value":value, "data":data, "inputId":inputId, "cursor":cursor}
 * setKeyboardValue
 */
public class JSApiSetKeyboardValue extends JSApiInputCommon {
    public static final String NAME = "setKeyboardValue";

    @Override
    public void handle(ServiceJSDispatcher dispatcher, final JSONObject data, final JSCallback callback) {
        Page page = dispatcher.service.pageManager.getCurrentPage();
        if(page != null){
            Util.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    TextField textField = findTextField(page.getPageJSDispatcher(), data);
                    if(null != textField) {
                        textField.setTextWithoutWatch(data.optString("value"));
                        // The cursor moves only when the request has a cursor key, and it is set
                        // after the text so the position applies to the new value.
                        if (data.has("cursor")) {
                            textField.setCursor(data.optInt("cursor"));
                        }
                    }
                    callback.success();
                }
            });
        }else {
            callback.success();
        }
    }
}
