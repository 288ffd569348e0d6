package com.privavel.traffic.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.view.Window;

/**
 * Sends the user to the system screen that lets this package write system settings (API 23 on)
 * and, on return, tells the static listener whether the grant was given.
 */
public class RequestSystemPermissionActivity extends Activity {
    private static final int REQUEST_WRITE_SETTINGS = 4117;

    private static OnRequestPermissionListener mCallback;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS, Uri.parse("package:" + getPackageName()));
        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The settings screen returns no useful result code: the grant itself is checked.
        if (requestCode == REQUEST_WRITE_SETTINGS && mCallback != null) {
            if (Settings.System.canWrite(this)) {
                mCallback.success();
            } else {
                mCallback.fail();
            }
            mCallback = null;
        }
        finish();
    }

    /**
     * Stores the listener statically because it cannot travel in the Intent.
     */
    public static void launchIntent(Context context, Intent intent, OnRequestPermissionListener callback) {
        mCallback = callback;
        context.startActivity(intent);
    }

    public interface OnRequestPermissionListener {
        void success();

        void fail();
    }
}
