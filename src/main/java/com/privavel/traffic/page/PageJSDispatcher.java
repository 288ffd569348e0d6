/*
 * Builds and drives the web view behind one page. A white content frame holds a pull-to-refresh
 * frame wrapping a PageWebView, with a WidgetContainer added on top and kept in step with the
 * page's scrolling. JavaScript calls arrive through the JSInterface. Events the page raises go to
 * the service's dispatcher, tagged with this object's hashCode, which NavPage matches when service
 * events come back. Ready listeners are notified on the UI thread.
 */
package com.privavel.traffic.page;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.privavel.traffic.JSContext;
import com.privavel.traffic.JSDispatcher;
import com.privavel.traffic.JSInterface;
import com.privavel.traffic.R;
import com.privavel.traffic.Service;
import com.privavel.traffic.Util;

import in.srain.cube.views.ptr.PtrClassicFrameLayout;
import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;

import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class PageJSDispatcher extends JSDispatcher {
    public Context context;
    public Service service;
    private JSInterface mJSInterface;
    public PageWebView webView;
    public FrameLayout contentView;
    public PtrClassicFrameLayout refreshLayout;
    public WidgetContainer widgetContainer;
    /**
     * The set is backed by a concurrent map, so listeners can be added or removed from other
     * threads while onReady iterates, without a ConcurrentModificationException.
     */
    public Set<ReadyEventListener> readyEventListeners = Collections.newSetFromMap(new ConcurrentHashMap<ReadyEventListener, Boolean>());
    /**
     * Static, so every instance shares it, and it goes up by one for each dispatcher constructed.
     */
    private static int PAGE_START_ID = 1;

    public PageJSDispatcher(final Context context, Service service) {
        PAGE_START_ID += 1;
        this.context = context;
        this.service = service;
        contentView = new FrameLayout(context);
        contentView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        contentView.setBackgroundColor(Color.WHITE);
        FrameLayout refreshFrame = (FrameLayout) LayoutInflater.from(context).inflate(R.layout.layout_refresh, null);
        this.refreshLayout = (PtrClassicFrameLayout) refreshFrame.findViewById(R.id.refresh_layout);
        // Pull-down stays off until a page's loadUrl enables it from its config.
        this.refreshLayout.setEnabled(false);
        this.refreshLayout.setPtrHandler(new PtrHandler() {
            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                // Tests the web view instead of the content argument, so a pull can only start
                // when the web page cannot scroll further up. webView is read when the check runs,
                // after the constructor has assigned it.
                return PtrDefaultHandler.checkContentCanBePulledDown(frame, webView, header);
            }

            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                dispatchServiceEvent("onPullDownRefresh", null);
            }
        });
        FrameLayout selfFrame = (FrameLayout) refreshFrame.findViewById(R.id.self_frame);
        webView = new PageWebView(context, service);
        selfFrame.addView(webView);
        contentView.addView(refreshFrame);
        widgetContainer = new WidgetContainer(context);
        contentView.addView(widgetContainer);
        webView.pageScrollChangeEvent = new PageScrollChangeEvent() {
            @Override
            public void onScrollChanged(int l, int t, int oldl, int oldt, View self) {
                // Forwarding the scroll offsets lets the widget overlay follow the page content.
                widgetContainer.onScrollChanged(l, t, oldl, oldt, self);
            }
        };
        mJSInterface = new JSInterface(this);
        dispatchEvent("onWxConfigReady", "", 0);
        // Registered before loadDataWithBaseURL, because a WebView exposes added interfaces only
        // to pages loaded after the call.
        webView.addJavascriptInterface(this.mJSInterface, "WeixinJSCore");
        String pageFrame = service.resource.string("page-frame.html");
        // The page frame HTML comes from the app's resources, and the base URL gives it an https
        // origin against which relative references resolve.
        webView.loadDataWithBaseURL("https://minapp.host.example/page-frame.html", pageFrame, "text/html", "UTF-8", null);
    }

    @Override
    public JSContext getJSContext() {
        return webView;
    }

    @Override
    public Context getContext() {
        return context;
    }

    @Override
    public void onReceiveEvent(String event, String paramString, int[] ids) {
        // ids are ignored, and every event is forwarded to the service.
        dispatchServiceEvent(event, paramString);
    }

    public void dispatchServiceEvent(String event, Object object) {
        // hashCode() identifies the sending page, so replies can be routed back through
        // containsId.
        service.jsDispatcher.dispatchEvent(event, object, hashCode());
    }

    public final void onReady() {
        // Whatever thread calls onReady, the listeners run on the UI thread.
        Util.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                for (ReadyEventListener listener : readyEventListeners) {
                    listener.onReady();
                }
            }
        });
    }

    public void addReadyEventListener(ReadyEventListener listener) {
        readyEventListeners.add(listener);
    }

    public void removeReadyEventListener(ReadyEventListener listener) {
        readyEventListeners.remove(listener);
    }

    public void destroy() {
        // Only the listeners are dropped; the web view and layouts are left as they are.
        readyEventListeners.clear();
    }

    public void scrollToEditText(EditText editText) {
    }

    public interface ReadyEventListener {
        void onReady();
    }
}
