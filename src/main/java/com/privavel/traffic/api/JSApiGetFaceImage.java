/*
 * Opens FaceDetectActivity and turns its result into the JS callback. On success the base64 image
 * string goes back as "imageData", and any other result completes with "cancel". handle returns at
 * once, and the result arrives later through the listener passed to launchIntent.
 */
package com.privavel.traffic.api;

import android.content.Intent;

import com.privavel.traffic.JSCallback;
import com.privavel.traffic.ServiceJSDispatcher;
import com.privavel.traffic.activity.FaceDetectActivity;
import com.privavel.traffic.api.network.NetworkUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class JSApiGetFaceImage extends JSApi {
    public static final String NAME = "getFaceImage";

    @Override
    public void handle(ServiceJSDispatcher serviceJSDispatcher, JSONObject args, JSCallback callback) {

        // A fresh task id, made with the "getFaceImage" prefix, travels to the activity as an
        // extra. The listener receives a taskId but does not use it.
        final String taskId = NetworkUtils.getInstance().generateTaskId("getFaceImage");

        Intent activityIntent = new Intent(serviceJSDispatcher.context, FaceDetectActivity.class);
        activityIntent.putExtra("taskId", taskId);
        FaceDetectActivity.launchIntent(serviceJSDispatcher.context, activityIntent, new FaceDetectActivity.OnFaceDetectCallback() {
            @Override
            public void onFaceDetect(String taskId, int resultCode, Intent data) {
                // Only CODE_SUCCESS counts as a captured image. Every other code reports
                // "cancel" through complete rather than fail.
                if (resultCode == FaceDetectActivity.CODE_SUCCESS) {
                    // The string is passed through unchanged, and it is null if the activity set
                    // no "dataBase64" extra.
                    String imageData = data.getStringExtra("dataBase64");
                    Map<String, Object> res = new HashMap<>();
                    res.put("imageData", imageData);
                    callback.success(res);
                } else {
                    callback.complete("cancel", null);
                }
            }
        });
    }
}
