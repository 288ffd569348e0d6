/*
 * Modal confirm/cancel dialog built on BaseDialog's inner dialog. The constructor stores an
 * optional ModalProperty and listener; initView then sets layout_modal, and initViews fills in the
 * title, the content and two buttons, with defaults for missing values. Either button first calls
 * the overridden dismiss, which removes the KEY_SHOW_MODAL entry from ActivityManager and closes
 * the inner dialog. It then reports cancel or confirm to the listener if one is set.
 */
package com.privavel.traffic.common;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.privavel.traffic.R;
import com.privavel.traffic.Util;
import com.privavel.traffic.activity.ActivityManager;

/**
 * 模态对话框Dialog
 */
public class ShowModalDialog extends BaseDialog {

    private Button modal_cancel_btn;
    private Button modal_confirm_btn;
    private TextView modal_title_tv;
    private TextView modal_content_tv;
    private View modal_opt_view_line;

    private OnModalShowListener listener;

    private ModalProperty property;

    public interface OnModalShowListener {
        void cancel();

        void confirm();
    }

    /**
     * Key removed from ActivityManager each time dismiss runs.
     */
    public final static String KEY_SHOW_MODAL = "key_show_modal";

    public ShowModalDialog(Context context, ModalProperty property, OnModalShowListener listener) {
        super(context, R.style.ModalDialog);
        this.listener = listener;
        this.property = property;

        // The super call has already created mDialog. initView must come before initViews because
        // findViewById searches the content set there.
        initView();
        initViews();
    }

    @Override
    protected void initView() {
        mDialog.setContentView(R.layout.layout_modal);
    }

    @Override
    protected void initViews() {
        modal_cancel_btn = (Button) mDialog.findViewById(R.id.modal_cancel_btn);
        modal_confirm_btn = (Button) mDialog.findViewById(R.id.modal_confirm_btn);
        modal_title_tv = (TextView) mDialog.findViewById(R.id.modal_title_tv);
        modal_content_tv = (TextView) mDialog.findViewById(R.id.modal_content_tv);
        modal_opt_view_line = mDialog.findViewById(R.id.modal_opt_view_line);

        String title = null;
        String content = null;
        String cancelColor = null;
        String cancelText = null;
        String confirmColor = null;
        String confirmText = null;
        // With a null property, the cancel button shows, the title row is hidden and the content
        // text stays empty.
        boolean showCancel = true;
        if (property != null) {
            title = property.title;
            content = property.content;
            showCancel = property.showCancel;
            cancelText = property.cancelText;
            cancelColor = property.cancelColor;
            confirmText = property.confirmText;
            confirmColor = property.confirmColor;
        }

        // The divider is hidden together with the cancel button, so a lone confirm button has no
        // separator.
        modal_cancel_btn.setVisibility(showCancel ? View.VISIBLE : View.GONE);
        modal_opt_view_line.setVisibility(showCancel ? View.VISIBLE : View.GONE);
        // The title row is hidden when the title is null or empty.
        modal_title_tv.setVisibility(TextUtils.isEmpty(title) ? View.GONE : View.VISIBLE);
        modal_title_tv.setText(title);
        modal_content_tv.setText(content);

        // Empty or null labels fall back to the built-in Chinese cancel and confirm texts.
        cancelText = TextUtils.isEmpty(cancelText) ? "取消" : cancelText;
        confirmText = TextUtils.isEmpty(confirmText) ? "确定" : confirmText;

        // A color counts only when it is non-empty and starts with '#'. For example, "red" or ""
        // falls back to #000000 for cancel and #3CC51F for confirm.
        cancelColor = TextUtils.isEmpty(cancelColor) || !cancelColor.startsWith("#") ? "#000000" : cancelColor;
        confirmColor = TextUtils.isEmpty(confirmColor) || !confirmColor.startsWith("#") ? "#3CC51F" : confirmColor;

        modal_confirm_btn.setText(confirmText);
        modal_confirm_btn.setTextColor(Util.parseColor(confirmColor));

        modal_cancel_btn.setText(cancelText);
        modal_cancel_btn.setTextColor(Util.parseColor(cancelColor));

        //取消
        modal_cancel_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismisses before the callback, so the listener runs with the dialog closed and
                // the key already removed.
                dismiss();
                if (listener == null) {
                    return;
                }
                listener.cancel();
            }
        });
        //确定
        modal_confirm_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                if (listener == null) {
                    return;
                }
                listener.confirm();
            }
        });
    }

    /**
     * Shows without BaseDialog's isShowing check.
     */
    public void showDialog() {
        mDialog.show();
    }

    /**
     * Overrides Dialog.dismiss to act on the inner dialog. The ActivityManager entry is removed
     * even when nothing is showing.
     */
    public void dismiss() {
        ActivityManager.getInstance().remove(KEY_SHOW_MODAL);
        if (mDialog != null && mDialog.isShowing()) {
            mDialog.dismiss();
        }
    }

    /**
     * Every field is optional, and showCancel defaults to true.
     */
    public static class ModalProperty {
        public String title;
        public String content;
        public boolean showCancel = true;
        public String cancelText;
        public String cancelColor;
        public String confirmText;
        public String confirmColor;
    }
}
