/*
 * Hosts the mini-app runtime in one activity. onCreate builds an AppManager view and makes it the
 * content, first asking for location and storage permissions on Android 6.0 and later. onStart
 * resumes the current app and onStop pauses it. Back presses go to the manager's page history, and
 * when nothing is left to pop, the task is sent to the background instead of finishing.
 */
package com.privavel.traffic;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

public class AppActivity extends AppCompatActivity {

    public static String lat,lon;
    private static final String TAG = "AppActivity";
    public AppManager appManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appManager = new AppManager(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            String[] permissionPerms = { Manifest.permission.ACCESS_COARSE_LOCATION,Manifest.permission.WRITE_EXTERNAL_STORAGE };
            // Only the first permission is checked. When it is missing, both are requested
            // together under request code 0.
            if (checkSelfPermission(permissionPerms[0]) != PackageManager.PERMISSION_GRANTED){
                requestPermissions(permissionPerms, 0);
            }
        }

        setContentView(appManager);
    }

    /**
     * Depends on the manager built in onCreate, so it must not be called before onCreate has run.
     */
    public void loadLocalManifest(final String manifestPath) {
        appManager.loadLocalManifest(getApplicationContext(), manifestPath);
    }

    @Override
    public void finish() {
        super.finish();
    }

    @Override
    public void onBackPressed() {
        if (appManager != null) {
            if (!appManager.navigateBack()) {
                moveTaskToBack(true);
            }
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        Util.logD(TAG, String.format("onDestroy %s", this.hashCode()));
        super.onDestroy();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        Util.logD(TAG, String.format("onRestart %s", this.hashCode()));
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (appManager != null) {
            appManager.onResume();
        }
        Util.logD(TAG, String.format("onStart %s", this.hashCode()));
    }

    @Override
    protected void onStop() {
        if (appManager != null) {
            appManager.onPause();
        }
        super.onStop();
        Util.logD(TAG, String.format("onStop %s", this.hashCode()));
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
