/*
 * Service-side JS bridge that owns a WebViewJSContext with a JSInterface registered under the name
 * "WeixinJSCore". Events arriving from service JS are handed to the owning Service's page manager
 * together with their target webview ids. getJSContext and getWebView return the same context
 * object.
 */
package com.privavel.traffic;

import android.content.Context;

/**
 * 服务端 JSBridge 实现，将服务端事件转交给页面管理
 */
public class ServiceJSDispatcher extends JSDispatcher {
    public Service service;
    private WebViewJSContext mJSContext;
    private JSInterface mJSInterface;
    /**
     * 当前服务环境的上下文
     */
    public Context context;

    public ServiceJSDispatcher(Context context, Service service) {
        this.context = context;
        this.service = service;
        // The interface is created first because the WebViewJSContext constructor takes it.
        mJSInterface = new JSInterface(this);
        mJSContext = new WebViewJSContext(context, mJSInterface, "WeixinJSCore");
    }

    @Override
    public Context getContext() {
        return context;
    }

    @Override
    public void onReceiveEvent(String event, String params, int[] webViewIds) {
        // This relies on service.pageManager, which Service creates right after this dispatcher.
        service.pageManager.onReceiveServiceEvent(event, params, webViewIds);
    }

    @Override
    public JSContext getJSContext() {
        return mJSContext;
    }

    public WebViewJSContext getWebView() {
        return mJSContext;
    }
}
