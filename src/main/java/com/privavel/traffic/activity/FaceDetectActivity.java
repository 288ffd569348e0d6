package com.privavel.traffic.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

// SKELETON: compile-only placeholder, to be replaced by the real implementation.
public class FaceDetectActivity extends Activity {
    public static void launchIntent(Context context, Intent intent, OnFaceDetectCallback callback) {
        context.startActivity(intent);
    }

    public interface OnFaceDetectCallback {
        void onFaceDetect(String taskId, int resultCode, Intent data);
    }
}
