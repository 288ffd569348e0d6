package com.privavel.traffic.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

/**
 * Takes a picture with the camera app and reads the QR code in it. The text goes to the static
 * callback under "qrdata" with CODE_SUCCESS; no code, or no picture, answers CODE_CANCEL.
 */
public class ScanQRCodeActivity extends CameraPictureActivity {

    private static OnScanQRCodeCallback mCallback;
    private static String mTaskId;

    @Override
    void onPicture(Bitmap picture) {
        String text = picture == null ? null : decode(picture);
        Intent data = new Intent();
        data.putExtra("qrdata", text);
        if (mCallback != null) {
            mCallback.onScanQRCode(mTaskId, text != null ? CODE_SUCCESS : CODE_CANCEL, data);
            mCallback = null;
        }
    }

    private static String decode(Bitmap picture) {
        int width = picture.getWidth();
        int height = picture.getHeight();
        int[] pixels = new int[width * height];
        picture.getPixels(pixels, 0, width, 0, 0, width, height);
        try {
            BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels)));
            return new QRCodeReader().decode(bitmap).getText();
        } catch (Exception e) {
            // NotFoundException, ChecksumException or FormatException: no readable code
            return null;
        }
    }

    /**
     * Stores the callback and taskId statically because they cannot travel in the Intent.
     */
    public static void launchIntent(Context context, Intent intent, OnScanQRCodeCallback callback) {
        mCallback = callback;
        mTaskId = intent.getStringExtra("taskId");
        context.startActivity(intent);
    }

    public interface OnScanQRCodeCallback {
        void onScanQRCode(String taskId, int resultCode, Intent data);
    }
}
