package com.privavel.traffic;

import android.os.Bundle;

/**
 * Launcher: starts the container and shows the first mini app of the manifest in assets.
 */
public class LauncherActivity extends AppActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppManager.init(getApplicationContext());
        loadLocalManifest("manifest.json");
    }
}
