package me.iwf.photopicker;

import android.app.Activity;
import android.content.Intent;

/**
 * Stand-in for the outside PhotoPicker library, which no registry serves. Own small code: the
 * builder puts its options in an Intent and starts the plain PhotoPickerActivity for a result; the
 * chosen file paths come back under KEY_SELECTED_PHOTOS.
 */
public class PhotoPicker {
    public static final int REQUEST_CODE = 233;

    public static final String KEY_SELECTED_PHOTOS = "SELECTED_PHOTOS";
    public static final String EXTRA_MAX_COUNT = "MAX_COUNT";
    public static final String EXTRA_SHOW_CAMERA = "SHOW_CAMERA";
    public static final String EXTRA_SHOW_GIF = "SHOW_GIF";
    public static final String EXTRA_PREVIEW_ENABLED = "PREVIEW_ENABLED";

    public static PhotoPickerBuilder builder() {
        return new PhotoPickerBuilder();
    }

    public static class PhotoPickerBuilder {
        private final Intent options = new Intent();

        public PhotoPickerBuilder setPhotoCount(int c) {
            options.putExtra(EXTRA_MAX_COUNT, c);
            return this;
        }

        public PhotoPickerBuilder setShowCamera(boolean b) {
            options.putExtra(EXTRA_SHOW_CAMERA, b);
            return this;
        }

        public PhotoPickerBuilder setShowGif(boolean b) {
            options.putExtra(EXTRA_SHOW_GIF, b);
            return this;
        }

        public PhotoPickerBuilder setPreviewEnabled(boolean b) {
            options.putExtra(EXTRA_PREVIEW_ENABLED, b);
            return this;
        }

        public void start(Activity activity, int requestCode) {
            Intent intent = new Intent(options);
            intent.setClass(activity, PhotoPickerActivity.class);
            activity.startActivityForResult(intent, requestCode);
        }
    }
}
