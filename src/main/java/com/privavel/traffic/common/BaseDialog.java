/*
 * Abstract base that wraps a separate inner Dialog built with the given theme instead of showing
 * itself. Subclasses fill that inner dialog through initView and initViews, and showDialog and
 * dismissDialog act on it. The themed constructor makes the inner dialog non-cancelable,
 * full-screen, centered and heavily dimmed.
 */
package com.privavel.traffic.common;

import android.app.Dialog;
import android.content.Context;
import android.support.annotation.NonNull;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;

public abstract class BaseDialog extends Dialog {

    /**
     * The inner dialog is what actually shows; only the themed constructor creates it, hence the
     * null checks below.
     */
    protected Dialog mDialog;
    protected Context mContext;

    public BaseDialog(@NonNull Context context) {
        super(context);
    }

    public BaseDialog(@NonNull Context context, int themeResId) {
        super(context);
        this.mContext = context;
        mDialog = new Dialog(mContext, themeResId);
        // Dims the content behind the window to 0.8.
        mDialog.getWindow().setDimAmount(.8f);

        // The back key and outside touches do not close it, so only code that calls dismiss does.
        mDialog.setCancelable(false);
        mDialog.setCanceledOnTouchOutside(false);
        // Runs after the inner dialog exists and before subclasses set its content.
        setDialogProp();
    }

    /**
     * 设置dialog属性
     */
    private void setDialogProp() {
        Window window = mDialog.getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        window.setGravity(Gravity.CENTER);
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.MATCH_PARENT;
        window.setAttributes(params);
    }

    //加载dialog的布局
    protected abstract void initView();

    //获取并初始化布局上的各种view
    protected abstract void initViews();

    /**
     * Does nothing when the dialog is not showing, so repeated calls are harmless.
     */
    public void dismissDialog() {
        if (mDialog != null && mDialog.isShowing()) {
            mDialog.dismiss();
        }
    }

    public void showDialog() {
        if (mDialog != null && !mDialog.isShowing()) {
            mDialog.show();
        }
    }
}
