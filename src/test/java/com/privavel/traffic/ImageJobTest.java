/*
 * Runs the chooseImage, previewImage and saveImageToPhotosAlbum bridge calls end to end under
 * Robolectric. Each test starts the launcher through Harness, invokes the API on the service
 * dispatcher, then plays each activity the native side starts (the chooser, the photo picker, the
 * camera, the preview) by building it from the recorded intent and feeding back a result. A fresh
 * fake MediaStore provider, registered before each test, keeps inserted rows and backs each row's
 * Uri with a real file. Answers are read from the callback scripts the service web view evaluated,
 * and image files are checked by their first two bytes and decoded size.
 */
package com.privavel.traffic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

import com.privavel.traffic.activity.ActivityManager;
import com.privavel.traffic.activity.ChooseImageActivity;
import com.privavel.traffic.activity.PreviewImageActivity;
import com.privavel.traffic.api.file.FileManager;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import me.iwf.photopicker.PhotoPicker;
import me.iwf.photopicker.PhotoPickerActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;

@RunWith(RobolectricTestRunner.class)
public class ImageJobTest {
    private static final String APP = "wxa1000000000001";
    /**
     * The provider instance registered by device() before each test; tests read its rows and files
     * directly.
     */
    private Media media;

    /** The device's MediaStore, kept as rows of ContentValues; a row's file is its _data path. */
    public static class Media extends ContentProvider {
        /**
         * Row ids are positions plus one in insertion order; rows are never removed, since delete
         * always reports 0.
         */
        final List<ContentValues> rows = new ArrayList<>();

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return "image/jpeg"; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }

        /**
         * Stores a copy of the values, so later changes to the caller's ContentValues do not reach
         * the row. The new id is the list size, so the first insert is id 1. Streams opened
         * through the resolver on the returned Uri read and write the row's file.
         */
        @Override
        public Uri insert(Uri uri, ContentValues values) {
            rows.add(new ContentValues(values));
            // The file is fixed here, at insert time, so a later update of _data does not move the
            // streams registered below.
            final File file = file(rows.get(rows.size() - 1));
            Uri row = ContentUris.withAppendedId(uri, rows.size());
            // the row's file, read and written as the resolver's streams for its Uri
            ShadowContentResolver resolver = shadowOf(getContext().getContentResolver());
            // The supplier cannot throw the checked IOException, so a missing or unwritable file
            // surfaces as UncheckedIOException when a stream is opened.
            resolver.registerInputStreamSupplier(row, () -> {
                try {
                    return new FileInputStream(file);
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            });
            resolver.registerOutputStreamSupplier(row, () -> {
                try {
                    return new FileOutputStream(file);
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            });
            return row;
        }

        /**
         * Reverses the numbering of insert: id 1 is rows.get(0). An id that was never issued
         * throws IndexOutOfBoundsException.
         */
        ContentValues row(Uri uri) {
            return rows.get((int) ContentUris.parseId(uri) - 1);
        }

        /**
         * Ignores selection, arguments and order and returns every row, projected on the asked
         * columns; a column a row lacks comes back null. The projection must be non-null.
         */
        @Override
        public Cursor query(Uri uri, String[] cols, String s, String[] a, String order) {
            MatrixCursor cursor = new MatrixCursor(cols);
            for (ContentValues row : rows) {
                Object[] values = new Object[cols.length];
                for (int i = 0; i < cols.length; i++) {
                    values[i] = row.get(cols[i]);
                }
                cursor.addRow(values);
            }
            return cursor;
        }

        /**
         * Merges the values into the row named by the Uri and always reports one row changed.
         */
        @Override
        public int update(Uri uri, ContentValues values, String s, String[] a) {
            row(uri).putAll(values);
            return 1;
        }

        /**
         * Rows with a _data path use that file. Others get a cache file named by position, so a
         * first row without _data maps to cache/media0, which is where a camera shot sent to a
         * bare MediaStore row lands.
         */
        File file(ContentValues row) {
            String data = row.getAsString(MediaStore.MediaColumns.DATA);
            return data != null ? new File(data) : new File(getContext().getCacheDir(), "media" + rows.indexOf(row));
        }
    }

    /**
     * Both permissions are granted up front because the chooser asks for them before starting the
     * picker or camera. The provider is registered under the MediaStore authority "media", so
     * MediaStore content Uris resolve to it.
     */
    @Before
    public void device() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        media = Robolectric.setupContentProvider(Media.class, "media");
        // guards left by a failed test in this JVM
        ActivityManager.getInstance().remove("chooseImageActivityKey");
        ActivityManager.getInstance().remove("previewImageActivityKey");
    }

