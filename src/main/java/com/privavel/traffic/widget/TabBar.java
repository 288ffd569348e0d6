/*
 * Builds a horizontal strip of tab buttons from a tab bar configuration and keeps their
 * highlighted state in step with the current page. The constructor stores the config, and init
 * lays out a one-pixel border, then a row of equal-width TabBarItem views in list order, and for
 * top bars a second border below that row. A tap on an item only reports its page path to the
 * registered OnSwitchTabListener. Highlighting changes only when switchTab is called, and indexOf
 * maps a path back to its position in the config list.
 */
package com.privavel.traffic.widget;

import android.content.Context;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.privavel.traffic.AppConfig;
import com.privavel.traffic.Util;

import java.util.List;

public class TabBar extends LinearLayout {

    /**
     * Holds the tab items as children in the same order as tabBarConfig.items, so child positions
     * match the indexes from indexOf; it stays null when the config has no items.
     */
    private LinearLayout mTabItemLayout;

    private AppConfig.TabBarConfig tabBarConfig;

    private OnSwitchTabListener mListener;

    public TabBar(Context context, AppConfig.TabBarConfig config) {
        super(context);
        this.tabBarConfig = config;
        init(context);
    }

    private void init(Context context) {
        setOrientation(VERTICAL);
        boolean isTop = tabBarConfig.isTop;
        List<AppConfig.TabBarItemConfig> items = tabBarConfig.items;
        // With no items nothing is added at all, not even the background colour or the border.
        if (items == null || items.isEmpty()) {
            return;
        }
        setBackgroundColor(Util.parseColor(tabBarConfig.backgroundColor));
        View border = new View(context);
        border.setBackgroundColor(Util.parseColor(tabBarConfig.borderColor));
        addView(border,
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1));
        mTabItemLayout = new LinearLayout(context);
        mTabItemLayout.setOrientation(LinearLayout.HORIZONTAL);

        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // Integer division, e.g. a 1080 px screen with 7 items gives 154 px per item and a
        // remainder of 2, so 1 px of padding on each side.
        int itemWidth = (metrics.widthPixels) / items.size();
        // leftover pixels are split between both sides
        int padding = (metrics.widthPixels) % items.size() / 2;
        mTabItemLayout.setPadding(padding, 0, padding, 0);
        addView(mTabItemLayout, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        for (int i = 0; i < items.size(); i++) {
            AppConfig.TabBarItemConfig itemConfig = items.get(i);
            TabBarItem item = new TabBarItem(context, itemConfig, tabBarConfig);
            item.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Only forwards the path; the highlight changes when switchTab is later
                    // called.
                    TabBarItem item = (TabBarItem) v;
                    String pagePath = item.getPagePath();
                    if (mListener != null) {
                        mListener.switchTab(pagePath);
                    }
                }
            });
            mTabItemLayout.addView(item,
                    new LinearLayout.LayoutParams(itemWidth, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        // Top bars get a second border under the row, so the strip is framed above and below.
        if (isTop) {
            View border1 = new View(context);
            border1.setBackgroundColor(Util.parseColor(tabBarConfig.borderColor));
            addView(border1, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, 1));
        }
    }

    public void switchTab(String pagePath) {
        int count = mTabItemLayout.getChildCount();
        for (int i = 0; i < count; i++) {
            TabBarItem item = (TabBarItem) mTabItemLayout.getChildAt(i);
            // Both paths are normalised with Util.appUrlPath before comparing, so each
            // non-matching item is deselected, and several items can end up selected if their
            // paths normalise alike.
            boolean isCurrent = TextUtils.equals(
                    Util.appUrlPath(pagePath), Util.appUrlPath(item.getPagePath()));
            item.setSelected(isCurrent);
        }
    }

    public void setOnSwitchTabListener(OnSwitchTabListener listener) {
        this.mListener = listener;
    }

    /**
     * 获取Page指定item的位置
     *
     * @param pagePath path
     * @return index of the matching tab item, or -1 when none matches
     */
    public final int indexOf(String pagePath) {
        List<AppConfig.TabBarItemConfig> items = tabBarConfig.items;
        pagePath = Util.appUrlPath(pagePath);
        AppConfig.TabBarItemConfig item = null;
        // When nothing matches, item stays null, so -1 is returned.
        for (AppConfig.TabBarItemConfig itemConfig : items) {
            String url = Util.appUrlPath(itemConfig.pagePath);
            // The first matching config wins, so duplicate paths resolve to the lowest index.
            if (url.equals(pagePath)) {
                item = itemConfig;
                break;
            }
        }
        return items.indexOf(item);
    }

    public interface OnSwitchTabListener {

        void switchTab(String pagePath);
    }
}
