/*
 * Singleton that shows a toast-like overlay for a dispatcher request. show inflates layout_toast,
 * fills it from the JSON fields title, image, icon and mask, adds it through the service's
 * appManager on the UI thread, and schedules automatic removal. The shared runnable does not
 * remove the view itself: it calls the listener's onRemove, and remove() is what takes the view
 * down. update re-applies JSON to the current views, and each show replaces the views and listener
 * the singleton holds.
 */
package com.privavel.traffic.common;

import android.graphics.Bitmap;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.privavel.traffic.R;
import com.privavel.traffic.ServiceJSDispatcher;
import com.privavel.traffic.Util;
import com.privavel.traffic.api.file.FileManager;

import org.json.JSONObject;

/**
 * 显示弹出框
 */
public class ShowToastView {

    public static final String KEY_SHOW_TOAST = "key_show_toast";

    /**
     * Only one overlay is tracked; a second show overwrites this reference, so remove then targets
     * the newer view.
     */
    private View loadingView;
    private LinearLayout toast_main_layout;
    private ImageView toast_img;
    private TextView toast_text;
    private ProgressBar loading;

    /**
     * Created without a Looper argument, so it binds to the looper of the thread that first calls
     * getInstance, and the delayed callback runs there.
     */
    private Handler handler = new Handler();

    private static ShowToastView instance;

    private OnShowToastListener listener;

    public static synchronized ShowToastView getInstance() {
        if (instance == null) {
            instance = new ShowToastView();
        }
        return instance;
    }

    private ShowToastView() {

    }

    public interface OnShowToastListener {
        void onRemove();
    }

    public void show(final ServiceJSDispatcher dispatcher, final JSONObject data, OnShowToastListener listener) {
        this.listener = listener;
        LayoutInflater inflater = LayoutInflater.from(dispatcher.context);
        loadingView = inflater.inflate(R.layout.layout_toast, null);
        toast_main_layout = (LinearLayout) loadingView.findViewById(R.id.toast_main_layout);
        toast_img = (ImageView) loadingView.findViewById(R.id.toast_img);
        loading = (ProgressBar) loadingView.findViewById(R.id.loading);
        toast_text = (TextView) loadingView.findViewById(R.id.toast_text);

        // Fills the views on the calling thread before they are attached.
        changeUi(data, dispatcher);

        Util.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dispatcher.service.appManager.addView(loadingView);
                changeDuration(data);
            }
        });
    }

    private void changeUi(final JSONObject data, final ServiceJSDispatcher dispatcher) {
        String title = data.optString("title");
        String image = data.optString("image");
        String icon = data.optString("icon");
        boolean mask = data.optBoolean("mask");

        Bitmap imgBitmap = null;
        // Only a non-empty image path loads a bitmap. The icon "success" on its own passes the
        // outer test but loads nothing, so it ends on toast_y like any other case.
        if (!TextUtils.isEmpty(image) || (!TextUtils.isEmpty(icon) && icon.equalsIgnoreCase("success"))) {
            if (!TextUtils.isEmpty(image)) {
                imgBitmap = FileManager.getInstance(dispatcher.context).dataForPath(image, dispatcher.service.resource.appId);
            }
        }

        // The icon "loading", in any case, swaps the image for the spinner. changeDuration also
        // skips the auto-removal timer for it.
        if ("loading".equalsIgnoreCase(icon)) {
            toast_img.setVisibility(View.GONE);
            loading.setVisibility(View.VISIBLE);
        } else {
            toast_img.setVisibility(View.VISIBLE);
            loading.setVisibility(View.GONE);
        }

        if (imgBitmap != null) {
            toast_img.setImageBitmap(imgBitmap);
        } else {
            toast_img.setImageResource(R.drawable.toast_y);
        }

        toast_text.setText(title);

        // The background is transparent either way; mask changes only whether the layout is
        // clickable, so that a mask takes the touches meant for the page below.
        if (mask) {
            toast_main_layout.setBackgroundColor(Util.parseColor("#00000000"));
            toast_main_layout.setClickable(true);
        } else {
            toast_main_layout.setClickable(false);
            toast_main_layout.setBackgroundColor(Util.parseColor("#00000000"));
        }
    }

    private void changeDuration(JSONObject data) {
        long duration = data.optLong("duration");
        // optLong yields 0 when the field is missing or not a number, so zero or a negative value
        // becomes 500 ms, while a duration of 2000 stays 2000.
        duration = duration > 0 ? duration : 500L;
        final String icon = data.optString("icon");
        // Cancelling the pending timer first makes an update or a new show restart the countdown
        // instead of stacking it. A loading toast stays until remove is called.
        handler.removeCallbacks(runnable);
        if (!"loading".equalsIgnoreCase(icon)) {
            handler.postDelayed(runnable, duration);
        }
    }

    private Runnable runnable = new Runnable() {
        @Override
        public void run() {
            if (listener != null) {
                listener.onRemove();
            }
        }
    };

    /**
     * Reuses the views from the last show, so it needs a prior show call.
     */
    public void update(final JSONObject data, final ServiceJSDispatcher dispatcher) {
        Util.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                changeUi(data, dispatcher);
                changeDuration(data);
            }
        });
    }

    public void remove(final ServiceJSDispatcher dispatcher) {
        // Cancels the timer before posting the removal, so onRemove does not fire for a toast that
        // is already being taken down.
        handler.removeCallbacks(runnable);
        Util.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dispatcher.service.appManager.removeView(loadingView);
            }
        });
    }

}