    @Test
    public void chooseImageFromAlbumCompressesUprightOrKeepsOriginal() throws Exception {
        // Orientation 6 is set on a 2000x1500 photo. With the long side 2000 over 1280,
        // "compressed" halves it once to 1000x750, and the rotation makes it 750 wide and 1000
        // tall; "original" is only rotated, to 1500x2000.
        File photo = jpeg(new File(Environment.getExternalStorageDirectory(), "Pictures/p.jpg"), 2000, 1500);
        ExifInterface exif = new ExifInterface(photo.getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, "6");
        exif.saveAttributes();
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DATA, photo.getPath());
        // The row makes the photo visible to the album picker, which lists what the resolver
        // returns.
        RuntimeEnvironment.getApplication().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

        Harness h = Harness.started();
        // rotated by EXIF 6 (90 degrees); "compressed" halves the long side down to 1280 or less
        assertChosen(h, pickFromAlbum(h, "[\"compressed\"]", photo, 7), 750, 1000);
        assertChosen(h, pickFromAlbum(h, "[\"original\"]", photo, 8), 1500, 2000);
    }

    /**
     * Plays one album pick: the launcher starts the chooser, the chooser starts the picker for a
     * result, the picker's choice is clicked and confirmed, and its result goes back to the
     * chooser. The answer is polled for up to ten seconds because it may come from another thread.
     */
    private JSONObject pickFromAlbum(Harness h, String sizeType, File photo, int id) throws Exception {
        h.invoke(h.service(), "chooseImage", "{\"count\":1,\"sourceType\":[\"album\"],\"sizeType\":" + sizeType + "}", id);
        ActivityController<ChooseImageActivity> chooser = chooser(h);
        ShadowActivity.IntentForResult forPicker = shadowOf(chooser.get()).getNextStartedActivityForResult();
        assertEquals(PhotoPicker.REQUEST_CODE, forPicker.requestCode);
        Activity picker = Robolectric.buildActivity(PhotoPickerActivity.class, forPicker.intent).setup().get();
        // The picker's layout is read by position: child 1 of its root is the photo list and child
        // 0 is the control that finishes the pick.
        ViewGroup root = (ViewGroup) ((ViewGroup) picker.findViewById(android.R.id.content)).getChildAt(0);
        ListView list = (ListView) root.getChildAt(1);
        // Keeps the last position whose item is the photo's path; the photo must be listed, or at
        // stays -1 and the click below fails.
        int at = -1;
        for (int i = 0; i < list.getCount(); i++) {
            at = photo.getPath().equals(list.getItemAtPosition(i)) ? i : at;
        }
        list.performItemClick(list.getAdapter().getView(at, null, list), at, at);
        root.getChildAt(0).performClick();
        assertTrue(picker.isFinishing());
        // Delivers the picker's own result code and intent to the chooser as its activity result.
        shadowOf(chooser.get()).receiveResult(forPicker.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        chooser.pause().stop().destroy();
        return h.awaitCallback(h.service(), id, 10000);
    }

    /**
     * Consumes the launcher's next started intent, checks it targets the chooser, and runs the
     * chooser through setup so it starts its picker or camera.
     */
    private static ActivityController<ChooseImageActivity> chooser(Harness h) {
        Intent intent = shadowOf(h.activity).getNextStartedActivity();
        assertEquals(ChooseImageActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(ChooseImageActivity.class, intent).setup();
    }

    private static void assertChosen(Harness h, JSONObject res, int width, int height) throws Exception {
        assertEquals("chooseImage:ok", res.getString("errMsg"));
        String path = res.getJSONArray("tempFilePaths").getString(0);
        assertTrue(path, path.startsWith("wxfile://temp_") && path.endsWith(".jpg"));
        assertEquals(path, res.getJSONArray("tempFiles").getJSONObject(0).getString("path"));
        File file = new File(FileManager.getInstance(h.activity).localPathForUrl(path, APP));
        assertEquals(file.length(), res.getJSONArray("tempFiles").getJSONObject(0).getLong("size"));
        assertJpeg(file, width, height);
    }

    /**
     * Runs the camera path twice with ids 9 and 10, first with no sizeType and then with
     * "original". The camera's EXTRA_OUTPUT must be a content Uri into the fake MediaStore.
     */
    @Test
    public void chooseImageFromCameraReadsTheCapturedContentUri() throws Exception {
        Harness h = Harness.started();
        // no sizeType, then "original"
        String[] sizeTypes = {"", ",\"sizeType\":[\"original\"]"};
        long[] sizes = new long[2];
        for (int i = 0; i < 2; i++) {
            h.invoke(h.service(), "chooseImage", "{\"sourceType\":[\"camera\"]" + sizeTypes[i] + "}", 9 + i);
            ActivityController<ChooseImageActivity> chooser = chooser(h);
            ShadowActivity.IntentForResult capture = shadowOf(chooser.get()).getNextStartedActivityForResult();
            assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
            // the camera app writes its picture through EXTRA_OUTPUT, a MediaStore content Uri
            Uri output = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
            assertEquals("content", output.getScheme());
            // The shot's file as the provider resolves it, kept to check afterwards that the
            // capture is removed.
            File shot = media.file(media.row(output));
            // Writes a 640x480 JPEG through the resolver as a camera app would; its long side is
            // under 1280, so the size is expected unchanged.
            try (OutputStream out = RuntimeEnvironment.getApplication().getContentResolver().openOutputStream(output)) {
                out.write(jpegBytes(640, 480));
            }
            // A null data intent with RESULT_OK is what a camera that wrote to EXTRA_OUTPUT
            // returns.
            shadowOf(chooser.get()).receiveResult(capture.intent, Activity.RESULT_OK, null);
            chooser.pause().stop().destroy();
            // Read without polling: the answer is expected by the time the chooser is destroyed.
            JSONObject res = Harness.callback(h.service(), 9 + i);
            assertChosen(h, res, 640, 480);
            assertFalse(shot.exists());
            sizes[i] = res.getJSONArray("tempFiles").getJSONObject(0).getLong("size");
        }
        // "original" is not recompressed at the lower quality
        assertTrue(sizes[0] + " < " + sizes[1], sizes[0] < sizes[1]);
    }

    /**
     * Covers every way chooseImage ends without a picture, each with its own callback id so an
     * earlier answer is never read for a later call.
     */
    @Test
    public void chooseImageExitsAnswerOnceAndFreeTheChooser() throws Exception {
        Harness h = Harness.started();
        ServiceJSDispatcher s = h.service();
        // An unknown source type fails at once, with the message exactly as compared, trailing
        // space included.
        h.invoke(s, "chooseImage", "{\"sourceType\":[\"gallery\"]}", 20);
        assertEquals("chooseImage:fail need sourceType ", Harness.callback(s, 20).optString("errMsg"));
        // Asking for the album with both size types shows a popup window; its cancel button
        // answers cancel.
        h.invoke(s, "chooseImage", "{\"sourceType\":[\"album\"],\"sizeType\":[\"original\",\"compressed\"]}", 21);
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.btn_cancel).performClick();
        assertEquals("chooseImage:cancel", Harness.callback(s, 21).optString("errMsg"));
        // backing out of the album picker, then of the camera app
        String[] sources = {"album", "camera"};
        for (int i = 0; i < 2; i++) {
            h.invoke(s, "chooseImage", "{\"sourceType\":[\"" + sources[i] + "\"]}", 22 + i);
            ActivityController<ChooseImageActivity> chooser = chooser(h);
            Intent started = shadowOf(chooser.get()).getNextStartedActivityForResult().intent;
            // RESULT_CANCELED from either the picker or the camera is answered as cancel.
            shadowOf(chooser.get()).receiveResult(started, Activity.RESULT_CANCELED, null);
            chooser.pause().stop().destroy();
            assertEquals("chooseImage:cancel", Harness.callback(s, 22 + i).optString("errMsg"));
        }
        // the camera, then the storage permission refused
        String[] permissions = {Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        for (int i = 0; i < 2; i++) {
            // Only one permission is refused per round and granted again at its end, so the second
            // round refuses storage alone. The results array marks that one denied and the other
            // as 0, the granted value.
            shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(permissions[i]);
            h.invoke(s, "chooseImage", "{\"sourceType\":[\"camera\"]}", 24 + i);
            ActivityController<ChooseImageActivity> chooser = chooser(h);
            chooser.get().onRequestPermissionsResult(ChooseImageActivity.MY_PERMISSIONS_REQUEST_CAMERA, permissions,
                    new int[]{i == 0 ? PackageManager.PERMISSION_DENIED : 0, i == 1 ? PackageManager.PERMISSION_DENIED : 0});
            assertTrue(chooser.get().isFinishing());
            chooser.pause().stop().destroy();
            assertEquals("chooseImage:cancel", Harness.callback(s, 24 + i).optString("errMsg"));
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions[i]);
        }
        // a picked photo whose file is gone
        File gone = new File(Environment.getExternalStorageDirectory(), "Pictures/gone.jpg");
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DATA, gone.getPath());
        RuntimeEnvironment.getApplication().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        // The row points at a file never written; picking it still answers cancel. String.valueOf
        // keeps a missing errMsg readable as "null" in the failure.
        assertEquals("chooseImage:cancel", String.valueOf(pickFromAlbum(h, "[\"compressed\"]", gone, 27).opt("errMsg")));
        // A chooser destroyed with no result leaves the call unanswered, so callback 26 stays
        // null.
        h.invoke(s, "chooseImage", "{\"sourceType\":[\"album\"]}", 26);
        chooser(h).pause().stop().destroy();
        assertNull(Harness.callback(s, 26));
    }

    /**
     * Serves a 300x200 JPEG from a loopback server on a free port and previews it with a local
     * 120x80 temp file, current being the remote one.
     */
    @Test
    public void previewImageShowsCurrentAndHoldsTheGuardUntilClosed() throws Exception {
        final byte[] remote = jpegBytes(300, 200);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/b.jpg", new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws IOException {
                ex.sendResponseHeaders(200, remote.length);
                ex.getResponseBody().write(remote);
                ex.close();
            }
        });
        server.start();
        try {
            Harness h = Harness.started();
            FileManager files = FileManager.getInstance(h.activity);
            jpeg(new File(files.localPathForUrl("wxfile://temp_a.jpg", APP)), 120, 80);
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/b.jpg";
            String args = "{\"urls\":[\"wxfile://temp_a.jpg\",\"" + url + "\"],\"current\":\"" + url + "\"}";
            h.invoke(h.service(), "previewImage", args, 10);
            Intent intent = shadowOf(h.activity).getNextStartedActivity();
            ActivityController<PreviewImageActivity> preview = Robolectric.buildActivity(PreviewImageActivity.class, intent).setup();
            ViewPager pager = (ViewPager) ((ViewGroup) preview.get().findViewById(android.R.id.content)).getChildAt(0);
            // Since current is the second url, the pager opens on item 1.
            assertEquals(1, pager.getCurrentItem());
            assertEquals(url, intent.getStringArrayListExtra("photos").get(1));
            // Remote and local pictures load asynchronously, so the main looper is idled in 20 ms
            // steps for up to ten seconds.
            long end = System.currentTimeMillis() + 10000;
            while (loaded(pager) < 2 && System.currentTimeMillis() < end) {
                h.idle(20);
            }
            assertEquals(2, loaded(pager));

            // While the preview is open a second call fails with "showed" instead of opening
            // another.
            h.invoke(h.service(), "previewImage", args, 11);
            assertEquals("previewImage:fail showed", Harness.callback(h.service(), 11).getString("errMsg"));

            pager.getChildAt(0).performClick();
            assertTrue(preview.get().isFinishing());
            preview.pause().stop().destroy();
            // The first call is answered only once its preview is closed and destroyed.
            assertEquals("previewImage:ok", Harness.callback(h.service(), 10).getString("errMsg"));
            // With the guard released, a new call starts a new preview and stays unanswered; that
            // preview is destroyed so the guard is not left held.
            h.invoke(h.service(), "previewImage", args, 12);
            assertNull(Harness.callback(h.service(), 12));
            intent = shadowOf(h.activity).getNextStartedActivity();
            assertEquals(PreviewImageActivity.class.getName(), intent.getComponent().getClassName());
            Robolectric.buildActivity(PreviewImageActivity.class, intent).setup().pause().stop().destroy();
        } finally {
            server.stop(0);
        }
    }

    /** Pages showing a 120x80 or 300x200 picture. */
    private static int loaded(ViewPager pager) {
        // Both test pictures are 3:2, which the check uses: 120*2 == 80*3 == 240 and 300*2 ==
        // 200*3 == 600. Every pager child is cast to ImageView, and pages without a drawable or of
        // another shape are not counted.
        int n = 0;
        for (int i = 0; i < pager.getChildCount(); i++) {
            ImageView view = (ImageView) pager.getChildAt(i);
            if (view.getDrawable() != null && view.getDrawable().getIntrinsicWidth() * 2 == view.getDrawable().getIntrinsicHeight() * 3) {
                n++;
            }
        }
        return n;
    }

    @Test
    public void saveImageToPhotosAlbumWritesCameraFolderAndMediaStore() throws Exception {
        Harness h = Harness.started();
        jpeg(new File(FileManager.getInstance(h.activity).localPathForUrl("wxfile://temp_s.jpg", APP)), 160, 90);
        File camera = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera");
        // no camera folder yet: the file cannot be written, so the call fails and adds nothing
        h.invoke(h.service(), "saveImageToPhotosAlbum", "{\"filePath\":\"wxfile://temp_s.jpg\"}", 12);
        assertEquals("saveImageToPhotosAlbum:fail save failed", Harness.callback(h.service(), 12).getString("errMsg"));
        assertTrue(media.rows.isEmpty());
        // With the folder created, the same call now succeeds.
        camera.mkdirs();
        h.invoke(h.service(), "saveImageToPhotosAlbum", "{\"filePath\":\"wxfile://temp_s.jpg\"}", 13);
        assertEquals("saveImageToPhotosAlbum:ok", Harness.callback(h.service(), 13).getString("errMsg"));
        assertJpeg(new File(camera, "temp_s.jpg"), 160, 90);
        // one copy in the gallery: the row is the file written to the camera folder
        assertEquals(1, media.rows.size());
        ContentValues row = media.rows.get(0);
        assertEquals("image/jpeg", row.getAsString(MediaStore.MediaColumns.MIME_TYPE));
        assertEquals(new File(camera, "temp_s.jpg"), media.file(row));
        assertJpeg(media.file(row), 160, 90);
    }

    /**
     * A single-colour bitmap encoded as JPEG at quality 90; the decoded size matches the requested
     * width and height.
     */
    private static byte[] jpegBytes(int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.rgb(200, 60, 30));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    /**
     * Creates missing parent folders, overwrites any existing file, and returns the file so calls
     * can be chained.
     */
    private static File jpeg(File file, int width, int height) throws IOException {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(jpegBytes(width, height));
        }
        return file;
    }

    /**
     * Checks the two bytes every JPEG starts with, then decodes only the bounds to read the size
     * without loading pixels. Sizes are compared as "WxH" strings so a failure shows both.
     */
    private static void assertJpeg(File file, int width, int height) throws IOException {
        byte[] head = new byte[2];
        try (FileInputStream in = new FileInputStream(file)) {
            assertEquals(2, in.read(head));
        }
        assertTrue(file + " is no JPEG", head[0] == (byte) 0xFF && head[1] == (byte) 0xD8);
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getPath(), options);
        assertEquals(width + "x" + height, options.outWidth + "x" + options.outHeight);
    }
}
