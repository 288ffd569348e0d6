/*
 * Callback receiving current and previous scroll offsets of a page's web view.
 */
package com.privavel.traffic.page;

import android.view.View;

public interface PageScrollChangeEvent {

    void onScrollChanged(int l, int t, int oldl, int oldt, View webView);
}
