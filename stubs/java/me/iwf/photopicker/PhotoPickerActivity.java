package me.iwf.photopicker;

import android.app.Activity;

// SKELETON: compile-only placeholder, to be replaced by the stand-in.
public class PhotoPickerActivity extends Activity {
}
