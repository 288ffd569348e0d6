/*
 * Hosts one mini-app page in the SDK's WebView. It serves app resources and local files to the
 * page's own requests, and holds back scripts sent through evaluateJavascript until the frame has
 * finished loading. The first onPageFinished after a start marks the view ready, injects the
 * config globals and the SDK page script, loads the page content named by url, and then runs the
 * queued scripts in the order they arrived. Touch and scroll callbacks from both SDK hooks end in
 * the view's own super_ methods, and scroll changes are also reported to pageScrollChangeEvent.
 * Queued and ready scripts reach the engine through eval, which runs them on the main thread.
 */
package com.privavel.traffic.page;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Pair;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;

import com.privavel.traffic.JSContext;
import com.privavel.traffic.JSExecutor;
import com.privavel.traffic.Service;
import com.privavel.traffic.Util;
import com.privavel.traffic.api.file.FileManager;
import com.tencent.smtt.export.external.extension.proxy.ProxyWebViewClientExtension;
import com.tencent.smtt.export.external.interfaces.IX5WebChromeClient;
import com.tencent.smtt.export.external.interfaces.SslError;
import com.tencent.smtt.export.external.interfaces.SslErrorHandler;
import com.tencent.smtt.export.external.interfaces.WebResourceRequest;
import com.tencent.smtt.export.external.interfaces.WebResourceResponse;
import com.tencent.smtt.sdk.ValueCallback;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewCallbackClient;
import com.tencent.smtt.sdk.WebViewClient;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.LinkedList;

import org.json.JSONObject;

public class PageWebView extends WebView implements JSContext {

    public Service service;
    /**
     * Optional listener that hears each scroll change before the view's own scroll handling; when
     * null, nobody is told.
     */
    public PageScrollChangeEvent pageScrollChangeEvent;

    private Context mContext;
    private Handler mHandler;
    /**
     * Page path whose cached content loadContent injects once the frame finishes; while null,
     * onPageFinished only sets up the config and the SDK script.
     */
    public String url;

    private WebViewClient mWebViewClient;
    private WebChromeClient mWebChromeClient;

    /**
     * Scripts and their callbacks held while the frame is not ready. Both adding and draining lock
     * on the list itself, so the two cannot interleave.
     */
    private final LinkedList<Pair<String, ValueCallback<String>>> mScripts;
    /**
     * False from each onPageStarted until the first onPageFinished that follows; while false,
     * evaluateJavascript queues scripts instead of running them.
     */
    private boolean mReady;

