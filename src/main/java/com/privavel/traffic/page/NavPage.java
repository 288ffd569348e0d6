/*
 * A plain page without a tab bar: it takes its PageJSDispatcher from
 * pageManager.popPageJSDispatcher(), mounts that dispatcher's content view in content_layout and
 * hides tab_layout. loadUrl has to run before the page is drawn, because it sets mUrl and config,
 * which updateUI and the path lookups read.
 */
package com.privavel.traffic.page;

import android.content.Context;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.privavel.traffic.R;
import com.privavel.traffic.Util;

public class NavPage extends Page {//无tabbar的普通页面
    public PageJSDispatcher jsDispatcher;
    private String mUrl;

    public NavPage(Context context, PageManager pageManager) {
        super(context,pageManager);
        this.jsDispatcher = pageManager.popPageJSDispatcher();
        FrameLayout contentLayout = (FrameLayout) findViewById(R.id.content_layout);
        contentLayout.addView(jsDispatcher.contentView);
        ((LinearLayout)findViewById(R.id.tab_layout)).setVisibility(GONE);
    }

    @Override
    public void onReceiveServiceEvent(String event, String paramsString, int[] ids) {
        // Service events carry target ids, and this dispatcher's hashCode is the id
        // PageJSDispatcher stamps on the events it sends, so replies come back to the page that
        // asked. A null or empty ids array reaches every page.
        if (jsDispatcher != null && containsId(ids, jsDispatcher.hashCode())) {
            jsDispatcher.dispatchEvent(event, paramsString, 0);
        }
    }

    @Override
    public PageJSDispatcher getPageJSDispatcher() {
        return jsDispatcher;
    }

    @Override
    public String getUrl() {
        return mUrl;
    }

    @Override
    public boolean containsUrl(String url) {
        return Util.appUrlPath(mUrl).equals(Util.appUrlPath(url));
    }

    @Override
    public void loadUrl(String url) {
        this.mUrl = url;
        this.config = pageManager.service.config.pageConfig(url);
        // config has to be assigned first because updateUI reads it.
        updateUI();
        jsDispatcher.refreshLayout.setEnabled(config.enablePullDownRefresh);
        jsDispatcher.webView.loadContent(Util.appUrlPath(url));
    }
}
