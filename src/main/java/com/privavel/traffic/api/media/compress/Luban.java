/*
 * Turns a source image into an upright JPEG at dest on a background thread and reports the result
 * to a listener on the main thread. Callers chain with, load and setCompressListener, then call
 * launch. launch calls onStart at once and runs compress on a new thread. deliver then posts
 * onSuccess with dest and the caller's index, or onError with whatever was thrown. compress reads
 * the bounds first, picks a power-of-two sample size unless the original size was asked for,
 * decodes the image, turns it by its EXIF data and writes it at quality 60 or 100.
 */
package com.privavel.traffic.api.media.compress;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.os.Handler;
import android.os.Looper;

import com.privavel.traffic.Util;
import com.privavel.traffic.api.media.ImageChooseDealUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.json.JSONArray;

/**
 * Writes one image to dest as an upright JPEG, off the main thread. "compressed" downscales it
 * (long side at most MAX_SIDE) and recompresses it; "original" keeps its full size. sizeType holds
 * one entry as the callers choose it; should it hold both, "compressed" wins, as it does where no
 * choice is made. The listener is called on the main thread.
 */
public class Luban {
    private static final String TAG = "Luban";
    private static final int MAX_SIDE = 1280;
    private static final int QUALITY_COMPRESSED = 60;
    private static final int QUALITY_ORIGINAL = 100;

    private final File dest;
    private final boolean original;
    private final int index;
    private File source;
    private OnCompressListener listener;
    private final Handler handler = new Handler(Looper.getMainLooper());

    private Luban(File dest, JSONArray sizeType, int index) {
        this.dest = dest;
        this.index = index;
        boolean hasOriginal = false;
        boolean hasCompressed = false;
        for (int i = 0; sizeType != null && i < sizeType.length(); i++) {
            hasOriginal |= "original".equals(sizeType.optString(i));
            hasCompressed |= "compressed".equals(sizeType.optString(i));
        }
        // Examples: ["original"] gives original true, while ["original","compressed"],
        // ["compressed"], an empty array and null all give false.
        this.original = hasOriginal && !hasCompressed;
    }

    public static Luban with(Context context, File dest, JSONArray sizeType, int index) {
        return new Luban(dest, sizeType, index);
    }

    public Luban load(File file) {
        this.source = file;
        return this;
    }

    public Luban setCompressListener(OnCompressListener listener) {
        this.listener = listener;
        return this;
    }

    /**
     * onStart runs on the calling thread before the worker starts. load must come first: with no
     * source, compress throws on the null file and onError is delivered.
     */
    public void launch() {
        if (listener != null) {
            listener.onStart();
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    compress();
                    deliver(null);
                } catch (Throwable e) {
                    Util.logE(TAG, "compress %s failed: %s", source, e);
                    deliver(e);
                }
            }
        }, TAG).start();
    }

    private void compress() throws IOException {
        String path = source.getAbsolutePath();
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first decode only fills outWidth and outHeight, so the sample size is chosen without
        // loading any pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        options.inJustDecodeBounds = false;
        options.inSampleSize = 1;
        if (!original) {
            int longSide = Math.max(options.outWidth, options.outHeight);
            // The sample size doubles until the long side fits. A 4000x3000 picture tries 1 (4000)
            // and 2 (2000), then stops at 4 and decodes to about 1000x750.
            while (longSide / options.inSampleSize > MAX_SIDE) {
                options.inSampleSize *= 2;
            }
        }
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        if (bitmap == null) {
            throw new IOException("not an image: " + path);
        }
        ExifInterface exif = null;
        // A file whose EXIF cannot be read is still written; exif is then passed on as null.
        try {
            exif = new ExifInterface(path);
        } catch (IOException e) {
            // 无 EXIF 时不旋转
        }
        bitmap = ImageChooseDealUtils.rotatingImage(bitmap, exif);
        OutputStream out = new FileOutputStream(dest);
        // The finally block closes the stream and recycles the bitmap even when compress throws,
        // so the error path leaves neither behind.
        try {
            bitmap.compress(Bitmap.CompressFormat.JPEG, original ? QUALITY_ORIGINAL : QUALITY_COMPRESSED, out);
        } finally {
            out.close();
            bitmap.recycle();
        }
        Util.logD(TAG, "%s -> %s (%d bytes, original %b)", path, dest, dest.length(), original);
    }

    private void deliver(final Throwable error) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // The listener is read only when the post runs on the main thread, so one set or
                // cleared after launch decides who hears the result.
                if (listener == null) {
                    return;
                }
                if (error == null) {
                    listener.onSuccess(dest, index);
                } else {
                    listener.onError(error);
                }
            }
        });
    }
}
