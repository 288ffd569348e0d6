/*
 * Handles "updateHTMLWebView" on the UI thread by finding the embedded HtmlWebView tagged
 * "webView" with the request's "htmlId". When "src" is non-empty, it shows the current page's
 * navigation bar loading indicator and loads that URL. A missing view fails with "not found",
 * while an empty src succeeds without loading anything.
 */
package com.privavel.traffic.api.webview;

import android.text.TextUtils;

import com.privavel.traffic.JSCallback;
import com.privavel.traffic.Util;
import com.privavel.traffic.api.JSApi;
import com.privavel.traffic.api.webview.widget.HtmlWebView;
import com.privavel.traffic.page.Page;
import com.privavel.traffic.page.PageJSDispatcher;

import org.json.JSONObject;

public class JSApiUpdateHTMLWebView extends JSApi {
    public static String NAME = "updateHTMLWebView";

    @Override
    public void handle(final PageJSDispatcher dispatcher, final JSONObject data, final JSCallback callback) {
        Util.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                HtmlWebView htmlWebView = (HtmlWebView) dispatcher.widgetContainer.viewWithTag("webView", data.optInt("htmlId"));
                if (htmlWebView == null) {
                    callback.fail("not found");
                    return;
                }
                // The current page may be null; the URL still loads, just without the loading
                // indicator.
                Page page = dispatcher.service.pageManager.getCurrentPage();
                if (!TextUtils.isEmpty(data.optString("src"))) {
                    if (page != null) {
                        page.navigationBar.showLoading();
                    }
                    htmlWebView.loadUrl(data.optString("src"));
                }
                callback.success(null);
            }
        });
    }
}
