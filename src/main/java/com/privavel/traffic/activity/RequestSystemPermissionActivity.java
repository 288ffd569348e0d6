package com.privavel.traffic.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

// SKELETON: compile-only placeholder, to be replaced by the real implementation.
public class RequestSystemPermissionActivity extends Activity {
    public static void launchIntent(Context context, Intent intent, OnRequestPermissionListener callback) {
        context.startActivity(intent);
    }

    public interface OnRequestPermissionListener {
        void success(); void fail();
    }
}
