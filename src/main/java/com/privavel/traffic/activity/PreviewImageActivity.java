package com.privavel.traffic.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

// SKELETON: compile-only placeholder, to be replaced by the real implementation.
public class PreviewImageActivity extends Activity {
    public static void launchIntent(Context context, Intent intent, OnPreviewImageCallback callback) {
        context.startActivity(intent);
    }

    public interface OnPreviewImageCallback {
        void onPreviewImage(String taskId, int resultCode, Intent data);
    }
}
