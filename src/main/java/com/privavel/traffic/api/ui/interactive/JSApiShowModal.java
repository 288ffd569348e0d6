/*
 * Shows a modal dialog built from the title, content and button settings in the request, and
 * reports which button closed it. A value under "key_show_modal" in the ActivityManager marks a
 * modal as shown, and while that entry exists, further calls fail with "showed".
 */
package com.privavel.traffic.api.ui.interactive;

import com.privavel.traffic.JSCallback;
import com.privavel.traffic.ServiceJSDispatcher;
import com.privavel.traffic.activity.ActivityManager;
import com.privavel.traffic.api.JSApi;
import com.privavel.traffic.common.ShowModalDialog;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * {"title":ss,"content":content,"showCancel":showCancel,"cancelText":cancelText,"cancelColor":cancelColor,"confrimText":confrimText,"confirmColor":confirmColor}
 * - {boolean} confirm 为 true 时，表示用户点击了确定按钮
 * - {boolean} cancel 为 true 时，表示用户点击了取消（用于 Android 系统区分点击蒙层关闭还是点击取消按钮关闭）
 * showModal
 */
public class JSApiShowModal extends JSApi {
    public static final String NAME = "showModal";

    @Override
    public void handle(final ServiceJSDispatcher dispatcher, JSONObject data, final JSCallback callback) {
        String KEY_SHOW_MODAL = "key_show_modal";
        ActivityManager manager = ActivityManager.getInstance();
        Object shownModal = manager.get(KEY_SHOW_MODAL);
        if (shownModal != null) {
            callback.fail("showed");
            return;
        }
        // The marker is set before the dialog is created, so the entry is already present if a
        // second request arrives while the first dialog is still being built.
        manager.put(KEY_SHOW_MODAL, "HAD_SHOW_MODAL_DIALOG");
        String title = data.optString("title");
        String content = data.optString("content");
        // The request key is read as "confrimText", the spelling used in the request format above,
        // and the value is stored in confirmText.
        String confirmText = data.optString("confrimText");
        String confirmColor = data.optString("confirmColor");
        String cancelText = data.optString("cancelText");
        String cancelColor = data.optString("cancelColor");
        // optBoolean gives false when showCancel is absent.
        boolean showCancel = data.optBoolean("showCancel");

        ShowModalDialog.ModalProperty modalProperty = new ShowModalDialog.ModalProperty();
        modalProperty.title = title;
        modalProperty.content = content;
        modalProperty.cancelColor = cancelColor;
        modalProperty.cancelText = cancelText;
        modalProperty.confirmColor = confirmColor;
        modalProperty.confirmText = confirmText;
        modalProperty.showCancel = showCancel;

        // Both listeners share one result map, and each writes both confirm and cancel as 1 or 0;
        // for example, a confirm tap sends {confirm:1, cancel:0}.
        final Map<String, Object> result = new HashMap<>();
        ShowModalDialog showModal = new ShowModalDialog(dispatcher.context, modalProperty, new ShowModalDialog.OnModalShowListener() {
            @Override
            public void cancel() {
                result.put("confirm", 0);
                result.put("cancel", 1);
                callback.success(result);
            }

            @Override
            public void confirm() {
                result.put("confirm", 1);
                result.put("cancel", 0);
                callback.success(result);
            }
        });

        showModal.showDialog();
    }
}
