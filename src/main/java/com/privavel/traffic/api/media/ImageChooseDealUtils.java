/*
 * Compresses a batch of picked photo files and reports them back in their input order, and offers
 * helpers to rotate a bitmap by EXIF orientation and to reserve a temp JPEG destination.
 * startDealPhotos gives each existing file its own destination from getDesFileInfo and hands it to
 * Luban. Each compression callback, and each missing file, bumps the shared finishedCount, and
 * whichever bump reaches photos.size() - 1 calls the listener. Because that counter never resets,
 * one instance serves one batch, and JSApiChooseImage creates a fresh one for every selection.
 */
package com.privavel.traffic.api.media;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.ExifInterface;

import com.privavel.traffic.JSCallback;
import com.privavel.traffic.ServiceJSDispatcher;
import com.privavel.traffic.api.file.FileManager;
import com.privavel.traffic.api.file.FileUtils;
import com.privavel.traffic.api.media.compress.Luban;
import com.privavel.traffic.api.media.compress.OnCompressListener;
import com.privavel.traffic.common.DateUtil;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;

/**
 * 图片选择完成下一步处理类
 */
public class ImageChooseDealUtils {

    public class FileItem implements Serializable {
        public String path;
        public long size;
        public int tag;

    }

    /**
     * Supplies the context and the appId that scopes the temp directory.
     */
    private ServiceJSDispatcher dispatcher;
    /**
     * Used here only to answer "cancel" for an empty or null photo list; batch results go through
     * the listener instead.
     */
    private JSCallback callback;
    /**
     * Counts finished compressions, both successes and errors, and skipped missing files; the one
     * that moves it to photos.size() - 1 is the one that reports the batch.
     */
    private AtomicInteger finishedCount = new AtomicInteger(0);

    private ImageChooseDealUtils() {

    }

    public ImageChooseDealUtils(ServiceJSDispatcher dispatcher, JSCallback callback) {
        this.dispatcher = dispatcher;
        this.callback = callback;
    }

    /**
     * Example with three photos: the bumps yield 0, 1 and 2, and the callback that gets 2 reports.
     * If that callback is a success, the listener gets only the items that succeeded so far. If it
     * is an error or a missing file, onFail is called even when the other photos succeeded.
     */
    public void startDealPhotos(ArrayList<String> photos, JSONArray sizeType, final OnImageDealFinishListener listener) {

        // An empty list answers the JS callback directly, and the listener is never called.
        if (photos == null || photos.size() <= 0) {
            callback.complete("cancel", null);
            return;
        }

        // Shared by all compression callbacks of this batch, and sorted and handed out only once
        // the counter reaches the last slot.
        final ArrayList<FileItem> fileItems = new ArrayList<>();

        for (int i = 0; i < photos.size(); i++) {
            final String photoPath = photos.get(i);

            final File file = new File(photoPath);
            // A missing file counts as an error does; if all are missing, the last one reports.
            if (!file.exists()) {
                if (finishedCount.getAndIncrement() == photos.size() - 1 && listener != null) {
                    listener.onFail();
                }
                continue;
            }

            // Reserved per photo before compressing, so each output gets its own file.
            Map desFileInfo = getDesFileInfo(dispatcher.context, dispatcher.service.resource.appId);
            final String fileName = (String) desFileInfo.get("fileName");
            File desFile = (File) desFileInfo.get("desFile");

            // The index is handed to Luban and returned as tagIndex, because completions may
            // arrive in any order.
            Luban.with(dispatcher.context, desFile, sizeType, i).load(file).setCompressListener(new OnCompressListener() {
                @Override
                public void onStart() {

                }

                @Override
                public void onSuccess(File destFile, int tagIndex) {
                    FileItem fileItem = new FileItem();
                    // The JS side receives the virtual name, not the on-disk path of destFile.
                    fileItem.path = fileName;
                    fileItem.size = destFile.length();
                    fileItem.tag = tagIndex;

                    fileItems.add(fileItem);
                    if (finishedCount.getAndIncrement() == photos.size() - 1) {
                        if (listener != null) {
                            // Sorting by tag puts items back in input order; for example, tags 2
                            // and 0 arriving in that order become 0, 2.
                            Collections.sort(fileItems, new Comparator<FileItem>() {
                                @Override
                                public int compare(FileItem o1, FileItem o2) {
                                    return o1.tag < o2.tag ? -1 : 1;
                                }
                            });
                            listener.onSuccess(fileItems);
                        }
                    }
                }

                @Override
                public void onError(Throwable e) {
                    if (finishedCount.getAndIncrement() == photos.size() - 1) {
                        if (listener != null) {
                            listener.onFail();
                        }
                    }
                }
            }).launch();
        }
    }

    /**
     * Returns the input unchanged when ei is null. Otherwise it rotates by 90, 180 or 270 degrees
     * for the matching EXIF orientation and by 0 for every other value, including flips, and
     * produces the result through createBitmap.
     */
    public static Bitmap rotatingImage(Bitmap bitmap, ExifInterface ei) {

        if (ei == null) {
            return bitmap;
        }
        // 按 EXIF 方向旋转
        Matrix matrix = new Matrix();
        int rotate = 0;
        int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_180:
                rotate = 180;
                break;
            case ExifInterface.ORIENTATION_ROTATE_90:
                rotate = 90;
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                rotate = 270;
                break;
        }
        matrix.postRotate(rotate);
        bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        return bitmap;
    }


    public static Map getDesFileInfo(Context context, String appId) {

        // The md5 input is the current time to the second plus a random 0–999, so two calls in the
        // same second differ only by that random part.
        String desFileName = String.format("%s%s%s", "temp_", FileUtils.md5(DateUtil.dateToStr(new Date(), "yyyy-MM-dd HH:mm:ss") + (int) (Math.random() * 1000)), ".jpg");

        String desDir = String.format("%s%s%s", FileManager.getInstance(context).getTemporaryDirectory(), File.separator, appId);

        File dir = new File(desDir);
        // Creates <temporary dir>/<appId> on first use; the file itself is not created here.
        if (!dir.exists()) {
            dir.mkdirs();
        }

        File desFile = new File(dir, desFileName);

        Map itemMap = new HashMap();
        itemMap.put("desFile", desFile);
        itemMap.put("fileName", "wxfile://" + desFileName);

        return itemMap;
    }

    /**
     * Receives the outcome of startDealPhotos at most once per batch, from whichever callback
     * takes the last counter slot.
     */
    public interface OnImageDealFinishListener {

        void onSuccess(ArrayList<FileItem> fileItems);

        void onFail();
    }
}
