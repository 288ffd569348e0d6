package com.privavel.traffic.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.FaceDetector;
import android.util.Base64;

import java.io.ByteArrayOutputStream;

/**
 * Takes a picture with the camera app and looks for a face in it. When one is found the picture
 * goes to the static callback as a Base64 JPEG under "dataBase64" with CODE_SUCCESS; otherwise
 * CODE_CANCEL.
 */
public class FaceDetectActivity extends CameraPictureActivity {

    private static OnFaceDetectCallback mCallback;
    private static String mTaskId;

    @Override
    void onPicture(Bitmap picture) {
        int resultCode = CODE_CANCEL;
        Intent data = new Intent();
        if (picture != null && hasFace(picture)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            picture.compress(Bitmap.CompressFormat.JPEG, 80, out);
            data.putExtra("dataBase64", Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP));
            resultCode = CODE_SUCCESS;
        }
        if (mCallback != null) {
            mCallback.onFaceDetect(mTaskId, resultCode, data);
            mCallback = null;
        }
    }

    private static boolean hasFace(Bitmap picture) {
        // FaceDetector reads only RGB_565 bitmaps of even width
        Bitmap bitmap = picture.copy(Bitmap.Config.RGB_565, false);
        if (bitmap.getWidth() % 2 != 0) {
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth() - 1, bitmap.getHeight());
        }
        FaceDetector.Face[] faces = new FaceDetector.Face[1];
        return new FaceDetector(bitmap.getWidth(), bitmap.getHeight(), faces.length).findFaces(bitmap, faces) > 0;
    }

    /**
     * Stores the callback and taskId statically because they cannot travel in the Intent.
     */
    public static void launchIntent(Context context, Intent intent, OnFaceDetectCallback callback) {
        mCallback = callback;
        mTaskId = intent.getStringExtra("taskId");
        context.startActivity(intent);
    }

    public interface OnFaceDetectCallback {
        void onFaceDetect(String taskId, int resultCode, Intent data);
    }
}
