/*
 * Shows the map_view layout as a full-screen, dimmed popup. A touch released above the mapview
 * element closes it.
 */
package com.privavel.traffic.common;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.privavel.traffic.R;

/**
 * 自定义地图pop
 */
public class MapPopWin extends PopupWindow {

    private View view;

    public MapPopWin(Context context, boolean flag) {

        LayoutInflater inflater = LayoutInflater.from(context);
        view = inflater.inflate(R.layout.map_view, null);
        this.setContentView(view);
        this.setOutsideTouchable(false);
        // Suppose mapview's top sits at 300 px within the content: a release at y=120 dismisses
        // the popup, while one at y=450 does not. The root returns true for each event it
        // receives.
        this.view.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                int height = view.findViewById(R.id.mapview).getTop();
                int y = (int) event.getY();
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (y < height) {
                        dismiss();
                    }
                }
                return true;
            }
        });
        // Full-screen size makes the space around the map part of this view, so the touch listener
        // sees taps there.
        this.setHeight(ViewGroup.LayoutParams.FILL_PARENT);
        this.setWidth(ViewGroup.LayoutParams.FILL_PARENT);
        this.setFocusable(true);
        ColorDrawable dw = new ColorDrawable(0xb0000000);
        this.setBackgroundDrawable(dw);
        this.setAnimationStyle(R.style.take_photo_anim);

    }

}
