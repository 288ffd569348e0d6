/*
 * Lets the caller pick images from the album or take a photo, then reports the outcome through a
 * static callback tagged with the task id. launchIntent stores the callback and the intent's
 * "taskId" in static fields and starts the activity. onCreate checks camera and storage
 * permissions and asks for them when missing, and launchFlow then starts either the photo picker
 * or the system camera. onActivityResult turns the returned request and result codes into one of
 * the CODE_ constants, calls the callback and finishes. Because the callback and task id are
 * static, a second launch before the first reports replaces them.
 */
package com.privavel.traffic.activity;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.KeyEvent;
import android.view.Window;
import android.widget.Toast;

import com.privavel.traffic.api.file.FileManager;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

import me.iwf.photopicker.PhotoPicker;

public class ChooseImageActivity extends Activity {
    /**
     * Used as the permission request code. It shares the value 4114 with CODE_CHOOSE_IMAGE_CANCEL,
     * which is a callback type, so the two are told apart only by where they appear.
     */
    public static final int MY_PERMISSIONS_REQUEST_CAMERA = 4114;
    public final static int CROP_PHOTO = 22;    //请求码
    public final static int PHOTO_REQUEST_CAMERA = 11;    // 拍照
    /**
     * The four values from 4113 to 4116 are the type argument handed to OnChooseImageCallback.
     */
    public static final int CODE_CHOOSE_IMAGE_SUCCESS = 4113;
    public static final int CODE_CHOOSE_IMAGE_CANCEL = 4114;
    public static final int CODE_TAKE_PHOTO_SUCCESS = 4115;
    public static final int CODE_TAKE_PHOTO_CANCEL = 4116;

    private static OnChooseImageCallback mCallback;
    private static String mTaskId;

