/*
 * Hosts a stack of web-backed pages in one full-screen white container and moves between them with
 * sliding animations. A new page first waits in loadingPages, hidden behind the others. Once its
 * dispatcher reports ready, or a timeout fires, addPage moves it to the front of childPages. In
 * both lists index 0 is the topmost page. Going back, switching tabs and relaunching all trim
 * childPages through removePagesBetween and tear pages down with removePage. After each page is
 * shown, a hidden PageJSDispatcher is prepared so popPageJSDispatcher can hand it out instead of
 * building a new one.
 */
package com.privavel.traffic.page;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.privavel.traffic.AppManager;
import com.privavel.traffic.Service;
import com.privavel.traffic.Util;
import com.privavel.traffic.widget.IndicatorDrawable;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;

import org.json.JSONObject;

public class PageManager extends FrameLayout {

  /**
   * Pages opened but not yet shown; push puts the newest at index 0, where getCurrentPage looks
   * first.
   */
  private LinkedList<Page> loadingPages = new LinkedList<>();
  /**
   * Shown pages, topmost first: index 0 is visible and higher indexes are older pages beneath it.
   */
  public LinkedList<Page> childPages = new LinkedList<>();

  public Service service;

  /**
   * Spare dispatcher kept invisible at child index 0 until taken; null when none is waiting.
   */
  public PageJSDispatcher mPreloadPageJSDispatcher;

  public PageManager(Context context, Service service) {
    super(context);
    this.service = service;
    setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    setBackgroundColor(Color.WHITE);
  }

  /**
   * Runs 200 ms later on the UI thread; the null check at run time means calls made during the
   * delay still build only one spare.
   */
  public void preloadPageJSDispatcher() {
    postDelayed(new Runnable() {
      @Override
      public void run() {
        if (mPreloadPageJSDispatcher == null) {
          long start = System.currentTimeMillis();
          PageJSDispatcher pageJSDispatcher = new PageJSDispatcher(getContext(), service);
          pageJSDispatcher.contentView.setVisibility(View.INVISIBLE);
          // Child index 0 keeps it behind every page.
          addView(pageJSDispatcher.contentView, 0);
          mPreloadPageJSDispatcher = pageJSDispatcher;
          Util.logD("PageManager", "preload PageJSDispatcher %d", System.currentTimeMillis() - start);
        }
      }
    }, 200);
  }

  /**
   * Detaches the spare from this layout and makes it visible, or builds a new dispatcher when
   * there is none; clearing the slot stops the same one being handed out twice.
   */
  public PageJSDispatcher popPageJSDispatcher() {
    PageJSDispatcher ret = mPreloadPageJSDispatcher;
    if (ret == null) {
      ret = new PageJSDispatcher(getContext(), service);
    } else {
      mPreloadPageJSDispatcher = null;
      ret.contentView.setVisibility(View.VISIBLE);
      removeView(ret.contentView);
    }
    return ret;
  }

  private ImageView mIndicator;
  private IndicatorDrawable mIndicatorDrawable;

  /**
   * The indicator is created once and reused; the parent check prevents adding it twice on
   * repeated calls.
   */
  public void showLoading() {
    if (mIndicator == null) {
      mIndicator = new ImageView(getContext());
      mIndicatorDrawable = new IndicatorDrawable();
      mIndicator.setImageDrawable(mIndicatorDrawable);
    }

    if (mIndicator.getParent() == null) {
      // Full width, 40 dp tall, centred.
      FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
          Util.dip2px(getContext(), 40));
      lp.gravity = Gravity.CENTER;
      addView(mIndicator, lp);
    }

