/*
 * Adds an HtmlWebView to the page's widget container, tagged "webView" with the request's htmlId
 * so that removeHTMLWebView can find it, and loads src if one is given. The navigation bar shows a
 * loading indicator while the page loads, and the load-finished listener hides it.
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

/**
 * insertHTMLWebView
 */
public class JSApiInsertHTMLWebView extends JSApi {
    public static String NAME = "insertHTMLWebView";

    @Override
    public void handle(final  PageJSDispatcher dispatcher, final JSONObject data, final JSCallback callback) {
        Util.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final Page page = dispatcher.service.pageManager.getCurrentPage();
                // Without a current page nothing is added, but success is still reported.
                if(page != null){
                    HtmlWebView htmlWebView = new HtmlWebView(dispatcher.context);
                    dispatcher.widgetContainer.setTagForChild(htmlWebView, "webView", data.optInt("htmlId"));
                    dispatcher.widgetContainer.addView(htmlWebView);
                    // The listener is attached before loadUrl, so the finish signal from that load
                    // reaches it.
                    htmlWebView.setLoadFinishedListener(new HtmlWebView.OnLoadFinishedListener() {
                        @Override
                        public void onLoadFinish() {
                            page.navigationBar.hideLoading();
                        }
                    });
                    if(!TextUtils.isEmpty(data.optString("src"))){
                        page.navigationBar.showLoading();
                        htmlWebView.loadUrl(data.optString("src"));
                    }
                }
                callback.success(null);
            }
        });
    }
}
