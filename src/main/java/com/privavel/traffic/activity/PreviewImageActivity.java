/*
 * Full-screen viewer for a list of image paths or URLs passed in the launching Intent. A ViewPager
 * adapter makes one ImageView per page. Local files are decoded directly, while remote images come
 * from an asynchronous HTTP call whose bitmap is set on the UI thread. The caller's callback and
 * task id are kept in static fields between launchIntent and onDestroy, and onDestroy answers that
 * callback once.
 */
package com.privavel.traffic.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;

import com.privavel.traffic.Util;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Shows the "photos" (local paths, or http(s) URLs fetched off the main thread) in a ViewPager,
 * starting at "curItem". A tap or back closes it; closing releases "previewImageActivityKey" in
 * ActivityManager and reports to the callback given to launchIntent.
 */
public class PreviewImageActivity extends Activity {
    private static final String TAG = "PreviewImageActivity";
    public static final String KEY_PREVIEW_IMAGE = "previewImageActivityKey";

    /**
     * Static, so only one pending callback is held: a second launchIntent before the first preview
     * closes replaces it.
     */
    private static OnPreviewImageCallback mCallback;
    private static String mTaskId;

    private final OkHttpClient client = new OkHttpClient();
    private ArrayList<String> photos;
    private ViewPager viewPager;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // A missing extra gives an empty pager rather than a crash.
        photos = getIntent().getStringArrayListExtra("photos");
        if (photos == null) {
            photos = new ArrayList<>();
        }
        viewPager = new ViewPager(this);
        viewPager.setBackgroundColor(Color.BLACK);
        viewPager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return photos.size();
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                // Each page's key object is its ImageView itself, as instantiateItem returns it.
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                ImageView imageView = new ImageView(PreviewImageActivity.this);
                imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        finish();
                    }
                });
                // Loading starts when the pager builds a page, which includes neighbouring pages
                // built ahead of being shown.
                load(photos.get(position), imageView);
                container.addView(imageView);
                return imageView;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }
        });
        // Jumps without animation before the view is shown; ViewPager clamps an index past the end
        // to the last page.
        viewPager.setCurrentItem(getIntent().getIntExtra("curItem", 0), false);
        setContentView(viewPager);
    }

    private void load(String photo, final ImageView imageView) {
        if (photo == null) {
            return;
        }
        // Anything starting with "http" (so https as well) goes to the network. Everything else is
        // read as a file path, and a file that cannot be decoded leaves the page blank.
        if (!photo.startsWith("http")) {
            imageView.setImageBitmap(BitmapFactory.decodeFile(photo));
            return;
        }
        // The callback runs on an OkHttp worker thread, so the bitmap is decoded there and only
        // handed to the ImageView on the UI thread.
        client.newCall(new Request.Builder().url(photo).build()).enqueue(new Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                // A failed load is only logged and leaves the page blank.
                Util.logE(TAG, "load %s failed: %s", request.urlString(), e.getMessage());
            }

            @Override
            public void onResponse(Response response) throws IOException {
                final Bitmap bitmap = BitmapFactory.decodeStream(response.body().byteStream());
                // Closing the body releases the connection once the stream has been decoded.
                response.body().close();
                Util.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        imageView.setImageBitmap(bitmap);
                    }
                });
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Runs however the activity closes, whether by a tap, back or the system, so the key is
        // always released.
        ActivityManager.getInstance().remove(KEY_PREVIEW_IMAGE);
        if (mCallback != null) {
            // Reports RESULT_OK with no data for every close. Clearing mCallback limits it to one
            // report.
            mCallback.onPreviewImage(mTaskId, RESULT_OK, null);
            mCallback = null;
        }
    }

    public static void launchIntent(Context context, Intent intent, OnPreviewImageCallback callback) {
        mCallback = callback;
        // taskId is taken from the Intent now so onDestroy can pass it back to the caller.
        mTaskId = intent.getStringExtra("taskId");
        context.startActivity(intent);
    }

    public interface OnPreviewImageCallback {
        void onPreviewImage(String taskId, int resultCode, Intent data);
    }
}