    private WebViewCallbackClient mWebViewCallbackClient;
    private ProxyWebViewClientExtension mProxyWebViewClientExtension;

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public PageWebView(Context context, Service service) {
        super(context);
        this.service = service;
        this.mContext = context;
        this.mScripts = new LinkedList<>();
        this.mReady = false;
        this.mHandler = new Handler(Looper.getMainLooper());

        this.mWebViewClient = new WebViewClient() {

            public void onPageStarted(WebView view, String url, Bitmap bitmap) {
                // A new navigation drops readiness, so scripts sent for the new document wait
                // until it has loaded.
                PageWebView.this.mReady = false;
                Util.logD("PageWebView", "onPageStarted, url = %s", url);
            }

            public void onPageFinished(WebView view, String url) {
                Util.logD("PageWebView", "onPageFinished, url = %s", url);

                // Guards against onPageFinished firing more than once per load, which would inject
                // the SDK script and the page content twice.
                if (!PageWebView.this.mReady) {
                    // Set before injecting, so the config, SDK script and page content run at once
                    // through eval and are not queued behind earlier scripts; the queued scripts
                    // then run after them.
                    PageWebView.this.mReady = true;
                    injectJSConfig(PageWebView.this);
                    injectJSResource(PageWebView.this);
                    if (PageWebView.this.url != null) {
                        Util.logD("PageWebView", "Inject page on frame load finished");
                        loadContent(PageWebView.this.url);
                    }
                    // Draining in list order keeps queued scripts in the order they were sent, and
                    // clearing afterwards leaves the queue empty for the next load.
                    synchronized (PageWebView.this.mScripts) {
                        for (Pair<String, ValueCallback<String>> pair : PageWebView.this.mScripts) {
                            PageWebView.this.eval(pair.first, pair.second);
                        }
                        PageWebView.this.mScripts.clear();
                    }
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Util.logD("PageWebView", "shouldOverrideUrlLoading, url = %s", url);
                return super.shouldOverrideUrlLoading(view, url);
            }

            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                Util.logE("PageWebView", "SSL Error, Page URL: %s, Code %d", PageWebView.this.url, error.getPrimaryError());
            }

            // Maps a request URL to app content. Paths under the app's resource prefix are read
            // from service.resource, and URLs with the local file scheme are resolved through
            // FileManager for this appId. Other URLs, paths that climb above their base, missing
            // resources and files that cannot be opened all give null, which lets the WebView load
            // the URL itself.
            public WebResourceResponse response(String url) {
                if (url.startsWith("https://minapp.example/")) {
                    String path = url.replaceFirst("https://minapp.example/", "");
                    // Checked before storage is touched, so a relative path such as "../x" is not
                    // passed to service.resource.
                    if (!staysWithinBase(path)) {
                        return null;
                    }
                    InputStream inputStream = service.resource.inputStream(path);
                    Util.logD("shouldInterceptRequest", "%s, %s", path, inputStream);
                    if (inputStream != null) {
                        return new WebResourceResponse("image/png", "UTF-8", inputStream);
                    }
                    return null;
                } else if (url.startsWith("wxfile://")) {
                    // Only the part after the scheme is checked, but FileManager resolves the full
                    // URL with its scheme.
                    if (!staysWithinBase(url.substring("wxfile://".length()))) {
                        return null;
                    }
                    String path = FileManager.getInstance(getContext()).localPathForUrl(url, service.resource.appId);
                    try {
                        FileInputStream fis = new FileInputStream(new File(path));
                        return new WebResourceResponse("image/png", "UTF-8", fis);
                    } catch (Exception e) {
                        return null;
                    }
                }

                return null;
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                Util.logD("PageWebView", "shouldInterceptRequest, url = %s", url);

                // Empty URLs skip the lookup and load normally.
                if (Util.isEmpty(url)) {
                    return null;
                }
                return response(url);
            }

            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            public WebResourceResponse shouldInterceptRequest(WebView webView, WebResourceRequest webResourceRequest) {
                Util.logD("PageWebView", "shouldInterceptRequest, webResourceRequest = %s", webResourceRequest.getUrl());
                // The three overloads differ only in how the URL arrives; each rejects a missing
                // or empty URL and then shares response(url).
                if (webResourceRequest == null || webResourceRequest.getUrl() == null || Util.isEmpty(webResourceRequest.getUrl().toString())) {
                    return null;
                }
                return response(webResourceRequest.getUrl().toString());
            }

            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            public final WebResourceResponse shouldInterceptRequest(WebView webView, WebResourceRequest webResourceRequest, Bundle bundle) {
                Util.logD("PageWebView", "shouldInterceptRequest, webResourceRequest, bundle = %s", webResourceRequest.getUrl());
                if (webResourceRequest == null || webResourceRequest.getUrl() == null || Util.isEmpty(webResourceRequest.getUrl().toString())) {
                    return null;
                }
                return response(webResourceRequest.getUrl().toString());
            }

            public void onReceivedError(WebView view, int errCode, String description, String failingUrl) {
                Util.logE("PageWebView", "%s, errCode = %d, description = %s, failingUrl = %s", "onReceivedError", errCode, description, failingUrl);
            }
        };

        this.mWebChromeClient = new WebChromeClient() {
            public void onShowCustomView(View view, IX5WebChromeClient.CustomViewCallback callback) {
            }

            public void onHideCustomView() {
            }
        };

        this.mWebViewCallbackClient = new WebViewCallbackClient() {

            @Override
            public void invalidate() {

            }

            @Override
            public boolean onTouchEvent(MotionEvent event, View view) {
                // Each callback hands the event to the view's own super_ implementation, so the
                // SDK's default touch and scroll handling still runs.
                return PageWebView.this.super_onTouchEvent(event);
            }

            @Override
            public boolean onInterceptTouchEvent(MotionEvent event, View view) {
                return PageWebView.this.super_onInterceptTouchEvent(event);
            }

            @Override
            public boolean dispatchTouchEvent(MotionEvent event, View view) {
                return PageWebView.this.super_dispatchTouchEvent(event);
            }

            @Override
            public boolean overScrollBy(int deltaX, int deltaY, int scrollX, int scrollY, int scrollRangeX, int scrollRangeY, int maxOverScrollX, int maxOverScrollY, boolean isTouchEvent, View view) {
                return PageWebView.this.super_overScrollBy(deltaX, deltaY, scrollX, scrollY, scrollRangeX, scrollRangeY, maxOverScrollX, maxOverScrollY, isTouchEvent);
            }

            @Override
            public void onScrollChanged(int l, int t, int oldl, int oldt, View view) {
                // The listener is told before the view applies its own scroll handling.
                if (PageWebView.this.pageScrollChangeEvent != null) {
                    PageWebView.this.pageScrollChangeEvent.onScrollChanged(l, t, oldl, oldt, view);
                }
                PageWebView.this.super_onScrollChanged(l, t, oldl, oldt);
            }

            @Override
            public void onOverScrolled(int scrollX, int scrollY, boolean clampedX, boolean clampedY, View view) {
                PageWebView.this.super_onOverScrolled(scrollX, scrollY, clampedX, clampedY);
            }

            @Override
            public void computeScroll(View view) {
                PageWebView.this.super_computeScroll();

            }
        };

        this.mProxyWebViewClientExtension = new ProxyWebViewClientExtension() {

            @Override
            public void invalidate() {
            }

            @Override
            public boolean onTouchEvent(MotionEvent event, View view) {
                // Every extension callback forwards to mWebViewCallbackClient, so touch and scroll
                // from either hook take the same path.
                return mWebViewCallbackClient.onTouchEvent(event, view);
            }

            @Override
            public boolean onInterceptTouchEvent(MotionEvent event, View view) {
                return mWebViewCallbackClient.onInterceptTouchEvent(event, view);
            }

            @Override
            public boolean dispatchTouchEvent(MotionEvent event, View view) {
                return mWebViewCallbackClient.dispatchTouchEvent(event, view);
            }

            @Override
            public boolean overScrollBy(int deltaX, int deltaY, int scrollX, int scrollY, int scrollRangeX, int scrollRangeY, int maxOverScrollX, int maxOverScrollY, boolean isTouchEvent, View view) {
                return mWebViewCallbackClient.overScrollBy(deltaX, deltaY, scrollX, scrollY, scrollRangeX, scrollRangeY, maxOverScrollX, maxOverScrollY, isTouchEvent, view);
            }

            @Override
            public void onScrollChanged(int l, int t, int oldl, int oldt, View view) {
                mWebViewCallbackClient.onScrollChanged(l, t, oldl, oldt, view);
            }

            @Override
            public void onOverScrolled(int scrollX, int scrollY, boolean clampedX, boolean clampedY, View view) {
                mWebViewCallbackClient.onOverScrolled(scrollX, scrollY, clampedX, clampedY, view);
            }

            @Override
            public void computeScroll(View view) {
                mWebViewCallbackClient.computeScroll(view);
            }

            @Override
            public boolean onShowLongClickPopupMenu() {
                // The answer depends only on the installed core version: false at or above the
                // given value, true below it.
                if (WebView.getTbsCoreVersion(PageWebView.this.getContext()) >= 43011) {
                    return false;
                }

                return true;
            }
        };

        // JavaScript must be on for the injected scripts to run. Media may start without a user
        // gesture, and on KitKat and later mixed http and https content is always allowed.
        this.getSettings().setDomStorageEnabled(true);
        this.getSettings().setJavaScriptEnabled(true);
        this.getSettings().setMediaPlaybackRequiresUserGesture(false);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            this.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        }
        // The custom user agent is built from the default one, so the default is read before it is
        // replaced.
        this.getSettings().setUserAgentString(Util.customUserAgent(getContext(), this.getSettings().getUserAgentString()));
        setHorizontalScrollBarEnabled(false);
        setVerticalScrollBarEnabled(false);
        setWebViewClient(this.mWebViewClient);
        setWebChromeClient(this.mWebChromeClient);
        setWebViewCallbackClient(this.mWebViewCallbackClient);

