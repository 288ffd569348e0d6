/*
 * Builds a full-screen action sheet from a list of titles. The constructor inflates one button per
 * title, tags each with its index, and routes taps through onClick to the OnItemClickListener
 * together with the state of an optional checkbox. A cancel is reported through onCancelClick from
 * the cancel button, from a touch released above the pop_layout area, or from the back key. The
 * checkbox state is kept in checkFlag, so an item tap reports whatever the box showed at that
 * moment.
 */
package com.privavel.traffic.common;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.privavel.traffic.R;
import com.privavel.traffic.Util;

import java.util.ArrayList;

/**
 * 自定义popwindow
 */
public class ActionSheetPopWin extends PopupWindow implements View.OnClickListener {

    private Context mContext;
    private View view;
    private Button btn_cancel;
    private OnItemClickListener itemClickListener;
    /**
     * Starts false and changes only through the checkbox listener; onClick reads it when an item
     * is tapped.
     */
    private boolean checkFlag = false;

    public interface OnItemClickListener {
        void onItemClick(int position, boolean isOriginPic);

        void onCancelClick();
    }

    /**
     * 构造函数
     *
     * @param items       选项名称集合
     * @param textColor   字体颜色，非空且以#开头时生效
     * @param context     上下文
     * @param isShowExtra 是否显示附加选项
     * @param listener    点击监听
     */
    public ActionSheetPopWin(ArrayList<String> items, String textColor, Context context, boolean isShowExtra, final OnItemClickListener listener) {
        itemClickListener = listener;
        LayoutInflater inflater = LayoutInflater.from(context);
        view = inflater.inflate(R.layout.layout_action_sheet, null);
        LinearLayout itemsLayout = (LinearLayout) view.findViewById(R.id.item_list_layout);
        btn_cancel = (Button) view.findViewById(R.id.btn_cancel);
        LinearLayout extra_layout = (LinearLayout) view.findViewById(R.id.extra_layout);
        // The checkbox listener is attached whether or not the extra row is shown.
        CheckBox cb = (CheckBox) extra_layout.findViewById(R.id.origincb);
        if (isShowExtra) {
            extra_layout.setVisibility(View.VISIBLE);
        } else {
            extra_layout.setVisibility(View.GONE);
        }
        cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                checkFlag = isChecked;
            }
        });


        for (int i = 0; i < items.size(); i++) {
            String title = items.get(i);
            LinearLayout item = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.item_action_sheet, null);
            Button action_item_btn = (Button) item.findViewById(R.id.action_item_btn);
            action_item_btn.setText(title);
            // The index is stored under the button's id as the tag key so onClick can recover the
            // position. For items [A, B, C], tapping B reports position 1.
            action_item_btn.setTag(R.id.action_item_btn, i);
            // The color applies only to a non-empty string starting with '#'; otherwise the
            // layout's own text color stays.
            if (!TextUtils.isEmpty(textColor) && textColor.startsWith("#")) {
                action_item_btn.setTextColor(Util.parseColor(textColor));
            }
            // Every item button shares this popup as its click listener, so onClick tells the
            // buttons apart by their tag.
            action_item_btn.setOnClickListener(this);
            itemsLayout.addView(item);
        }
        btn_cancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dismiss();
                listener.onCancelClick();
            }
        });
        if (!TextUtils.isEmpty(textColor) && textColor.startsWith("#")) {
            btn_cancel.setTextColor(Util.parseColor(textColor));
        }
        this.setOutsideTouchable(false);
        this.view.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                // The top of pop_layout inside the full-screen content marks where the sheet
                // begins, so a release with y above it counts as a tap on the dimmed area. This
                // root view returns true for each event it receives.
                int height = view.findViewById(R.id.pop_layout).getTop();
                int y = (int) event.getY();
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (y < height) {
                        dismiss();
                        listener.onCancelClick();
                    }
                }
                return true;
            }
        });
        this.view.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                //监听返回键
                if (KeyEvent.KEYCODE_BACK == keyCode) {
                    // Reports a cancel to the listener and consumes the back key.
                    listener.onCancelClick();
                    return true;
                }
                return false;
            }
        });
        this.setContentView(view);
        // Fills the screen so that the translucent background covers the page and touches above
        // the sheet reach the touch listener.
        this.setHeight(ViewGroup.LayoutParams.FILL_PARENT);
        this.setWidth(ViewGroup.LayoutParams.FILL_PARENT);
        this.setFocusable(true);
        // A semi-transparent black ARGB color that dims the page behind the sheet.
        ColorDrawable dw = new ColorDrawable(0xb0000000);
        this.setBackgroundDrawable(dw);
        this.setAnimationStyle(R.style.take_photo_anim);
    }

    /**
     * Convenience form with the checkbox row hidden.
     */
    public ActionSheetPopWin(ArrayList<String> items, String textColor, Context context, final OnItemClickListener listener) {
        this(items, textColor, context, false, listener);
    }

    @Override
    public void onClick(View view) {
        // Only views with the item button id are handled. A missing or non-Integer tag still
        // dismisses the popup, just without a report.
        if (R.id.action_item_btn == view.getId()) {
            Object tag = view.getTag(R.id.action_item_btn);
            if (tag != null && tag instanceof Integer) {
                Integer position = (Integer) tag;
                if (itemClickListener != null) {
                    itemClickListener.onItemClick(position, checkFlag);
                }
            }
            dismiss();

        }

    }
}
