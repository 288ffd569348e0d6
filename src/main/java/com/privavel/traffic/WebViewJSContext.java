/*
 * Provides a script context backed by a web view that loads an empty HTML page and exposes
 * jsInterface to its JavaScript under name. Scripts passed to evaluateJavascript before the first
 * onPageFinished are queued under the mScripts lock. That callback then sets mReady and runs the
 * queue in submission order, after which scripts run at once. Each script reaches the web view on
 * the main thread, posted there when submitted from any other thread.
 */
package com.privavel.traffic;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Pair;

import com.tencent.smtt.sdk.ValueCallback;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;

import java.util.LinkedList;

/**
 * The service's own web view, never attached to the screen. Like PageWebView it keeps scripts
 * submitted before its empty page has finished loading and runs them afterwards, in order, on the
 * main thread.
 */
public class WebViewJSContext extends WebView implements JSContext {

    /**
     * Its monitor guards mReady as well, so a script cannot be queued after the queue has been
     * drained and then be lost.
     */
    private final LinkedList<Pair<String, ValueCallback<String>>> mScripts = new LinkedList<>();
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private boolean mReady = false;

    public WebViewJSContext(Context context, Object jsInterface, String name) {
        super(context);
        getSettings().setJavaScriptEnabled(true);
        setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                synchronized (mScripts) {
                    // onPageFinished can fire more than once; only the first call drains the
                    // queue.
                    if (!mReady) {
                        mReady = true;
                        for (Pair<String, ValueCallback<String>> pair : mScripts) {
                            eval(pair.first, pair.second);
                        }
                        mScripts.clear();
                    }
                }
            }
        });
        // Registered before the page loads, so the object is in place when the page's scripts
        // first run.
        addJavascriptInterface(jsInterface, name);
        loadDataWithBaseURL("https://minapp.host.example/service.html", "<html><head></head><body></body></html>",
                "text/html", "UTF-8", null);
    }

    @Override
    public void evaluateJavascript(String script, ValueCallback<String> callback) {
        synchronized (mScripts) {
            if (mReady) {
                eval(script, callback);
            } else {
                mScripts.add(new Pair<>(script, callback));
            }
        }
    }

    private void eval(final String script, final ValueCallback<String> callback) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                WebViewJSContext.super.evaluateJavascript(script, callback);
            }
        };
        // Runs inline on the main thread and keeps the order of scripts queued from one thread,
        // because the Handler runs posts in order.
        if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
            runnable.run();
        } else {
            mHandler.post(runnable);
        }
    }
}
