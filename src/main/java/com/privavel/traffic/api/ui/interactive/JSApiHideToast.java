/*
 * Dismisses the toast registered under "key_show_toast" in the ActivityManager, the entry that
 * showToast stores, and reports success whether or not a toast was showing.
 */
package com.privavel.traffic.api.ui.interactive;

import com.privavel.traffic.JSCallback;
import com.privavel.traffic.ServiceJSDispatcher;
import com.privavel.traffic.activity.ActivityManager;
import com.privavel.traffic.api.JSApi;
import com.privavel.traffic.common.ShowToastView;

import org.json.JSONObject;

/**
 * hideToast
 */
public class JSApiHideToast extends JSApi {
    public static final String NAME = "hideToast";

    @Override
    public void handle(ServiceJSDispatcher dispatcher, JSONObject data, JSCallback callback) {
        ActivityManager manager = ActivityManager.getInstance();
        Object showToast = manager.get("key_show_toast");
        // Only a ShowToastView stored under the key is removed, and the key is cleared first so
        // the next showToast shows a new toast instead of updating this one.
        if (showToast != null && showToast instanceof ShowToastView) {
            manager.remove("key_show_toast");
            ShowToastView view = (ShowToastView) showToast;
            view.remove(dispatcher);
        }
        callback.success(null);
    }
}