    mIndicatorDrawable.start();
  }

  public void hideLoading() {
    // Stops the drawable, then detaches the indicator from whatever parent holds it.
    if (mIndicator != null && mIndicator.getParent() != null) {
      mIndicatorDrawable.stop();
      ((ViewGroup) (mIndicator.getParent())).removeView(mIndicator);
    }
  }

  public Page openPage(String url, final PageOpenType type) {
    Boolean isTabPage = false;
    if (type == PageOpenType.SWITCH_TAB) {
      isTabPage = true;
    } else if (type == PageOpenType.RE_LAUNCH || type == PageOpenType.AUTO_RE_LAUNCH) {
      isTabPage = service.config.isTabPage(url);
    } else {
      // Example: NAVIGATE_TO with one shown page gives 1+1-0=2, so a tab URL still gets a NavPage.
      // REDIRECT_TO with one shown page gives 1+1-1=1, so it gets a TabPage because it replaces
      // the only page.
      isTabPage = service.config.isTabPage(url) && childPages.size() + 1 - (type == PageOpenType.REDIRECT_TO ? 1 : 0) == 1;
    }
    final Page page = isTabPage ? new TabPage(getContext(), this) : new NavPage(getContext(), this);
    // Added behind existing pages so it stays hidden until addPage brings it forward.
    addView(page, 0);
    loadingPages.push(page);

    // One-element array gives the runnable and the listener a shared mutable flag; onReady checks
    // it so the page is not shown again after the timeout already showed it.
    final boolean[] loaded = {false};

    // Shows the page once it is ready, or after a timeout if it never reports ready
    Runnable r = new Runnable() {
      @Override
      public void run() {
        loaded[0] = true;
        if (PageManager.this.getPageCount() == 0) {
          return;
        }
        Util.logD("PageManager", "show page: %s", page.getUrl());

        // The current top page, which will be sent to the background.
        final Page parentPage = childPages.isEmpty() ? null : childPages.getFirst();

        if (type == PageOpenType.SWITCH_TAB || type == PageOpenType.RE_LAUNCH || type == PageOpenType.AUTO_RE_LAUNCH) {
          // With a null end, every page below parentPage is destroyed; backgroundPage then removes
          // parentPage itself, since staticOpenType is true for these types.
          removePagesBetween(parentPage, null);
        }

        boolean animate = dynamicOpenType(type);

        backgroundPage(PageManager.this, parentPage, animate, staticOpenType(type));
        PageManager.this.addPage(page, animate);
      }
    };
    // Fallback delay: 5000 ms for the first page, 500 ms otherwise. onReady cancels it and reposts
    // r to show the page sooner.
    postDelayed(r, childPages.size() == 0 ? 5000 : 500);

    page.getPageJSDispatcher().addReadyEventListener(new PageJSDispatcher.ReadyEventListener() {
      @Override
      public void onReady() {
        // The listener removes itself so it fires only once.
        page.getPageJSDispatcher().removeReadyEventListener(this);
        Util.logD("PageManager", "page onReady: %b: %s", loaded[0], page.getUrl());
        if (!loaded[0]) {
          PageManager.this.removeCallbacks(r);
          PageManager.this.post(r);
        }
      }
    });

    page.loadUrl(url);
    page.onAppRoute(type);

    return page;
  }

  /**
   * Page lists and views are changed only from the UI thread.
   */
  public void switchPageOnUiThread(final String url, final PageOpenType openType) {
    Util.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        switchPage(url, openType);
      }
    });
  }

  /**
   * Empty URLs are ignored, and non-tab types always open a new page. SWITCH_TAB reuses a TabPage
   * already holding the URL anywhere in childPages, else opens one.
   */
  private void switchPage(final String url, final PageOpenType openType) {
    if (Util.isEmpty(url)) {
      return;
    }
    if (openType != PageOpenType.SWITCH_TAB) {
      openPage(url, openType);
      return;
    }

    Page page = tabPageAtFirst(url);
    if (page != null || tabPageInList(url) != null) {
      switchTabPage(url);
    } else {
      openPage(url, PageOpenType.SWITCH_TAB);
    }
  }

  /**
   * If the top page already holds the tab, it is reloaded in place and both route callbacks fire
   * at once. Otherwise the pages above the found tab are destroyed and the top page slides away to
   * reveal it.
   */
  private void switchTabPage(final String url) {
    Page page = tabPageAtFirst(url);
    if (page != null) {
      // reload case .
      page.loadUrl(url);
      page.onAppRoute(PageOpenType.SWITCH_TAB);
      page.onAppRouteDone();
    } else {
      page = tabPageInList(url);
      if (page != null) {
        page.loadUrl(url);

        final Page cur = childPages.getFirst();
        removePagesBetween(cur, page);
        navigateBack(page, cur, PageOpenType.SWITCH_TAB);
      }
    }
  }

  private Page tabPageAtFirst(final String url) {
    if (childPages.size() == 0) {
      return null;
    }
    if (childPages.getFirst() instanceof TabPage && childPages.getFirst().containsUrl(url)) {
      return childPages.getFirst();
    }
    return null;
  }

  /**
   * Starts at index 1 because index 0 is covered by tabPageAtFirst.
   */
  private Page tabPageInList(final String url) {
    if (childPages.size() < 2) {
      return null;
    }
    for (int i = 1; i < childPages.size(); i++) {
      if (childPages.get(i) instanceof TabPage && ((TabPage) childPages.get(i)).containsUrl(url)) {
        return childPages.get(i);
      }
    }
    return null;
  }

  /**
   * Prefers the newest loading page, so while a page is opening this returns that page rather than
   * the visible one.
   */
  public Page getCurrentPage() {
    LinkedList<Page> list = loadingPages.isEmpty() ? (childPages.isEmpty() ? null : childPages)
        : loadingPages;
    if (list == null)
      return null;
    return list.getFirst();
  }

  public final int getPageCount() {
    return childPages.size() + loadingPages.size();
  }

  /**
   * Destroys pages strictly between start and end. Example: for [A,B,C,D] with start A and end D,
   * B and C go. A null end removes everything after start. A start that is null or absent leaves
   * pastStart null, so nothing is removed. Iterator.remove keeps the loop valid while deleting.
   */
  private void removePagesBetween(Page start, Page end) {
    Iterator<Page> iterator = childPages.iterator();
    Boolean pastStart = null;
    while (iterator.hasNext()) {
      Page page = iterator.next();

      if (page == start) {
        pastStart = true;
        continue;
      }
      if (page == end) {
        return;
      }

      if (pastStart != null) {
        removePage(page);
        iterator.remove();
      }
    }
  }

  /**
   * The page is hidden and notified before it is detached, and destroyed last.
   */
  private void removePage(Page page) {
    page.setVisibility(GONE);
    page.onDestroy();
    removeView(page);
    page.destroy();
  }

  /**
   * When remove is true the page leaves childPages at once and is destroyed after the animation;
   * otherwise it stays in the stack hidden. When animated, it slides left by a quarter width over
   * 250 ms, then instantly resets to 0 so it sits back in place.
   */
  static void backgroundPage(final PageManager pageManager, final Page backgroundPage, boolean animate, final boolean remove) {
    if (backgroundPage == null) {
      // 第一个页面，无事可做
      return;
    }

    if (remove) {
      pageManager.childPages.remove(backgroundPage);
    }
    backgroundPage.onBackground();

    Runnable r = new Runnable() {
      @Override
      public void run() {
        backgroundPage.hide();
        if (remove) {
          pageManager.removePage(backgroundPage);
        }
      }
    };

    if (animate) {
      float distance = -0.25f * backgroundPage.getWidth();
      ObjectAnimator animator1 = ObjectAnimator.ofFloat(backgroundPage, "translationX", 0, distance).setDuration(250);
      ObjectAnimator animator2 = ObjectAnimator.ofFloat(backgroundPage, "translationX", 0).setDuration(0);

      AnimatorSet animatorSet = new AnimatorSet();
      animatorSet.playSequentially(animator1, animator2);
      pageManager.startAnimate(animatorSet, r);
    } else {
      r.run();
    }
  }

  /**
   * Launch, redirect and relaunch types appear without animation.
   */
  static boolean dynamicOpenType(PageOpenType type) {
    return !(type == PageOpenType.APP_LAUNCH || type == PageOpenType.REDIRECT_TO || type == PageOpenType.RE_LAUNCH || type == PageOpenType.AUTO_RE_LAUNCH);
  }

  /**
   * Types that replace the current top page instead of stacking on it.
   */
  static boolean staticOpenType(PageOpenType type) {
    return type == PageOpenType.REDIRECT_TO || type == PageOpenType.SWITCH_TAB || type == PageOpenType.RE_LAUNCH || type == PageOpenType.AUTO_RE_LAUNCH;
  }

  /**
   * Removing before pushing prevents duplicate entries. The page slides in from the right edge
   * over 250 ms; afterwards a spare dispatcher is prepared and route-done fires.
   */
  private synchronized void addPage(final Page page, boolean animate) {
    if (page == null) return;

    childPages.remove(page);
    childPages.push(page);
    loadingPages.remove(page);
    page.bringToFront();
    requestLayout();
    invalidate();

    page.onForeground();

    Runnable r = new Runnable() {
      @Override
      public void run() {
        preloadPageJSDispatcher();
        page.onAppRouteDone();
      }
    };
    if (animate) {
      Animator animator = ObjectAnimator.ofFloat(page, "translationX", page.getWidth(), 0);
      animator.setDuration(250);
      PageManager.this.startAnimate(animator, r);
    } else {
      r.run();
    }
  }

  /**
   * Goes back one page within this app, falling back to leaving the app.
   */
  public boolean navigateBack() {
    if (navigateBack(1)) return true;
    return navigateBackApp(null);
  }

  /**
   * Needs more than one shown app, with this app among them; the app after it in shownApps is
   * resumed. This container slides off to the right and is moved to the cache when the slide ends.
   * The next app slides in from a quarter width left and receives referrer info and scene 1038.
   */
  public boolean navigateBackApp(JSONObject extraData) {
    final AppManager appManager = service.appManager;
    if (appManager.shownApps.size() <= 1) return false;
    final int index = appManager.shownApps.indexOf(service);
    if (index == -1) return false;

    Service nextApp = null;
    if (index != -1 && index < appManager.shownApps.size() - 1) {
      nextApp = appManager.shownApps.get(index + 1);
    }

    Runnable r = new Runnable() {
      @Override
      public void run() {
        appManager.moveAppToCache(service);
      }
    };
    Animator animator1 = ObjectAnimator.ofFloat(this, "translationX", 0, getWidth()).setDuration(250);
    startAnimate(animator1, r);
    service.onPause("back");

    if (nextApp != null) {
      Animator animator = ObjectAnimator.ofFloat(nextApp.pageManager, "translationX", -0.25f * nextApp.pageManager.getWidth(), 0).setDuration(250);
      Map map = new HashMap();
      Map referrerInfo = new HashMap();
      referrerInfo.put("appId", service.resource.appId);
      referrerInfo.put("extraData", extraData == null ? new JSONObject() : extraData);
      map.put("referrerInfo", referrerInfo);
      map.put("scene", 1038);
      nextApp.onResume(map);
      nextApp.pageManager.startAnimate(animator, null);
    }

    return true;
  }

  /**
   * delta is clamped to 1..size-1. Example: with 3 pages and delta 5, delta becomes 2, so the
   * bottom page is shown and the middle one destroyed.
   */
  public boolean navigateBack(int delta) {
    if (childPages.size() <= 1) {
      return false;
    }

    if (delta <= 0) {
      delta = 1;
    }
    if (delta >= childPages.size()) {
      delta = childPages.size() - 1;
    }

    final Page cur = childPages.getFirst();
    final Page dest = childPages.get(delta);

    removePagesBetween(cur, dest);

    navigateBack(dest, cur, PageOpenType.NAVIGATE_BACK);
    return true;
  }

  /**
   * cPage leaves the stack at once. When isSwipeBack is set, it is destroyed and route-done fires
   * with no animation.
   */
  private void navigateBack(final Page nPage, final Page cPage, PageOpenType type) {
    childPages.remove(cPage);

    final boolean animate = !cPage.isSwipeBack;

    if (animate) {
      Runnable r = new Runnable() {
        @Override
        public void run() {
          removePage(cPage);
        }
      };
      Animator animator = ObjectAnimator.ofFloat(cPage, "translationX", 0, cPage.getWidth()).setDuration(250);
      startAnimate(animator, r);
    } else {
      removePage(cPage);
    }

    nPage.onAppRoute(type);
    nPage.onForeground();

    if (!animate) {
      nPage.onAppRouteDone();
    } else {
      Runnable runnable = new Runnable() {
        @Override
        public void run() {
          nPage.onAppRouteDone();
        }
      };
      float distance = -0.25f * nPage.getWidth();
      // The revealed page slides from a quarter width left back to 0, the reverse of
      // backgroundPage.
      Animator animator = ObjectAnimator.ofFloat(nPage, "translationX", distance, 0).setDuration(250);
      PageManager.this.startAnimate(animator, runnable);
    }
  }

  /**
   * Same slide-left-and-reset as backgroundPage, applied to the whole container.
   */
  public final void animatePop() {
    float distance = -0.25f * getWidth();
    ObjectAnimator animator1 = ObjectAnimator.ofFloat(this, "translationX", 0, distance).setDuration(250);
    ObjectAnimator animator2 = ObjectAnimator.ofFloat(this, "translationX", 0).setDuration(0);
    AnimatorSet animatorSet1 = new AnimatorSet();
    animatorSet1.playSequentially(animator1, animator2);
    startAnimate(animatorSet1, null);
  }

  /**
   * Slides the whole container in from the right by the app manager's width, then runs r.
   */
  public final void animatePush(Runnable r) {
    Animator animator = ObjectAnimator.ofFloat(this, "translationX", service.appManager.getWidth(), 0);
    animator.setDuration(250);
    startAnimate(animator, r);
  }

  /**
   * runnable may be null; it runs on onAnimationEnd, which Android also calls after a cancel.
   */
  private void startAnimate(Animator animator, final Runnable runnable) {
    animator.addListener(new AnimatorListenerAdapter() {
      @Override
      public final void onAnimationEnd(Animator animation) {
        if (runnable != null) {
          runnable.run();
        }
      }
    });
    animator.start();
  }

  /**
   * Shown pages get the event first, then loading pages.
   */
  public void onReceiveServiceEvent(String eventName, String data, int[] webViewIds) {
    onReceiveServiceEvent(childPages, eventName, data, webViewIds);
    onReceiveServiceEvent(loadingPages, eventName, data, webViewIds);
  }

  private void onReceiveServiceEvent(LinkedList<Page> pages, String eventName, String data, int[] webViewIds) {
    for (int i = 0; i < pages.size(); i++) {
      pages.get(i).onReceiveServiceEvent(eventName, data, webViewIds);
    }
  }
}