    //拍照
    private Uri imageUri;
    /**
     * Static, so every instance shares it; it holds the file the camera was told to write to.
     */
    public static File tempFile;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED){

            launchFlow();
        }else{
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE}, MY_PERMISSIONS_REQUEST_CAMERA);
        }

    }

    private void launchFlow(){
        // An absent "type" extra is null and, like any value other than "album" in any letter
        // case, takes the camera path; "count" defaults to 1 and limits how many album images can
        // be picked.
        String type = getIntent().getStringExtra("type");
        int count = getIntent().getIntExtra("count", 1);
        if ("album".equalsIgnoreCase(type)) {
            PhotoPicker.builder()
                    .setPhotoCount(count)
                    .setShowCamera(false)
                    .setShowGif(false)
                    .setPreviewEnabled(false)
                    .start(ChooseImageActivity.this, PhotoPicker.REQUEST_CODE);
        } else {
            /**
             * 采集新相片
             */
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // 判断存储卡是否可以用，可用进行存储
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss");
            Date date = new Date(System.currentTimeMillis());
            // Names have one-second resolution, so two captures in the same second target the same
            // file name.
            String time=formatter.format(date);
            // With external storage mounted the file goes at its root; otherwise it goes into the
            // app's temporary directory, which is created first if absent.
            if (hasSdcard()) {
                tempFile = new File(Environment.getExternalStorageDirectory(),
                        time + ".jpg");
            }else{
                String temporaryDirectory=FileManager.getInstance(ChooseImageActivity.this).getTemporaryDirectory();
                File directory=new File(temporaryDirectory);
                if (!directory.exists()){
                    directory.mkdirs();
                }
                tempFile = new File(directory,
                        time + ".jpg");
            }
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N){
                imageUri = Uri.fromFile(tempFile);
                intent.putExtra(MediaStore.EXTRA_OUTPUT,
                        imageUri);
            }else{
                ContentValues contentValues = new ContentValues(1);
                contentValues.put(MediaStore.Images.Media.DATA, tempFile.getAbsolutePath());
                // The insert needs storage permission. Without it the camera is not started and
                // cancel is reported.
                if (ContextCompat.checkSelfPermission(this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED){
                    imageUri = ChooseImageActivity.this.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);
                    intent.putExtra(MediaStore.EXTRA_OUTPUT,
                            imageUri);
                }else{
                    Toast.makeText(ChooseImageActivity.this,"请开启存储权限，才能使用拍照功能",Toast.LENGTH_SHORT).show();
                    reportCancel(CODE_TAKE_PHOTO_CANCEL);
                    finish();
                    return;
                }
            }

            // The result comes back to onActivityResult under PHOTO_REQUEST_CAMERA.
            startActivityForResult(intent, PHOTO_REQUEST_CAMERA);

        }

    }



    /**
     * 判断是否有外部存储设备sdcard
     *
     * @return true | false
     */
    public static boolean hasSdcard() {
        return Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // An album result with data reports success; one without data, and an album or camera
        // result that is not OK, report cancel. The callback is then cleared so later results
        // cannot reach it.
        if (resultCode == RESULT_OK && requestCode == PhotoPicker.REQUEST_CODE) {
            if (data != null) {
                if (mCallback != null) {

                    mCallback.onChooseImage(mTaskId, CODE_CHOOSE_IMAGE_SUCCESS, data);
                }
            } else {
                if (mCallback != null) {
                    mCallback.onChooseImage(mTaskId, CODE_CHOOSE_IMAGE_CANCEL, null);
                }
            }

            mCallback = null;
        }else if(requestCode == PHOTO_REQUEST_CAMERA && resultCode == RESULT_OK){

             // On success the callback gets the output Uri as a string under "imagePath": a
             // content Uri from N on, a file Uri before. tempFile is deleted after the callback
             // returns. If anything throws, the take-photo cancel code is reported instead.
             try {
                 if (mCallback != null){
                     Intent intent = new Intent();
                     intent.putExtra("imagePath",imageUri.toString());
                     mCallback.onChooseImage(mTaskId,CODE_TAKE_PHOTO_SUCCESS,intent);
                 }
                 if (tempFile != null && tempFile.exists()){
                     tempFile.delete();
                 }

             } catch (Exception e) {
                 e.printStackTrace();
                 mCallback.onChooseImage(mTaskId,CODE_TAKE_PHOTO_CANCEL, null);
             }
        }
        else if (CROP_PHOTO==requestCode) {
            // Any CROP_PHOTO result, OK or not, reports success with imageUri's path under
            // "filePath"; an exception is swallowed and the callback is still cleared.
            try {
                if (mCallback != null){
                    Intent intent = new Intent();
                    intent.putExtra("filePath",imageUri.getPath());
                    mCallback.onChooseImage(mTaskId,CODE_TAKE_PHOTO_SUCCESS,intent);
                }
            } catch (Exception e) {

            }
            mCallback = null;
        } else {
            // For example, backing out of the camera gives request 11 with a result that is not OK
            // and is reported as CODE_TAKE_PHOTO_CANCEL (4116); any other unmatched pair is
            // reported as CODE_CHOOSE_IMAGE_CANCEL (4114).
            reportCancel(requestCode == PHOTO_REQUEST_CAMERA ? CODE_TAKE_PHOTO_CANCEL : CODE_CHOOSE_IMAGE_CANCEL);
        }

        // Each result path ends here, so the activity does not stay open after a result.
        finish();
    }


    private void reportCancel(int code) {
        // Reports the code with a null data intent, then clears the callback so no later report
        // can reach it.
        if (mCallback != null) {
            mCallback.onChooseImage(mTaskId, code, null);
        }
        mCallback = null;
    }

    public static void  launchIntent(Context context, Intent intent, OnChooseImageCallback callback){
        mCallback = callback;
        mTaskId = intent.getStringExtra("taskId");

        context.startActivity(intent);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops any entry under this key from the shared registry when the activity goes away.
        ActivityManager.getInstance().remove("chooseImageActivityKey");

    }
    /**
     * type is one of the CODE_ constants. data is null for every cancel, the picker's result
     * intent for an album success, and a new intent carrying "imagePath" or "filePath" for the
     * photo cases.
     */
    public interface OnChooseImageCallback{
        void onChooseImage(String taskId,int type, Intent data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if(requestCode==MY_PERMISSIONS_REQUEST_CAMERA){
            // An interrupted permission request delivers empty results
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){

                launchFlow();
            }else{
                // A denial reports cancel and finishes.
                reportCancel(CODE_CHOOSE_IMAGE_CANCEL);
                finish();
            }
        }else{
            // Results for any other request code finish without calling the callback.
            finish();
        }
    }
}
