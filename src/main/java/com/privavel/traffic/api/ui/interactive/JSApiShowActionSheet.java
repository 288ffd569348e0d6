/*
 * Opens an action sheet activity that lists the strings from itemList and reports which row was
 * tapped. A marker under "KEY_ACTION_SHEET_ALERT_ACTIVITY" in the ActivityManager works as a
 * one-at-a-time lock. It is set before launch and cleared in both listener callbacks, so a second
 * call made while a sheet is open fails with "showed".
 */
package com.privavel.traffic.api.ui.interactive;

import android.content.Intent;

import com.privavel.traffic.JSCallback;
import com.privavel.traffic.ServiceJSDispatcher;
import com.privavel.traffic.activity.ActionSheetAlertActivity;
import com.privavel.traffic.activity.ActivityManager;
import com.privavel.traffic.api.JSApi;
import com.privavel.traffic.common.ActionSheetPopWin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * {"itemList":itemList,"itemColor":itemColor}
 * - {number} tapIndex 用户点击的按钮，从上到下的顺序，从0开始
 * showActionSheet
 */
public class JSApiShowActionSheet extends JSApi {
    public static final String NAME = "showActionSheet";

    @Override
    public void handle(final ServiceJSDispatcher dispatcher, JSONObject data, final JSCallback callback) {
        Object showed = ActivityManager.getInstance().get("KEY_ACTION_SHEET_ALERT_ACTIVITY");
        if (showed != null) {
            callback.fail("showed");
            return;
        }
        JSONArray jsonArray = data.optJSONArray("itemList");
        // A missing or empty itemList fails before the lock is taken, so there is nothing to
        // clear.
        if (null == jsonArray || jsonArray.length() <= 0) {
            callback.fail("itemList is empty");
            return;
        }

        ArrayList<String> strings = new ArrayList<>();
        // Entries are copied in order, so a row's position in the sheet equals its index in
        // itemList, and that index is what tapIndex reports.
        for (int i = 0; i < jsonArray.length(); i++) {
            String content = jsonArray.optString(i);
            strings.add(content);
        }

        ActivityManager.getInstance().put("KEY_ACTION_SHEET_ALERT_ACTIVITY", "ActionSheetAlertActivity");
        Intent intent = new Intent(dispatcher.context, ActionSheetAlertActivity.class);
        intent.putStringArrayListExtra("itemList", strings);
        String itemColor = data.optString("itemColor");
        intent.putExtra("itemColor", itemColor);
        intent.putExtra("type", "camera");
        ActionSheetAlertActivity.launchIntent(dispatcher.context, intent, new ActionSheetPopWin.OnItemClickListener() {
            @Override
            public void onItemClick(int position, boolean isReturnIndex) {
                ActivityManager.getInstance().remove("KEY_ACTION_SHEET_ALERT_ACTIVITY");
                Map<String, Object> args = new HashMap<>();
                // position is returned as tapIndex, counting from 0 at the top row.
                args.put("tapIndex", position);
                callback.success(args);
            }

            @Override
            public void onCancelClick() {
                ActivityManager.getInstance().remove("KEY_ACTION_SHEET_ALERT_ACTIVITY");
                // Cancel is reported through complete with "cancel" rather than fail, after the
                // lock is released.
                callback.complete("cancel", null);
            }
        });
    }
}
