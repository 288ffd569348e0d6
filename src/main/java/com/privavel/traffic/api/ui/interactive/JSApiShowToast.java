/*
 * Shows a toast through the single ShowToastView, or updates that view in place when one is
 * already registered under "key_show_toast" in the ActivityManager, then reports success right
 * away.
 */
package com.privavel.traffic.api.ui.interactive;

import com.privavel.traffic.JSCallback;
import com.privavel.traffic.ServiceJSDispatcher;
import com.privavel.traffic.activity.ActivityManager;
import com.privavel.traffic.api.JSApi;
import com.privavel.traffic.common.ShowToastView;

import org.json.JSONObject;

/**
 * showToast
 */
public class JSApiShowToast extends JSApi {
    public static final String NAME = "showToast";

    @Override
    public void handle(final ServiceJSDispatcher dispatcher, JSONObject data, JSCallback callback) {
        final ShowToastView showToastView = ShowToastView.getInstance();
        Object showToast = ActivityManager.getInstance().get("key_show_toast");
        if (showToast != null) {
            showToastView.update(data, dispatcher);
        } else {
            // When the view signals removal, the key is cleared before the view is removed, in the
            // same order as hideToast, so the next call shows a toast instead of updating one.
            showToastView.show(dispatcher, data, new ShowToastView.OnShowToastListener() {
                @Override
                public void onRemove() {
                    ActivityManager.getInstance().remove("key_show_toast");
                    showToastView.remove(dispatcher);
                }
            });
            // Registering the view after show marks the toast as active for later update and
            // hideToast calls.
            ActivityManager.getInstance().put("key_show_toast", showToastView);
        }
        callback.success(null);
    }
}
