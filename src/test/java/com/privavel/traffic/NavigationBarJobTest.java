/*
 * Checks, under Robolectric, the chrome that a running app builds around its pages: the spinning
 * indicator shown until the entry page reports ready, each page's NavigationBar as set from page
 * config, and the service calls that retitle, recolor and show or hide loading on the current bar.
 * Each test makes its own Harness and drives it by invoking named methods on the service or page
 * dispatcher with a JSON argument and a callback id. It then idles the Harness so that posted UI
 * work runs before the asserts read the views.
 */
package com.privavel.traffic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.privavel.traffic.widget.IndicatorDrawable;
import com.privavel.traffic.widget.NavigationBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The navigation bar API and the page chrome: the NavigationBar of each page and the loading indicator.
 */
@RunWith(RobolectricTestRunner.class)
public class NavigationBarJobTest {

    /**
     * Searches only direct children, not deeper descendants, and returns the first child of the
     * given type or null when none matches. Callers that dereference the result rely on the widget
     * being an immediate child.
     */
    private static <T extends View> T child(ViewGroup group, Class<T> type) {
        for (int i = 0; i < group.getChildCount(); i++) {
            if (type.isInstance(group.getChildAt(i))) {
                return type.cast(group.getChildAt(i));
            }
        }
        return null;
    }

    @Test
    public void indicatorShowsUntilTheEntryPageIsReady() {
        // A Harness that is built but not started, so the entry page has not reported ready and
        // the indicator is still attached and animating.
        Harness h = new Harness();
        ImageView indicator = child(h.app().pageManager, ImageView.class);
        assertNotNull(indicator);
        assertTrue(((IndicatorDrawable) indicator.getDrawable()).isRunning());
        // initReady from the page dispatcher ends the loading state, and the 100 ms idle lets the
        // posted removal run. After that the indicator is detached and its drawable has stopped.
        h.invoke(h.pageDispatcher(), "initReady", "{}", 1);
        h.idle(100);
        assertNull(indicator.getParent());
        assertFalse(((IndicatorDrawable) indicator.getDrawable()).isRunning());
    }

    @Test
    public void barFollowsPageConfigAndBackPops() {
        Harness h = Harness.started();
        NavigationBar bar = h.page().navigationBar;
        assertEquals("Home", String.valueOf(bar.getTitle()));
        assertEquals(0xFF1AAD19, ((ColorDrawable) bar.getBackground()).getColor());
        // The entry page is the root of the stack, so its bar has no back icon.
        assertNull(bar.getNavigationIcon());
        assertTrue(bar.getMaximumHeight() > 0);
        // The bar's layout height covers the status bar plus the bar itself, so page content
        // starts below both. For example, a 24 px status bar and a 56 px bar give a height of 80.
        assertEquals(h.activity.appManager.statusBarHeight + bar.getMaximumHeight(), bar.getLayoutParams().height);

        h.invoke(h.service(), "navigateTo", "{\"url\":\"pages/detail/detail.html\"}", 2);
        h.idle(1000);
        // Read again after the push because each page owns its own bar. The old reference still
        // points at the index page's bar.
        bar = h.page().navigationBar;
        assertEquals("Detail", String.valueOf(bar.getTitle()));
        assertEquals(0xFFFFFFFF, ((ColorDrawable) bar.getBackground()).getColor());
        assertNotNull(bar.getNavigationIcon());
        // The back icon is the bar's ImageButton child, and clicking it pops the detail page so
        // that only the index remains.
        child(bar, ImageButton.class).performClick();
        h.idle(1000);
        assertEquals("pages/index/index.html", h.page().getUrl());
        assertEquals(1, h.app().pageManager.childPages.size());
    }

    @Test
    public void apisChangeTheCurrentBar() {
        Harness h = Harness.started();
        // This reference stays valid across the calls below because they change the current bar in
        // place rather than replacing it.
        NavigationBar bar = h.page().navigationBar;
        h.invoke(h.service(), "setNavigationBarTitle", "{\"title\":\"Renamed\"}", 2);
        assertEquals("setNavigationBarTitle:ok", Harness.callback(h.service(), 2).optString("errMsg"));
        assertEquals("Renamed", String.valueOf(bar.getTitle()));
        h.invoke(h.service(), "setNavigationBarColor", "{\"backgroundColor\":\"#ff0000\",\"frontColor\":\"#000000\"}", 3);
        assertEquals(0xFFFF0000, ((ColorDrawable) bar.getBackground()).getColor());
        ProgressBar loading = child(bar, ProgressBar.class);
        h.invoke(h.service(), "showNavigationBarLoading", "{}", 4);
        assertEquals(View.VISIBLE, loading.getVisibility());
        h.invoke(h.service(), "hideNavigationBarLoading", "{}", 5);
        // Hiding uses GONE rather than INVISIBLE, so the spinner takes no room in the bar.
        assertEquals(View.GONE, loading.getVisibility());
    }
}
