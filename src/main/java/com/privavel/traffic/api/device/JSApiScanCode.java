/*
 * Opens ScanQRCodeActivity in camera mode and turns its result into the JS callback. A successful
 * scan returns the decoded text under "result", and anything else completes with "cancel". handle
 * returns at once, and the result arrives later through the listener passed to launchIntent.
 */
package com.privavel.traffic.api.device;

import android.content.Intent;

import com.privavel.traffic.JSCallback;
import com.privavel.traffic.ServiceJSDispatcher;
import com.privavel.traffic.activity.ScanQRCodeActivity;
import com.privavel.traffic.api.JSApi;
import com.privavel.traffic.api.network.NetworkUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class JSApiScanCode extends JSApi {

    public static final String NAME = "scanCode";

    @Override
    public void handle(ServiceJSDispatcher jsDispatcher, JSONObject argsJson, JSCallback callback) {

        // A fresh task id, made with the "scanQRcode" prefix, is passed to the activity. The
        // listener receives a taskId but does not use it.
        final String taskId = NetworkUtils.getInstance().generateTaskId("scanQRcode");

        Intent activityIntent = new Intent(jsDispatcher.context, ScanQRCodeActivity.class);
        // The "type" extra tells the activity to scan from the camera.
        activityIntent.putExtra("type", "camera");
        activityIntent.putExtra("taskId", taskId);

        ScanQRCodeActivity.launchIntent(jsDispatcher.context, activityIntent, new ScanQRCodeActivity.OnScanQRCodeCallback() {

            @Override
            public void onScanQRCode(String taskId, int resultCode, Intent data) {
                // Only CODE_SUCCESS counts as a scan. Every other code reports "cancel"
                // through complete rather than fail.
                if (resultCode == ScanQRCodeActivity.CODE_SUCCESS) {
                    // The text comes from the "qrdata" extra and is null if the activity did not
                    // set it.
                    String result = data.getStringExtra("qrdata");
                    Map<String, Object> res = new HashMap<>();
                    res.put("result", result);
                    callback.success(res);
                } else {
                    callback.complete("cancel", null);
                }
            }
        });
    }
}
