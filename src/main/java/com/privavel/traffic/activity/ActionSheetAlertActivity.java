/*
 * Shows a pop-up action sheet of text items in an otherwise bare activity and reports the user's
 * choice through a listener. launchIntent must run first: it stores the listener, the item list
 * and the colour from the intent in static fields, then starts the activity, which reads them once
 * its window gains focus. A chosen item is reported once and then the listener is cleared; the
 * cancel button, a dismiss of the sheet, or destruction while this instance's listener is still
 * set report a cancel.
 */
package com.privavel.traffic.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.PopupWindow;

import com.privavel.traffic.R;
import com.privavel.traffic.common.ActionSheetPopWin;
import com.privavel.traffic.common.ActionSheetPopWin.OnItemClickListener;

import java.util.ArrayList;

public class ActionSheetAlertActivity extends Activity {

    public static final String KEY_ACTION_SHEET_ALERT_ACTIVITY = "KEY_ACTION_SHEET_ALERT_ACTIVITY";
    /**
     * Static fields are shared by all instances, so each launch overwrites what the previous one
     * stored.
     */
    private static OnItemClickListener mCallback;
    private static String mTaskId;
    private static ArrayList<String> itemList;
    private static String itemColor;

    String msg = "Android : ";
    // The callback this activity was started for; a later launch's callback is not its own.
    private final OnItemClickListener callback = mCallback;
    private ActionSheetPopWin pop;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        Log.d(msg, "yes");
        setContentView(R.layout.activity_dialog_alert);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // The popup is shown on focus rather than in onCreate because the window token it needs
        // exists only once the window is attached. Focus that comes back shows no second sheet.
        if (hasFocus && pop == null) {
            // The sheet's listener forwards to the static mCallback rather than to this instance's
            // callback field, so it reaches whichever listener was stored last.
            pop = new ActionSheetPopWin(itemList, itemColor, ActionSheetAlertActivity.this, new OnItemClickListener() {
                @Override
                public void onItemClick(int position, boolean success) {
                    if (mCallback != null){
                        mCallback.onItemClick(position, success);
                    }
                    // The dismiss that follows and onDestroy then report no cancel.
                    mCallback = null;
                    finish();
                }

                @Override
                public void onCancelClick() {
                    if (mCallback != null){
                        mCallback.onCancelClick();
                    }

                    finish();
                }
            });
            View parentView = findViewById(R.id.main_view);
            pop.showAtLocation(parentView, Gravity.CENTER, 0, 0);
            // Registered after showing. Any dismissal, including one that follows an item click,
            // ends in finish, but it reports a cancel only while mCallback is still set.
            pop.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    if (mCallback != null){
                        mCallback.onCancelClick();
                    }

                    finish();
                }
            });
        }

    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mCallback != null && mCallback == callback){
            mCallback.onCancelClick();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    public static void  launchIntent(Context context, Intent intent, OnItemClickListener callback){
        mCallback = callback;
        mTaskId = intent.getStringExtra("taskId");
        // Missing "itemList" or "itemColor" extras are stored as null and handed to the sheet as
        // such.
        itemList =  intent.getStringArrayListExtra("itemList");
        itemColor = intent.getStringExtra("itemColor");

        context.startActivity(intent);
    }
}
