package com.privavel.traffic;

import android.view.View;
import android.view.ViewGroup;

import com.privavel.traffic.page.Page;
import com.privavel.traffic.page.PageJSDispatcher;
import com.tencent.smtt.sdk.WebView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

/**
 * Starts the launcher as the device does and plays the web views' part: finishes their page
 * loads, calls the "WeixinJSCore" bridge, and reads back the scripts the native side evaluated.
 */
public final class Harness {
    public final ActivityController<LauncherActivity> controller;
    public final LauncherActivity activity;
    private final Set<WebView> finished = Collections.newSetFromMap(new WeakHashMap<WebView, Boolean>());

    public Harness() {
        NetGuard.install();
        if (System.getProperty("harness.log") != null) {
            ShadowLog.stream = System.out;
        }
        controller = Robolectric.buildActivity(LauncherActivity.class).setup();
        activity = controller.get();
        finishLoads();
    }

    /** Starts the launcher and shows the entry page through the page's own initReady call. */
    public static Harness started() {
        Harness h = new Harness();
        h.invoke(h.pageDispatcher(), "initReady", "{}", 1);
        h.idle(100);
        return h;
    }

    public Service app() {
        return activity.appManager.getCurrentApp();
    }

    public ServiceJSDispatcher service() {
        return app().jsDispatcher;
    }

    public Page page() {
        return app().pageManager.getCurrentPage();
    }

    public PageJSDispatcher pageDispatcher() {
        return page().getPageJSDispatcher();
    }

    /** Runs the main looper forward, then finishes the loads of any new web views. */
    public void idle(long millis) {
        ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
        finishLoads();
    }

    /** Calls onPageFinished once on every web view of every app, as a loaded page does. */
    public void finishLoads() {
        for (Service app : allApps()) {
            finish(app.jsDispatcher.getWebView());
            walk(app.pageManager);
        }
        ShadowLooper.idleMainLooper();
    }

    private List<Service> allApps() {
        List<Service> apps = new ArrayList<>(activity.appManager.shownApps);
        apps.addAll(activity.appManager.cachedApps.values());
        return apps;
    }

    private void walk(View view) {
        if (view instanceof WebView) {
            finish((WebView) view);
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                walk(group.getChildAt(i));
            }
        }
    }

    public void finish(WebView web) {
        if (finished.add(web)) {
            android.webkit.WebView inner = (android.webkit.WebView) web.getView();
            shadow(web).getWebViewClient().onPageFinished(inner, "https://minapp.host.example/");
        }
    }

    public static RecordingWebViewShadow shadow(WebView web) {
        return Shadow.extract(web.getView());
    }

    public static WebView webView(JSDispatcher dispatcher) {
        return dispatcher instanceof ServiceJSDispatcher ? ((ServiceJSDispatcher) dispatcher).getWebView()
                : ((PageJSDispatcher) dispatcher).webView;
    }

    /** The scripts evaluated in the dispatcher's web view, oldest first. */
    public static List<String> scripts(JSDispatcher dispatcher) {
        return shadow(webView(dispatcher)).scripts;
    }

    /** The object registered as "WeixinJSCore" on the dispatcher's web view. */
    public static JSInterface bridge(JSDispatcher dispatcher) {
        return (JSInterface) shadow(webView(dispatcher)).getJavascriptInterface("WeixinJSCore");
    }

    /** invokeHandler as the web view calls it; returns what a JSSyncApi answers. */
    public String invoke(JSDispatcher dispatcher, String api, String args, int callbackId) {
        String ret = bridge(dispatcher).invokeHandler(api, args, callbackId);
        ShadowLooper.idleMainLooper();
        return ret;
    }

    public void publish(JSDispatcher dispatcher, String event, String params, String ids) {
        bridge(dispatcher).publishHandler(event, params, ids);
        ShadowLooper.idleMainLooper();
    }

    /** The latest result sent to callback id, or null when none came yet. */
    public static JSONObject callback(JSDispatcher dispatcher, int callbackId) {
        String prefix = "WeixinJSBridge.invokeCallbackHandler(" + callbackId + ", ";
        List<String> all = scripts(dispatcher);
        for (int i = all.size() - 1; i >= 0; i--) {
            String s = all.get(i);
            int at = s.indexOf(prefix);
            if (at >= 0) {
                return Util.JSONObject(s.substring(at + prefix.length(), s.length() - 1));
            }
        }
        return null;
    }

    /** Polls the main looper until callback id is answered (for work on other threads). */
    public JSONObject awaitCallback(JSDispatcher dispatcher, int callbackId, long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        JSONObject res;
        while ((res = callback(dispatcher, callbackId)) == null && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        return res;
    }

    /** The subscribeHandler scripts for an event, oldest first. */
    public static List<String> events(JSDispatcher dispatcher, String event) {
        List<String> out = new ArrayList<>();
        for (String s : scripts(dispatcher)) {
            if (s.contains("WeixinJSBridge.subscribeHandler(\"" + event + "\"")) {
                out.add(s);
            }
        }
        return out;
    }
}
