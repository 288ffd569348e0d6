/*
 * Places native views over a page web view in two layers. Fixed views are children of the
 * container itself. Scrolling views sit in scrollView, an inner frame kept at the web view's size
 * and scroll offset so its children move with the page. Views are found again by integer tags,
 * with a block of 100000 values set aside for each type name.
 */
package com.privavel.traffic.page;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.HashMap;

public class WidgetContainer extends FrameLayout {
    /**
     * Type name mapped to its tag base.
     */
    HashMap<String, Integer> mTagMap;

    public FrameLayout scrollView;
    /**
     * Next unused base; it starts at 100000 and grows by 100000 with each new name.
     */
    Integer mTagStart;

    public WidgetContainer(Context context) {
        super(context);
        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        scrollView = new FrameLayout(context);
        mTagMap = new HashMap<>();
        mTagStart = 100 * 1000;
        addView(scrollView);
    }

    /**
     * Searches the container's direct children, where fixed views live, then scrollView's
     * children; deeper descendants are not searched.
     */
    public View viewWithTag(Integer tag) {
        View view = childViewWithTag(this, tag);
        if (view == null) {
            view = childViewWithTag(scrollView, tag);
        }
        return view;
    }

    /**
     * An unknown name gets a new base here as well, so a lookup can register a type.
     */
    public View viewWithTag(String name, Integer tag) {
        return viewWithTag(viewTagStartForType(name) + tag);
    }

    public static View childViewWithTag(ViewGroup container, Integer tag) {
        for (int i = 0; i < container.getChildCount(); i++) {
            View view = container.getChildAt(i);
            // A null tag matches nothing, and Integer equality compares by value.
            if (tag != null && tag.equals(view.getTag())) {
                return view;
            }
        }
        return null;
    }

    public void setTagForChild(View widget, String name, Integer tag) {
        widget.setTag(viewTagStartForType(name) + tag);
    }

    /**
     * Names get bases in order of first use: the first name gets 100000 and the second 200000, so
     * setTagForChild(v, second, 3) tags v with 200003. Tags of two types stay apart only while
     * each per-type tag is below 100000.
     */
    public Integer viewTagStartForType(String name) {
        if (mTagMap.get(name) == null) {
            mTagMap.put(name, mTagStart);
            mTagStart += 100 * 1000;
        }

        return mTagMap.get(name);
    }

    /**
     * Keeps scrollView the size of the given view and scrolled to the same offset, creating layout
     * params if it has none, so scrolling widgets follow the page.
     */
    public final void onScrollChanged(int l, int t, int oldl, int oldt, View view) {
        if (scrollView != null) {
            ViewGroup.LayoutParams params = scrollView.getLayoutParams();
            if (params == null) {
                params = new FrameLayout.LayoutParams(view.getWidth(), view.getHeight());
                scrollView.setLayoutParams(params);
            }
            if (view.getWidth() != params.width || view.getHeight() != params.height) {
                params.width = view.getWidth();
                params.height = view.getHeight();
                scrollView.setLayoutParams(params);
            }
            scrollView.scrollTo(l, t);
        }
    }

    /**
     * Returns false when the web view, its view or the widget is missing. A fixed view is placed
     * in screen terms by subtracting the current scroll: originTop 300 with scrollY 120 gives
     * topMargin 180. A scrolling view keeps page coordinates inside scrollView. A view that
     * already has a parent only gets new layout params and stays in that parent.
     */
    public boolean addView(PageWebView webView, View view, int width, int height, int originLeft,
                           int originTop, boolean fixed) {
        if (webView == null || webView.getView() == null || view == null) {
            return false;
        } else {
            adjustScrollView(webView);
            if (fixed) {
                FrameLayout.LayoutParams layoutParams = new LayoutParams(width, height);
                layoutParams.leftMargin = originLeft - webView.getScrollX();
                layoutParams.topMargin = originTop - webView.getScrollY();
                layoutParams.bottomMargin = 0;
                layoutParams.rightMargin = 0;
                if (view.getParent() != null) {
                    view.setLayoutParams(layoutParams);
                } else {
                    addView(view, layoutParams);
                }
            } else {
                FrameLayout.LayoutParams layoutParams = new LayoutParams(width, height);
                layoutParams.leftMargin = originLeft;
                layoutParams.topMargin = originTop;
                layoutParams.bottomMargin = 0;
                layoutParams.rightMargin = 0;
                if (view.getParent() != null) {
                    view.setLayoutParams(layoutParams);
                } else {
                    scrollView.addView(view, layoutParams);
                }
            }

            return true;
        }
    }

    /**
     * Brings scrollView to the web view's size and scroll offset before placement so page
     * coordinates line up. Each update is skipped when the values already match.
     */
    private void adjustScrollView(PageWebView webView) {
        View target = webView.getView();
        if (scrollView.getWidth() != target.getWidth() || scrollView.getHeight() != target.getHeight()) {
            ViewGroup.LayoutParams params = scrollView.getLayoutParams();

            if (params == null) {
                params = new FrameLayout.LayoutParams(target.getWidth(), target.getHeight());
            } else {
                params.width = target.getWidth();
                params.height = target.getHeight();
            }

            scrollView.setLayoutParams(params);
        }

        if (scrollView.getScrollX() != target.getScrollX() ||
                scrollView.getScrollY() != target.getScrollY()) {
            scrollView.scrollTo(target.getScrollX(), target.getScrollY());
        }
    }

    public FrameLayout getScrollView() {
        return scrollView;
    }
}
