package com.privavel.traffic.activity;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.view.Window;

import java.io.File;

/**
 * Takes one picture with the camera app for ScanQRCodeActivity and FaceDetectActivity, then hands it
 * to onPicture (null when the camera was cancelled or refused) and finishes.
 */
abstract class CameraPictureActivity extends Activity {
    public static final int CODE_SUCCESS = 4115;
    public static final int CODE_CANCEL = 4116;
    private static final int REQUEST_CAMERA_PERMISSION = 4114;
    private static final int REQUEST_TAKE_PICTURE = 11;

    private File pictureFile;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // The manifest declares CAMERA, so the camera app can only be asked once it is granted.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            takePicture();
        } else {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA_PERMISSION);
        }
    }

    private void takePicture() {
        // 拍照: the camera app writes the picture to a file in the app's cache dir, reached through
        // the FileProvider declared in the manifest (a file:// Uri is refused from API 24 on)
        pictureFile = new File(getCacheDir(), "camera_" + System.currentTimeMillis() + ".jpg");
        Uri output = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", pictureFile);
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, output);
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        try {
            startActivityForResult(intent, REQUEST_TAKE_PICTURE);
        } catch (ActivityNotFoundException e) {
            done(null);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Bitmap picture = null;
        if (requestCode == REQUEST_TAKE_PICTURE && resultCode == RESULT_OK) {
            if (pictureFile.length() > 0) {
                picture = BitmapFactory.decodeFile(pictureFile.getAbsolutePath());
            } else if (data != null && data.getExtras() != null) {
                // a camera that ignores EXTRA_OUTPUT returns only a small bitmap
                picture = (Bitmap) data.getExtras().get("data");
            }
        }
        if (pictureFile != null) {
            pictureFile.delete();
        }
        done(picture);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            takePicture();
        } else {
            done(null);
        }
    }

    private void done(Bitmap picture) {
        onPicture(picture);
        finish();
    }

    /** Answers the caller for the picture taken, null when there is none. */
    abstract void onPicture(Bitmap picture);
}
