/*
 * Detaches the HtmlWebView tagged "webView" with the request's htmlId from its parent, on the UI
 * thread. It reports success whether or not the view was found.
 */
package com.privavel.traffic.api.webview;

import android.view.ViewGroup;

import com.privavel.traffic.JSCallback;
import com.privavel.traffic.Util;
import com.privavel.traffic.api.JSApi;
import com.privavel.traffic.api.webview.widget.HtmlWebView;
import com.privavel.traffic.page.PageJSDispatcher;

import org.json.JSONObject;

/**
 * removeHTMLWebView
 */
public class JSApiRemoveHTMLWebView extends JSApi {
    public static String NAME = "removeHTMLWebView";

    @Override
    public void handle(final  PageJSDispatcher dispatcher, final JSONObject data, final JSCallback callback) {
        Util.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                int htmlId = data.optInt("htmlId");
                HtmlWebView htmlWebView = (HtmlWebView) dispatcher.widgetContainer.viewWithTag("webView", htmlId);

                // Removal uses the view's own parent, so it works whichever group holds the view;
                // a missing or unattached view is skipped.
                if(htmlWebView != null && htmlWebView.getParent() != null){
                    ((ViewGroup)htmlWebView.getParent()).removeView(htmlWebView);
                }
                callback.success(null);
            }
        });
    }
}
