package com.privavel.traffic.widget;

import android.content.Context;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.View;
import android.widget.ProgressBar;

import com.privavel.traffic.R;
import com.privavel.traffic.Util;

/**
 * The bar on top of every page: title, back button and a small loading indicator beside the title.
 */
public class NavigationBar extends Toolbar {

    private ProgressBar mLoading;

    public NavigationBar(Context context) {
        super(context);
        setNavigationIcon(R.drawable.nav_back);
        mLoading = new ProgressBar(context);
        int size = Util.dip2px(context, 20);
        Toolbar.LayoutParams lp = new Toolbar.LayoutParams(size, size, Gravity.CENTER_VERTICAL | Gravity.START);
        mLoading.setVisibility(View.GONE);
        addView(mLoading, lp);
    }

    /**
     * The bar's own height, without the status bar: the theme's action bar size, which the
     * toolbar style gives as its minimum height.
     */
    public int getMaximumHeight() {
        return getMinimumHeight();
    }

    /**
     * true hides the back button, false shows it.
     */
    public void disableNavigationBack(boolean disable) {
        if (disable) {
            setNavigationIcon(null);
        } else if (getNavigationIcon() == null) {
            setNavigationIcon(R.drawable.nav_back);
        }
    }

    public void showLoading() {
        mLoading.setVisibility(View.VISIBLE);
    }

    public void hideLoading() {
        mLoading.setVisibility(View.GONE);
    }
}