        // The extension is installed only when the SDK provides one; without it, the callback
        // client alone carries touch and scroll.
        if (getX5WebViewExtension() != null) {
            getX5WebViewExtension().setWebViewClientExtension(this.mProxyWebViewClientExtension);
        }

        setBackgroundColor(Color.WHITE);
        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /**
     * Returns false when a ".." would lead above the starting point. Depth is counted over
     * segments split on either kind of slash, and empty or "." segments are ignored. Both the raw
     * and the percent-decoded form must pass, so "a/%2e%2e/%2e%2e/b" fails: decoded, it goes a
     * (depth 1), .. (0), .. (-1). A path like "a/../b" passes and ends at depth 1.
     */
    private static boolean staysWithinBase(String relativePath) {
        String[] candidates = {relativePath, Uri.decode(relativePath)};
        for (String candidate : candidates) {
            int depth = 0;
            for (String segment : candidate.split("[/\\\\]")) {
                if (segment.equals("..")) {
                    if (--depth < 0) {
                        return false;
                    }
                } else if (!segment.isEmpty() && !segment.equals(".")) {
                    depth++;
                }
            }
        }
        return true;
    }

    /**
     * Defines the page globals __wxConfig and __deviceInfo__. They hold the client version, the
     * view width in pixels at call time (zero before layout) and the display density as the pixel
     * ratio. The script goes through the given view's evaluateJavascript, so on a PageWebView it
     * is queued unless the view is ready.
     */
    static void injectJSConfig(WebView webView) {
        JSONObject configJS = new JSONObject();
        Util.JSONPut(configJS, "clientVersion", 369493536);

        JSONObject deviceJS = new JSONObject();
        Util.JSONPut(deviceJS, "width", webView.getWidth());
        Util.JSONPut(deviceJS, "pixelRatio", webView.getResources().getDisplayMetrics().density);

        String script = String.format("var __wxConfig = %s;\nvar __deviceInfo__ = %s\n", configJS.toString(), deviceJS.toString());
        webView.evaluateJavascript(script, null);
    }

