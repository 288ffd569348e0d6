/*
 * Base view for every mini-app page: a swipe-back layout holding a navigation bar placed below the
 * status bar, and a body that subclasses fill with a web view. Subclasses supply the dispatcher
 * and URL. loadUrl sets config, and updateUI applies it. onAppRoute and onAppRouteDone report
 * navigation to the service through the dispatcher. Dragging the page from its edge slides the
 * page beneath it, and a completed swipe asks pageManager to go back one page.
 */
package com.privavel.traffic.page;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.privavel.traffic.AppConfig;
import com.privavel.traffic.R;
import com.privavel.traffic.Util;
import com.privavel.traffic.widget.NavigationBar;

import java.util.HashMap;
import java.util.LinkedList;

import me.imid.swipebacklayout.lib.SwipeBackLayout;

public abstract class Page extends SwipeBackLayout implements SwipeBackLayout.SwipeListenerEx {
    private boolean background;
    public PageManager pageManager;
    public NavigationBar navigationBar;
    public AppConfig.PageConfig config;
    public boolean isSwipeBack=false;
    public Page(Context context, PageManager pageManager) {
        super(context);
        this.pageManager = pageManager;
        inflate(context, R.layout.minapp_page, this);
        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        LinearLayout navLayout = (LinearLayout) findViewById(R.id.nav_layout);
        navigationBar = new NavigationBar(getContext());
        int statusBarHeight=pageManager.service.appManager.statusBarHeight;
        navigationBar.setPadding(0,statusBarHeight, 0, 0);
        // The bar's top padding equals the status bar height, so its total height adds that
        // padding to the bar's maximum height to keep the toolbar content fully visible.
        navLayout.addView(navigationBar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, statusBarHeight+navigationBar.getMaximumHeight()));
        this.navigationBar.setNavigationOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                pageManager.navigateBack();
            }
        });
        // With no child pages yet and only one app shown, this is the first page of the only app,
        // so there is nothing to go back to.
        if (pageManager.childPages.size() < 1 && pageManager.service.appManager.shownApps.size() == 1) {
            this.navigationBar.disableNavigationBack(true);
        }
        // Must come after the inflate call, since it looks up body_layout in the inflated layout.
        setUpSwipeBack();
    }

    private void setUpSwipeBack() {
        setContentView(findViewById(R.id.body_layout));
        // Alpha 51 of 255 gives a 20% black scrim during the swipe.
        setScrimColor(Color.argb(51, 0, 0, 0));
        addSwipeListener(this);
    }
    public void onAppRoute(PageOpenType openType) {
        HashMap object = new HashMap();
        object.put("openType", openType.toString());
        object.put("path", Util.appUrlPath(getUrl()));
        object.put("query",Util.urlQueryObject(getUrl()));
        getPageJSDispatcher().dispatchServiceEvent("onAppRoute", object);
    }

    public void onAppRouteDone() {
        HashMap object = new HashMap();
        object.put("path",Util.appUrlPath( getUrl()));
        object.put("query",Util.urlQueryObject(getUrl()));
        getPageJSDispatcher().dispatchServiceEvent("onAppRouteDone", object);
    }

    public abstract void onReceiveServiceEvent(String event, String paramsString, int[] ids);

    //可以不实现
    protected void onDestroy() {

    }

    public void destroy() {
    }

    protected void updateUI() {
        this.navigationBar.setTitle(config.navigationBarTitleText);
        this.navigationBar.setBackgroundColor(Util.parseColor(config.navigationBarBackgroundColor));
        this.navigationBar.setTitleTextColor(Util.parseColor(config.navigationBarTextColor));
        updateStatusBarTextStyle();
        getPageJSDispatcher().webView.setVerticalScrollBarEnabled(!config.disableScroll);
        getPageJSDispatcher().setTitle(String.format("%s page: %s", pageManager.service.resource.appId, config.navigationBarTitleText));
    }

    private void updateStatusBarTextStyle() {
        int statusBarHeight=pageManager.service.appManager.statusBarHeight;
        if(statusBarHeight>0){
            // Dark status bar text is chosen only for the exact string #000000. Another spelling
            // of black, such as #000, passes false to setLightStatusBar.
            pageManager.service.appManager.setLightStatusBar(TextUtils.equals(config.navigationBarTextColor,"#000000"));
        }
    }
    public void onForeground() {
        background = false;
        updateStatusBarTextStyle();
        LinkedList apps = pageManager.service.appManager.shownApps;
        // Back is disabled when this is the only page and either at most one app is shown or this
        // app's service is the last shown app. For example, one page with two apps shown, where
        // another app is last, keeps back enabled.
        this.navigationBar.disableNavigationBack(pageManager.childPages.size() == 1 && (apps.size()<=1||(apps.size()>1&&apps.getLast()==pageManager.service)));
        // Swipe-back is off for a lone page, since there is no page beneath to return to.
        setEnableGesture(pageManager.childPages.size() != 1);
        this.setVisibility(View.VISIBLE);
    }

    public void onBackground() {
        background = true;
    }

    /**
     * A null or empty ids array means broadcast and matches every id. Otherwise id must appear in
     * the array; for example, ids {5, 9} with id 9 returns true.
     */
    protected static boolean containsId(int[] ids, int id) {
        if (ids == null || ids.length == 0) {
            return true;
        }
        for (int i : ids) {
            if (i == id) {
                return true;
            }
        }
        return false;
    }

    public abstract PageJSDispatcher getPageJSDispatcher();

    public abstract String getUrl();//e.g. /index

    public abstract boolean containsUrl(String url);// e.g. /index  or /index/index2

    public abstract void loadUrl(String url);// e.g. /index/index2


    public final void hide() {
    }

    /**
     * Returns the second entry of childPages, which the swipe callbacks move as the page revealed
     * underneath. Returns null when there are fewer than two pages.
     */
    private Page getWillShownPage() {
        if(pageManager.childPages.size()>1){
            return pageManager.childPages.get(1);
        }
        return null;
    }

    @Override
    public void onEdgeTouch(int edgeFlag) {
        Util.logD("PageSwipe","onEdgeTouch");
    }
    @Override
    public void onScrollOverThreshold() {
        Util.logD("PageSwipe","onScrollOverThreshold");
    }

    @Override
    public void onScrollStateChange(int state, float scrollPercent) {
        isSwipeBack=true;
        Page childPage = getWillShownPage();
        if (childPage != null) {
            // Parallax offset. At scrollPercent 0.2 and width 1080 the page sits at -(0.8 × 1080)
            // × 0.25 = -216, and it reaches 0 as the swipe completes.
            childPage.setX((-(1 - scrollPercent) * (float) childPage.getWidth()) * 0.25f);
        }
        if (scrollPercent < 0.5) {
            if (state == 0)// 未过半且已停止：视为取消
                onSwipeCancel();
        }
    }
    @Override
    public void onContentViewSwipedBack() {
        Util.logD("PageSwipe","finish");
        Page childPage = getWillShownPage();
        if (childPage != null) {
            childPage.setX(0);
        }
        isSwipeBack=true;
        // The page underneath was reset to x 0 just above, so it is already in place when
        // navigating back takes over.
        pageManager.navigateBack(1);
    }

    public void onSwipeCancel() {
        Page childPage = getWillShownPage();
        if (childPage != null) {
            childPage.setX(0);
        }
        isSwipeBack=false;
        Util.logD("PageSwipe","cancel");
    }
}
