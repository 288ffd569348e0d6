package me.iwf.photopicker;

import android.app.Activity;

// SKELETON: compile-only placeholder, to be replaced by the stand-in.
public class PhotoPicker {
    public static final int REQUEST_CODE = 233;
    public static PhotoPickerBuilder builder() { return new PhotoPickerBuilder(); }
    public static class PhotoPickerBuilder {
        public PhotoPickerBuilder setPhotoCount(int c) { return this; }
        public PhotoPickerBuilder setShowCamera(boolean b) { return this; }
        public PhotoPickerBuilder setShowGif(boolean b) { return this; }
        public PhotoPickerBuilder setPreviewEnabled(boolean b) { return this; }
        public void start(Activity activity, int requestCode) { }
    }
}
