/*
 * Shows tab pages in one container, giving each tab path its own dispatcher whose content view
 * sits in contentLayout. The dispatcher taken from the page manager at construction goes to the
 * first tab loaded; later tabs pop fresh ones. Each newly loaded tab asks the manager to preload
 * another dispatcher once it is ready. loadUrl switches the tab bar, loads a tab's content on its
 * first visit and shows it. onReceiveServiceEvent routes service events to the dispatchers whose
 * hash codes appear among the target ids.
 */
package com.privavel.traffic.page;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.privavel.traffic.AppConfig;
import com.privavel.traffic.R;
import com.privavel.traffic.Util;
import com.privavel.traffic.widget.TabBar;

import java.util.HashMap;
import java.util.Map;

public class TabPage extends Page implements TabBar.OnSwitchTabListener {

    public TabBar tabBar;
    private String mUrl;
    /**
     * Dispatcher taken at construction and handed to the first tab that loads; it is null after
     * that.
     */
    private PageJSDispatcher firstPageJSDispatcher;
    /**
     * Dispatchers keyed by app URL path, one for each tab visited.
     */
    private Map<String, PageJSDispatcher> mPageJSDispatcherMap = new HashMap<>();
    private FrameLayout contentLayout;

    public TabPage(Context context, PageManager pageManager) {
        super(context, pageManager);
        this.firstPageJSDispatcher = pageManager.popPageJSDispatcher();
        LinearLayout navLayout = (LinearLayout) findViewById(R.id.nav_layout);
        LinearLayout tabLayout = (LinearLayout) findViewById(R.id.tab_layout);
        this.contentLayout = (FrameLayout) findViewById(R.id.content_layout);
        AppConfig.TabBarConfig config = pageManager.service.config.tabBar;
        this.tabBar = new TabBar(getContext(), config);
        this.tabBar.setOnSwitchTabListener(this);
        // A top tab bar goes into the navigation layout and the bottom tab layout is hidden;
        // otherwise the bar fills the bottom tab layout.
        if (config.isTop) {
            tabLayout.setVisibility(View.GONE);
            navLayout.addView(this.tabBar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        } else {
            tabLayout.setVisibility(View.VISIBLE);
            tabLayout.addView(this.tabBar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
    }

    @Override
    public void onReceiveServiceEvent(String event, String data, int[] jsFrameIds) {
        // Frame ids are dispatcher hash codes, and a dispatcher gets the event only if its code is
        // listed. The unused first dispatcher is checked separately because it is not yet in the
        // map.
        if (this.firstPageJSDispatcher != null && containsId(jsFrameIds, this.firstPageJSDispatcher.hashCode())) {
            this.firstPageJSDispatcher.dispatchEvent(event, data, 0);
        }

        for (PageJSDispatcher pageJSDispatcher : mPageJSDispatcherMap.values()) {
            if (containsId(jsFrameIds, pageJSDispatcher.hashCode())) {
                pageJSDispatcher.dispatchEvent(event, data, 0);
            }
        }
    }

    @Override
    public PageJSDispatcher getPageJSDispatcher() {
        // Before any tab has loaded, the preloaded first dispatcher stands in. After that, the
        // current tab path's dispatcher is returned, or null if that path has none.
        PageJSDispatcher pageJSDispatcher = this.firstPageJSDispatcher;
        if (pageJSDispatcher != null) {
            return pageJSDispatcher;
        }
        return mPageJSDispatcherMap.get(Util.appUrlPath(this.mUrl));
    }

    @Override
    public String getUrl() {
        return this.mUrl;
    }

    @Override
    public boolean containsUrl(String url) {
        return this.tabBar.indexOf(url) != -1;
    }

    @Override
    public void loadUrl(String url) {
        // Selecting the current tab again, or a URL that is not in the tab bar, does nothing.
        if (!url.equals(this.mUrl) && tabBar.indexOf(url) >= 0) {
            this.mUrl = url;
            this.config = pageManager.service.config.pageConfig(url);
            this.tabBar.switchTab(url);
            final String path = Util.appUrlPath(url);
            if (mPageJSDispatcherMap.get(path) == null) {
                final PageJSDispatcher dispatcher = popPageJSDispatcher(path);
                // A one-element array lets both the timer and the ready listener set the shared
                // flag. Whichever runs first shows the tab and triggers the preload; the other
                // then does nothing.
                final boolean[] ready = {false};
                final Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        if (!ready[0]) {
                            ready[0] = true;
                            Util.logI("TabPage", "tab page ready: %s", path);
                            showTab(path);
                            pageManager.preloadPageJSDispatcher();
                        }
                    }
                };
                dispatcher.addReadyEventListener(new PageJSDispatcher.ReadyEventListener() {
                    @Override
                    public void onReady() {
                        dispatcher.removeReadyEventListener(this);
                        if (!ready[0]) {
                            runnable.run();
                        }
                    }
                });
                // The map already holds the new dispatcher, so a size above one means another tab
                // loaded earlier. In that case the tab is shown after 500 ms even if the ready
                // event has not arrived; the first tab waits for the ready event only.
                if (mPageJSDispatcherMap.size() > 1) {
                    this.postDelayed(runnable, 500);
                }
                dispatcher.webView.loadContent(path);
            } else {
                showTab(path);
            }
            // Applied on every switch, because each tab's page config has its own pull-down
            // refresh setting.
            mPageJSDispatcherMap.get(path).refreshLayout.setEnabled(config.enablePullDownRefresh);
            updateUI();
        }
    }

    @Override
    public void switchTab(String path) {
        this.pageManager.switchPageOnUiThread(path, PageOpenType.SWITCH_TAB);
    }

    /**
     * Hides the target first so the scan below finds the tab that was showing, not this one.
     * Switching from A to B: B is hidden, A is found visible, B is shown and added at the back if
     * absent, then A is hidden and removed, to be added again when it is next shown.
     */
    private void showTab(final String url) {
        PageJSDispatcher dispatcher = mPageJSDispatcherMap.get(Util.appUrlPath(url));
        dispatcher.contentView.setVisibility(View.INVISIBLE);

        PageJSDispatcher lastDispatcher = null;
        for (PageJSDispatcher it : mPageJSDispatcherMap.values()) {
            if (it.contentView.getVisibility() == View.VISIBLE) {
                lastDispatcher = it;
            }
        }

        dispatcher.contentView.setVisibility(View.VISIBLE);
        if (contentLayout.indexOfChild(dispatcher.contentView) == -1) {
            contentLayout.addView(dispatcher.contentView, 0);
        }

        if (lastDispatcher != null) {
            lastDispatcher.contentView.setVisibility(View.INVISIBLE);
            contentLayout.removeView(lastDispatcher.contentView);
        }
    }

    /**
     * Gives the first tab the constructor's dispatcher and each later tab one from the manager. It
     * records the dispatcher under the path and adds its view at the back of contentLayout.
     */
    private synchronized PageJSDispatcher popPageJSDispatcher(String url) {
        PageJSDispatcher dispatcher;
        if (this.firstPageJSDispatcher != null) {
            dispatcher = this.firstPageJSDispatcher;
            this.firstPageJSDispatcher = null;
        } else {
            dispatcher = this.pageManager.popPageJSDispatcher();
        }
        mPageJSDispatcherMap.put(url, dispatcher);
        contentLayout.addView(dispatcher.contentView, 0);
        return dispatcher;
    }
}
