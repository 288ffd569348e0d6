/*
 * A WebView subclass that sets itself up for script-driven pages and holds back JavaScript
 * evaluation until the current page has finished loading. evaluateJavascript either runs a script
 * at once or appends it to mScripts, depending on mReady. onPageStarted clears mReady;
 * onPageFinished sets it, replays the queue in insertion order through eval, and then notifies the
 * load listener. eval always hands the script to the parent's evaluateJavascript on the main
 * thread, inline when already there and posted through a main-looper Handler otherwise.
 */
package com.privavel.traffic.api.webview.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;

import com.privavel.traffic.JSContext;
import com.privavel.traffic.Util;
import com.tencent.smtt.export.external.interfaces.IX5WebChromeClient;
import com.tencent.smtt.sdk.ValueCallback;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;

import java.util.LinkedList;

public class HtmlWebView extends WebView implements JSContext {

    /**
     * Script and callback pairs waiting for the page to finish; every read or write happens while
     * holding this list's own monitor.
     */
    private LinkedList<Pair<String, ValueCallback<String>>> mScripts = new LinkedList<>();
    /**
     * False from each onPageStarted until the following onPageFinished, so scripts sent while a
     * page loads are queued rather than run against a half-built page.
     */
    private boolean mReady = false;

    private OnLoadFinishedListener onLoadFinishedListener;
    public interface OnLoadFinishedListener {
        void onLoadFinish();
    }
    public String url;
    /**
     * Bound to the main looper so eval can reach the UI thread from any caller thread.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public HtmlWebView(Context context) {
        super(context);
        getSettings().setDomStorageEnabled(true);
        getSettings().setJavaScriptEnabled(true);
        getSettings().setMediaPlaybackRequiresUserGesture(false);
        // 混合模式 -- https 页面不加载非https 内容
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        }
        // The default agent string is passed through Util.customUserAgent and the result is
        // written back, so the custom agent builds on the default one.
        String userAgent = Util.customUserAgent(this.getContext(), getSettings().getUserAgentString());
        getSettings().setUserAgentString(userAgent);
        // Field initializers run before the constructor body, so mWebViewClient and
        // mWebChromeClient are already assigned here.
        setWebViewClient(mWebViewClient);
        setWebChromeClient(mWebChromeClient);
        setBackgroundColor(Color.WHITE);
        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    private WebViewClient mWebViewClient = new WebViewClient() {

        @Override
        public void onPageStarted(WebView webView, String url, Bitmap bitmap) {
            mReady = false;
            Util.logD("HTMLeWebView", "onPageStarted, url = %s", url);
        }

        @Override
        public void onPageFinished(WebView webView, String url) {
            Util.logD("HTMLeWebView", "onPageFinished, url = %s", url);
            // Only the first finish after a start replays the queue; a repeated onPageFinished for
            // the same load skips it but still notifies the listener.
            if (!mReady) {
                mReady = true;
                synchronized (mScripts) {
                    for (Pair<String, ValueCallback<String>> pair : mScripts) {
                        // Runs while the lock is held; on the main thread eval executes each
                        // script synchronously, so order is kept.
                        eval(pair.first, pair.second);
                    }
                    mScripts.clear();
                }
            }
            if (onLoadFinishedListener != null) {
                onLoadFinishedListener.onLoadFinish();

            }
        }

    };

    private WebChromeClient mWebChromeClient = new WebChromeClient() {

        // Empty overrides, so requests to show or hide a full-screen custom view do nothing.
        @Override
        public void onShowCustomView(View view, IX5WebChromeClient.CustomViewCallback customViewCallback) {
        }

        @Override
        public void onHideCustomView() {

        }

    };

    @Override
    public void evaluateJavascript(String script, ValueCallback<String> resultCallback) {
        synchronized (mScripts) {
            if (mReady) {
                eval(script, resultCallback);
            } else {
                mScripts.add(new Pair<>(script, resultCallback));
            }
        }
    }

    /**
     * Skips the ready check entirely, so a direct call runs against whatever page is loaded at
     * that moment.
     */
    public void eval(final String script, final ValueCallback<String> resultCallback) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                // Must call the parent method, because this class's override would send the script
                // back through the queue logic.
                HtmlWebView.super.evaluateJavascript(script, resultCallback);
            }
        };
        if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
            runnable.run();
        } else {
            mHandler.post(runnable);
        }
    }

    public void setLoadFinishedListener(OnLoadFinishedListener onLoadFinishedListener) {
        this.onLoadFinishedListener = onLoadFinishedListener;
    }

}
