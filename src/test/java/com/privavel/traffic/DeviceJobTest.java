/*
 * Exercises the device APIs through a started app: screen brightness and keep-screen-on, short and
 * long vibration, QR scanning and face pictures. started rebuilds each activity an API launches.
 * The test itself answers the settings screen and the camera app with receiveResult; for the
 * camera, it first writes a JPEG to the EXTRA_OUTPUT uri. FaceDetectorShadow replaces the native
 * face search, and qrCode draws test codes with ZXing. The FileProvider cache is cleared before
 * each test.
 */
package com.privavel.traffic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.FaceDetector;
import android.net.Uri;
import android.os.PowerManager;
import android.os.Process;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.FileProvider;
import android.util.Base64;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.privavel.traffic.activity.FaceDetectActivity;
import com.privavel.traffic.activity.RequestSystemPermissionActivity;
import com.privavel.traffic.activity.ScanQRCodeActivity;
import com.privavel.traffic.api.device.JSApiSetKeepScreenOn;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowVibrator;
import org.robolectric.util.ReflectionHelpers;

/**
 * Screen, vibration, scan code and face image, with the settings screen
 * and the camera app played back by the test.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceJobTest.FaceDetectorShadow.class)
public class DeviceJobTest {

    /** The platform detector's native search does not run on the JVM: it finds `faces` in an RGB_565 bitmap of even width. */
    @Implements(FaceDetector.class)
    public static class FaceDetectorShadow {
        /**
         * Each face test sets this before invoking getFaceImage.
         */
        static int faces;

        @Implementation
        protected int fft_detect(Bitmap bitmap) {
            // Faces are found only in RGB_565 bitmaps of even width, so a passing face test shows
            // the picture reached the detector in that form.
            return bitmap.getConfig() == Bitmap.Config.RGB_565 && bitmap.getWidth() % 2 == 0 ? faces : 0;
        }
    }

    private static String errMsg(Harness h, int id) {
        return Harness.callback(h.service(), id).optString("errMsg");
    }

    /** Builds the activity the API started from the launcher. */
    private static <T extends Activity> T started(Harness h, Class<T> type) {
        // The next started intent must name the expected class. setup then runs create, start and
        // resume, so onCreate sends the activity's own intent for result.
        Intent launched = shadowOf(h.activity).getNextStartedActivity();
        assertEquals(type.getName(), launched.getComponent().getClassName());
        return Robolectric.buildActivity(type, launched).setup().get();
    }

    /** Plays the camera app: writes picture to the EXTRA_OUTPUT file (when given), then returns resultCode and data. */
    private static void camera(Harness h, Class<? extends Activity> type, int resultCode, Bitmap picture, Intent data) throws Exception {
        Activity activity = started(h, type);
        // The activity must have asked for ACTION_IMAGE_CAPTURE; the picture is written to its
        // EXTRA_OUTPUT uri through the content resolver.
        IntentForResult capture = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
        if (picture != null) {
            Uri out = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
            try (OutputStream file = activity.getContentResolver().openOutputStream(out)) {
                picture.compress(Bitmap.CompressFormat.JPEG, 95, file);
            }
        }
        // receiveResult calls onActivityResult with the given code and data, after which each
        // activity is expected to finish itself.
        shadowOf(activity).receiveResult(capture.intent, resultCode, data);
        assertTrue(activity.isFinishing());
    }

    private static Bitmap qrCode(String text, int size) throws Exception {
        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size);
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < size; y++) {
            for (int x = 0; x < size; x++) {
                // Each set module of the matrix becomes a black pixel, and the rest become white.
                bitmap.setPixel(x, y, matrix.get(x, y) ? Color.BLACK : Color.WHITE);
            }
        }
        return bitmap;
    }

    @Before
    public void forgetFileProviderRoots() throws Exception {
        // FileProvider caches its roots statically; each test has a new data dir
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    @Test
    public void screenBrightnessNeedsTheGrantAndKeepScreenOnHoldsTheLock() throws Exception {
        Harness h = Harness.started();
        ContentResolver resolver = h.activity.getContentResolver();
        Settings.System.putInt(resolver, Settings.System.SCREEN_BRIGHTNESS, 51);
        h.invoke(h.service(), "getScreenBrightness", "{}", 2);
        // A level of 51 out of 255 is read back as exactly 0.2.
        assertEquals(0.2, Harness.callback(h.service(), 2).getDouble("value"), 1e-9);

        // without the grant the settings screen is shown; coming back without it fails
        AppOpsManager appOps = (AppOpsManager) h.activity.getSystemService(Context.APP_OPS_SERVICE);
        // MODE_ERRORED withholds the write-settings grant, so setScreenBrightness must go through
        // the settings screen.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), h.activity.getPackageName(), AppOpsManager.MODE_ERRORED);
        Settings.System.putInt(resolver, Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
        h.invoke(h.service(), "setScreenBrightness", "{\"value\":0.5}", 3);
        RequestSystemPermissionActivity screen = started(h, RequestSystemPermissionActivity.class);
        IntentForResult asked = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, asked.intent.getAction());
        assertEquals("package:com.privavel.traffic", asked.intent.getDataString());
        // Nothing is written while the screen is open: the mode is still automatic.
        assertEquals(Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC, Settings.System.getInt(resolver, Settings.System.SCREEN_BRIGHTNESS_MODE));
        // RESULT_CANCELED is sent both times because the outcome comes from checking the grant,
        // not from the result code.
        shadowOf(screen).receiveResult(asked.intent, Activity.RESULT_CANCELED, null);
        assertEquals("setScreenBrightness:fail permission failed", errMsg(h, 3));
        assertEquals(51, Settings.System.getInt(resolver, Settings.System.SCREEN_BRIGHTNESS));
        assertEquals(Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC, Settings.System.getInt(resolver, Settings.System.SCREEN_BRIGHTNESS_MODE));
        assertTrue(screen.isFinishing());

        // granted there: the level is written in manual mode
        h.invoke(h.service(), "setScreenBrightness", "{\"value\":0.5}", 4);
        screen = started(h, RequestSystemPermissionActivity.class);
        asked = shadowOf(screen).getNextStartedActivityForResult();
        // No callback arrives until the settings screen returns.
        assertEquals(null, Harness.callback(h.service(), 4));
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), h.activity.getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(asked.intent, Activity.RESULT_CANCELED, null);
        assertEquals("setScreenBrightness:ok", errMsg(h, 4));
        // 0.5 of 255 is 127.5, stored as 127, and the mode is switched to manual.
        assertEquals(127, Settings.System.getInt(resolver, Settings.System.SCREEN_BRIGHTNESS));
        assertEquals(Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL, Settings.System.getInt(resolver, Settings.System.SCREEN_BRIGHTNESS_MODE));

        h.invoke(h.service(), "setKeepScreenOn", "{\"keepScreenOn\":true}", 5);
        assertEquals("setKeepScreenOn:ok", errMsg(h, 5));
        // The wake lock is read from the handler's static field, so both calls act on that one
        // lock.
        PowerManager.WakeLock lock = ReflectionHelpers.getStaticField(JSApiSetKeepScreenOn.class, "wakeLock");
        assertTrue(lock.isHeld());
        h.invoke(h.service(), "setKeepScreenOn", "{\"keepScreenOn\":false}", 6);
        assertFalse(lock.isHeld());
    }

    @Test
    public void vibrateShortAndLong() {
        Harness h = Harness.started();
        ShadowVibrator vibrator = shadowOf((Vibrator) h.activity.getSystemService(Context.VIBRATOR_SERVICE));
        h.invoke(h.service(), "vibrateShort", "{}", 2);
        assertEquals("vibrateShort:ok", errMsg(h, 2));
        // The shadow reports the last duration: 150 ms for short, then 400 ms for long.
        assertEquals(150, vibrator.getMilliseconds());
        h.invoke(h.service(), "vibrateLong", "{}", 3);
        assertEquals("vibrateLong:ok", errMsg(h, 3));
        assertEquals(400, vibrator.getMilliseconds());
    }

    @Test
    public void scanCodeReadsTheQRCodeInThePicture() throws Exception {
        Harness h = Harness.started();
        // CAMERA is granted first so that scanCode goes straight to the camera activity.
        shadowOf(h.activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        h.invoke(h.service(), "scanCode", "{}", 2);
        camera(h, ScanQRCodeActivity.class, Activity.RESULT_OK, qrCode("https://minapp.example/pay?id=7", 240), null);
        JSONObject res = Harness.callback(h.service(), 2);
        assertEquals("scanCode:ok", res.optString("errMsg"));
        assertEquals("https://minapp.example/pay?id=7", res.optString("result"));

        // a camera that returns only the small "data" bitmap
        h.invoke(h.service(), "scanCode", "{}", 3);
        // With no file written, the code is read from the 120 px bitmap in the data extra.
        camera(h, ScanQRCodeActivity.class, Activity.RESULT_OK, null, new Intent().putExtra("data", qrCode("small", 120)));
        assertEquals("small", Harness.callback(h.service(), 3).optString("result"));

        // a picture without a code, and a cancelled camera
        Bitmap blank = Bitmap.createBitmap(160, 120, Bitmap.Config.ARGB_8888);
        blank.eraseColor(Color.WHITE);
        h.invoke(h.service(), "scanCode", "{}", 4);
        camera(h, ScanQRCodeActivity.class, Activity.RESULT_OK, blank, null);
        assertEquals("scanCode:cancel", errMsg(h, 4));
        h.invoke(h.service(), "scanCode", "{}", 5);
        camera(h, ScanQRCodeActivity.class, Activity.RESULT_CANCELED, null, null);
        assertEquals("scanCode:cancel", errMsg(h, 5));
    }

    @Test
    public void getFaceImageAnswersThePictureWhenAFaceIsFound() throws Exception {
        Harness h = Harness.started();
        shadowOf(h.activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // Width 161 is odd, so the shadow finds a face only in an even-width copy, yet the
        // answered JPEG keeps the full 161 px width.
        Bitmap picture = Bitmap.createBitmap(161, 120, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.rgb(210, 170, 150));

        FaceDetectorShadow.faces = 1;
        h.invoke(h.service(), "getFaceImage", "{}", 2);
        camera(h, FaceDetectActivity.class, Activity.RESULT_OK, picture, null);
        JSONObject res = Harness.callback(h.service(), 2);
        assertEquals("getFaceImage:ok", res.optString("errMsg"));
        byte[] jpeg = Base64.decode(res.optString("imageData"), Base64.NO_WRAP);
        // 0xFF 0xD8 opens every JPEG, so imageData holds JPEG bytes.
        assertEquals((byte) 0xFF, jpeg[0]);
        assertEquals((byte) 0xD8, jpeg[1]);
        assertEquals(161, BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length).getWidth());

        // With no face found, the same picture answers cancel.
        FaceDetectorShadow.faces = 0;
        h.invoke(h.service(), "getFaceImage", "{}", 3);
        camera(h, FaceDetectActivity.class, Activity.RESULT_OK, picture, null);
        assertEquals("getFaceImage:cancel", errMsg(h, 3));
    }
}
