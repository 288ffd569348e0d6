package com.privavel.traffic.api.media.image;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.privavel.traffic.JSCallback;
import com.privavel.traffic.ServiceJSDispatcher;
import com.privavel.traffic.api.JSApi;
import com.privavel.traffic.api.file.FileManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.json.JSONObject;

/**
 * saveImageToPhotosAlbum(OBJECT)
 *
 * Saves a local image file to the system album.
 */
public class JSApiSaveImageToPhotosAlbum extends JSApi {

    public static final String NAME = "saveImageToPhotosAlbum";

    @Override
    public void handle(ServiceJSDispatcher jsDispatcher, JSONObject data, JSCallback callback) {
        String filePath = data.optString("filePath");
        if (TextUtils.isEmpty(filePath)) {
            callback.fail("has not filePath");
            return;
        }
        // The filePath from JS is resolved against the calling app's id, so the same filePath can
        // map to different local files in different apps.
        String localPath = FileManager.getInstance(jsDispatcher.context)
                .localPathForUrl(filePath, jsDispatcher.service.resource.appId);
        Bitmap bitmap = BitmapFactory.decodeFile(localPath);
        // decodeFile returns null when the file is missing or is not a decodable image; fail
        // before anything is written to the gallery.
        if (bitmap == null){
            callback.fail("has not picture");
            return;
        }
        // The gallery copy keeps the source file's name, so two saves with the same name target
        // the same gallery file.
        // A gallery file that cannot be written fails the call.
        if (!saveBmp2Gallery(bitmap, new File(localPath).getName(), jsDispatcher.context)) {
            callback.fail("save failed");
            return;
        }
        callback.success();
    }

    /**
     * save bmp to gallery; false when the file could not be written, and then nothing is added
     */
    public static boolean saveBmp2Gallery(Bitmap bmp, String fileName, Context context) {

        // Target directory is DCIM/Camera under external storage.
        String galleryPath= Environment.getExternalStorageDirectory()
                + File.separator + Environment.DIRECTORY_DCIM
                +File.separator+"Camera"+File.separator;

        // Insert the picture in the gallery
        FileOutputStream fos = null;
        String filePath=null;
        File file=null;
        try {
            file = new File(galleryPath, fileName);
            filePath=file.toString();
            fos = new FileOutputStream(filePath);
            // Always re-encoded as JPEG at quality 90, whatever the source format.
            bmp.compress(Bitmap.CompressFormat.JPEG, 90, fos);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            // fos stays null when opening the stream throws.
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        // Registers the file written above in MediaStore, not a second copy of the bitmap.
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DATA, filePath);
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

        // The media scanner finally scans the picture.
        Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        // Asks the media scanner to index the file written above.
        Uri uri = Uri.fromFile(file);
        intent.setData(uri);
        context.sendBroadcast(intent);
        return true;
    }

}
