package com.privavel.traffic.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

// SKELETON: compile-only placeholder, to be replaced by the real implementation.
public class ScanQRCodeActivity extends Activity {
    public static void launchIntent(Context context, Intent intent, OnScanQRCodeCallback callback) {
        context.startActivity(intent);
    }

    public interface OnScanQRCodeCallback {
        void onScanQRCode(String taskId, int resultCode, Intent data);
    }
}