    /**
     * Reads the SDK page script from service.jsResource and runs it through JSExecutor; a failure
     * is only logged, and success does nothing further.
     */
    static void injectJSResource(final PageWebView webView) {
        JSExecutor.evaluateJavascript(webView, "" + webView.service.jsResource.string("WAWebview.js"), new JSExecutor.Callback() {

            public void fail(String message) {
                Util.logE("PageWebView", "Inject SDK Page Script Failed: %s", message);
            }

            public void success() {
            }
        });
    }


    /**
     * Splits the cached page text into style, page and script blocks. Each block runs from the
     * first opening marker to the first closing one, and a block with a missing marker becomes
     * empty. For "<style>p{}</style><page>hi</page><script>go()</script>", it appends a style
     * element containing "p{}" and a page element holding "hi", then runs go(). An empty or
     * missing cache logs an error and injects nothing.
     */
    final void loadContent(String path) {
        String appPageCache = service.resource.string(path);
        if (Util.isEmpty(appPageCache)) {
            Util.logE("PageWebView", "Cache content empty, abort inject");
            return;
        }
        String styleBegin = "<style>";
        String styleEnd = "</style>";
        int styleBeginIndex = appPageCache.indexOf(styleBegin);
        int styleEndIndex = appPageCache.indexOf(styleEnd);
        String style = "";
        if (styleBeginIndex != -1 && styleEndIndex != -1) {
            style = appPageCache.substring(styleBeginIndex + styleBegin.length(), styleEndIndex);
        }
        // Style and page go in as Base64 without line breaks, so quotes and newlines in them
        // cannot end the atob("…") string literal; atob gives their bytes, which
        // decodeURIComponent(escape(…)) reads back as UTF-8.
        String styleBase64 = Base64.encodeToString(style.getBytes(), Base64.NO_WRAP);

        String pageBegin = "<page>";
        String pageEnd = "</page>";
        int pageBeginIndex = appPageCache.indexOf(pageBegin);
        int pageEndIndex = appPageCache.indexOf(pageEnd);
        String page = "";
        if (pageBeginIndex != -1 && pageEndIndex != -1) {
            page = appPageCache.substring(pageBeginIndex + pageBegin.length(), pageEndIndex);
        }
        String pageBase64 = Base64.encodeToString(page.getBytes(), Base64.NO_WRAP);

        String scriptBegin = "<script>";
        String scriptEnd = "</script>";
        int scriptBeginIndex = appPageCache.indexOf(scriptBegin);
        int scriptEndIndex = appPageCache.indexOf(scriptEnd);
        // The script block is not encoded: it is spliced in as is and runs after the style and
        // page elements are added. Because it is passed as a format argument, any percent sign in
        // it is left alone.
        String script = "";
        if (scriptBeginIndex != -1 && scriptEndIndex != -1) {
            script = appPageCache.substring(scriptBeginIndex + scriptBegin.length(), scriptEndIndex);
        }

        String injectFormat = "var style = document.createElement('style');" +
                "style.innerHTML = decodeURIComponent(escape(atob(\"%s\")));" +
                "document.head.appendChild(style);" +
                "var page = document.createElement('page');" +
                "page.innerHTML = decodeURIComponent(escape(atob(\"%s\")));" +
                "document.body.appendChild(page);" +
                "%s";
        String injectScript = String.format(injectFormat, styleBase64, pageBase64, script);

        evaluateJavascript(injectScript, null);
    }

    /**
     * Runs the script at once if the frame is ready; otherwise it queues the script with its
     * callback for onPageFinished. The check and the enqueue hold the same lock as the drain.
     */
    @Override
    public void evaluateJavascript(String script, ValueCallback<String> callback) {
        synchronized (this.mScripts) {
            if (PageWebView.this.mReady) {
                eval(script, callback);
            } else {
                mScripts.add(new Pair<>(script, callback));
            }
        }
    }

    /**
     * Skips the ready queue and calls the WebView's own evaluateJavascript. It runs inline when
     * already on the main thread and is posted to the main-looper handler otherwise, so the engine
     * is only called from the main thread.
     */
    public void eval(final String script, final ValueCallback<String> callback) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                PageWebView.super.evaluateJavascript(script, callback);
            }
        };

        Looper mainLooper = Looper.getMainLooper();
        if (mainLooper.getThread() == Thread.currentThread()) {
            runnable.run();
        } else {
            mHandler.post(runnable);
        }
    }
}
