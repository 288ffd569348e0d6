/*
 * Tests the native UI that mini-app scripts request through the bridge: each test starts a
 * launcher with Harness.started and sends a call to the service or page dispatcher with a callback
 * id. It then inspects the views, dialogs, popups or started activities that the call produced,
 * along with the callback or events recorded for that id. Time is advanced with h.idle, so timed
 * behaviour such as toast duration or refresh scrolling runs in fixed steps. Small helpers read
 * errMsg and the last recorded script, find the toast, open the action-sheet activity, simulate a
 * pull gesture and fire page-finished for an HTML web view.
 */
package com.privavel.traffic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.widget.FrameLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.privavel.traffic.activity.ActionSheetAlertActivity;
import com.privavel.traffic.api.webview.widget.HtmlWebView;
import com.privavel.traffic.api.webview.widget.TextField;
import com.privavel.traffic.page.PageJSDispatcher;
import com.privavel.traffic.widget.NavigationBar;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * Toast, modal, action sheet, pull-down refresh, native inputs and HTML web view: native UI asked
 * for through the WeixinJSCore bridge.
 */
@RunWith(RobolectricTestRunner.class)
public class UiJobTest {

    /**
     * Gives null while no callback has been recorded for the id, which lets a test assert that a
     * request is still unanswered.
     */
    private static String errMsg(JSDispatcher dispatcher, int id) {
        JSONObject res = Harness.callback(dispatcher, id);
        return res == null ? null : res.optString("errMsg");
    }

    /**
     * An empty list gives an empty string, so a contains check fails instead of throwing.
     */
    private static String last(List<String> scripts) {
        return scripts.isEmpty() ? "" : scripts.get(scripts.size() - 1);
    }

    /**
     * Looks the toast up under the app manager on every call, so null means it has left the view
     * tree.
     */
    private static View toast(Harness h) {
        return h.activity.appManager.findViewById(R.id.toast_main_layout);
    }

    /**
     * The toast is added as the topmost child of the app manager; with duration 1500 it is still
     * present after 1400 ms and gone after 1600 ms.
     */
    @Test
    public void toastShowsOverTheAppUntilItsDurationEnds() {
        Harness h = Harness.started();
        AppManager root = h.activity.appManager;
        h.invoke(h.service(), "showToast", "{\"title\":\"Saved\",\"icon\":\"success\",\"duration\":1500}", 2);
        assertEquals("showToast:ok", errMsg(h.service(), 2));
        View toast = toast(h);
        assertSame(toast, root.getChildAt(root.getChildCount() - 1));
        assertEquals("Saved", ((TextView) toast.findViewById(R.id.toast_text)).getText().toString());
        // Without mask the toast does not take clicks, so touches reach the page below.
        assertFalse(toast.isClickable());
        h.idle(1400);
        assertNotNull(toast(h));
        h.idle(200);
        assertNull(toast(h));
    }

    @Test
    public void toastLoadingWaitsThenUpdatesAndHides() {
        Harness h = Harness.started();
        h.invoke(h.service(), "showToast", "{\"title\":\"Loading\",\"icon\":\"loading\"}", 2);
        View toast = toast(h);
        assertEquals(View.VISIBLE, toast.findViewById(R.id.loading).getVisibility());
        assertEquals(View.GONE, toast.findViewById(R.id.toast_img).getVisibility());
        h.idle(5000);
        assertSame(toast, toast(h));

        // a second showToast updates the toast on screen and restarts its clock (500 ms by default)
        h.invoke(h.service(), "showToast", "{\"title\":\"Done\"}", 3);
        assertEquals("showToast:ok", errMsg(h.service(), 3));
        assertSame(toast, toast(h));
        assertEquals("Done", ((TextView) toast.findViewById(R.id.toast_text)).getText().toString());
        assertEquals(View.VISIBLE, toast.findViewById(R.id.toast_img).getVisibility());
        // The default is 500 ms: after 600 ms the updated toast is gone. This also shows that its
        // clock restarted at the second call, not at the first.
        h.idle(600);
        assertNull(toast(h));

        // a mask takes the touches meant for the page
        h.invoke(h.service(), "showToast", "{\"title\":\"Wait\",\"mask\":true,\"duration\":10000}", 4);
        // With mask the toast takes clicks itself; hideToast removes it at once, although 10000 ms
        // remain.
        assertTrue(toast(h).isClickable());
        h.invoke(h.service(), "hideToast", "{}", 5);
        assertEquals("hideToast:ok", errMsg(h.service(), 5));
        assertNull(toast(h));
    }

    @Test
    public void modalReportsTheButtonPressed() {
        Harness h = Harness.started();
        h.invoke(h.service(), "showModal", "{\"title\":\"Fine\",\"content\":\"Pay it now?\",\"showCancel\":true,\"confrimText\":\"Pay\"}", 2);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Pay it now?", ((TextView) dialog.findViewById(R.id.modal_content_tv)).getText().toString());
        TextView confirm = (TextView) dialog.findViewById(R.id.modal_confirm_btn);
        assertEquals("Pay", confirm.getText().toString());
        confirm.performClick();
        // The callback is read only after the looper has run for 100 ms.
        h.idle(100);
        JSONObject res = Harness.callback(h.service(), 2);
        assertEquals("showModal:ok", res.optString("errMsg"));
        assertEquals(1, res.optInt("confirm"));
        assertEquals(0, res.optInt("cancel"));
        assertFalse(dialog.isShowing());

        // Cancel gives the mirror answer: confirm 0, cancel 1, with errMsg still ok.
        h.invoke(h.service(), "showModal", "{\"content\":\"Again?\",\"showCancel\":true}", 3);
        ShadowDialog.getLatestDialog().findViewById(R.id.modal_cancel_btn).performClick();
        h.idle(100);
        res = Harness.callback(h.service(), 3);
        assertEquals("showModal:ok", res.optString("errMsg"));
        assertEquals(0, res.optInt("confirm"));
        assertEquals(1, res.optInt("cancel"));
    }

    @Test
    public void modalIsOneAtATimeAndHidesCancelUnlessAsked() {
        Harness h = Harness.started();
        h.invoke(h.service(), "showModal", "{\"content\":\"Only OK\"}", 2);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(View.GONE, dialog.findViewById(R.id.modal_cancel_btn).getVisibility());
        assertEquals(View.GONE, dialog.findViewById(R.id.modal_title_tv).getVisibility());
        h.invoke(h.service(), "showModal", "{\"content\":\"Second\"}", 3);
        assertEquals("showModal:fail showed", errMsg(h.service(), 3));
        dialog.findViewById(R.id.modal_confirm_btn).performClick();
        h.invoke(h.service(), "showModal", "{\"content\":\"Third\"}", 4);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().findViewById(R.id.modal_confirm_btn).performClick();
        assertEquals(1, Harness.callback(h.service(), 4).optInt("confirm"));
    }

    /** Starts the activity showActionSheet asked for, gives its window focus, returns the popup. */
    private static PopupWindow openSheet(Harness h) {
        // The sheet is not drawn in the calling activity; showActionSheet starts
        // ActionSheetAlertActivity, and that intent is taken here to build it.
        Intent intent = shadowOf(h.activity).getNextStartedActivity();
        assertEquals(ActionSheetAlertActivity.class.getName(), intent.getComponent().getClassName());
        // setup runs the activity to resumed; focus is given afterwards and only then is the popup
        // read.
        Robolectric.buildActivity(ActionSheetAlertActivity.class, intent).setup().windowFocusChanged(true);
        PopupWindow pop = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(pop.isShowing());
        return pop;
    }

    @Test
    public void actionSheetReportsTheTappedItemOrCancel() {
        Harness h = Harness.started();
        h.invoke(h.service(), "showActionSheet", "{\"itemList\":[\"Call\",\"Map\",\"Share\"],\"itemColor\":\"#ff0000\"}", 2);
        ViewGroup items = (ViewGroup) openSheet(h).getContentView().findViewById(R.id.item_list_layout);
        assertEquals(3, items.getChildCount());
        TextView map = (TextView) items.getChildAt(1).findViewById(R.id.action_item_btn);
        assertEquals("Map", map.getText().toString());
        // While the first sheet is open, this call under id 9 fails at once, and the open sheet
        // still answers id 2 after the tap.
        h.invoke(h.service(), "showActionSheet", "{\"itemList\":[\"Other\"]}", 9);
        assertEquals("showActionSheet:fail showed", errMsg(h.service(), 9));
        map.performClick();
        h.idle(100);
        JSONObject res = Harness.callback(h.service(), 2);
        assertEquals("showActionSheet:ok", res.optString("errMsg"));
        assertEquals(1, res.optInt("tapIndex"));

        h.invoke(h.service(), "showActionSheet", "{\"itemList\":[\"Call\"]}", 3);
        openSheet(h).getContentView().findViewById(R.id.btn_cancel).performClick();
        h.idle(100);
        assertEquals("showActionSheet:cancel", errMsg(h.service(), 3));

        h.invoke(h.service(), "showActionSheet", "{\"itemList\":[]}", 4);
        assertEquals("showActionSheet:fail itemList is empty", errMsg(h.service(), 4));
    }

    @Test
    public void actionSheetShowsOnceAndAnswersOnlyItsOwnCall() {
        Harness h = Harness.started();
        h.invoke(h.service(), "showActionSheet", "{\"itemList\":[\"Call\"]}", 5);
        Intent intent = shadowOf(h.activity).getNextStartedActivity();
        ActivityController<ActionSheetAlertActivity> first = Robolectric.buildActivity(ActionSheetAlertActivity.class, intent).setup().windowFocusChanged(true);
        PopupWindow pop = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        // the notification shade pulled down and pushed back up
        first.windowFocusChanged(false).windowFocusChanged(true);
        assertSame(pop, shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow());
        pop.getContentView().findViewById(R.id.action_item_btn).performClick();
        assertEquals("showActionSheet:ok", errMsg(h.service(), 5));
        // the script opens the next sheet at once; the first activity is destroyed after that
        h.invoke(h.service(), "showActionSheet", "{\"itemList\":[\"Map\"]}", 6);
        // Destroying the first activity after the second request must not answer id 6, so no
        // callback exists for it until the new sheet's item is tapped.
        first.pause().stop().destroy();
        assertNull(errMsg(h.service(), 6));
        openSheet(h).getContentView().findViewById(R.id.action_item_btn).performClick();
        assertEquals("showActionSheet:ok", errMsg(h.service(), 6));
    }

    /** A finger pulling the page down by distance pixels, then letting go. */
    private static void pull(View layout, float distance) {
        // All events share down time t. Each move comes 10 ms after the last and adds a tenth of
        // distance, so for 600 the y goes 110, 170 and so on up to 650, and the up event lands at
        // 650 at t+110.
        long t = SystemClock.uptimeMillis();
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 50, 0));
        for (int i = 1; i <= 10; i++) {
            layout.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, 100, 50 + distance * i / 10, 0));
        }
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t + 110, MotionEvent.ACTION_UP, 100, 50 + distance, 0));
    }

    /**
     * Robolectric's clock stands still while the looper idles, and ultra-ptr's scroller posts itself
     * again until its duration has passed: with zero durations each scroll is a single step.
     */
    private static PageJSDispatcher stillClock(PageJSDispatcher page) {
        page.refreshLayout.setDurationToClose(0);
        page.refreshLayout.setDurationToCloseHeader(0);
        return page;
    }

    @Test
    public void pullDownRefreshReachesTheService() {
        Harness h = Harness.started();
        h.invoke(h.service(), "navigateTo", "{\"url\":\"pages/detail/detail.html\"}", 2);
        h.idle(1000);
        PageJSDispatcher page = stillClock(h.pageDispatcher());
        h.invoke(h.service(), "startPullDownRefresh", "{}", 3);
        assertEquals("startPullDownRefresh:ok", errMsg(h.service(), 3));
        assertTrue(page.refreshLayout.isRefreshing());
        List<String> refreshes = Harness.events(h.service(), "onPullDownRefresh");
        assertEquals(1, refreshes.size());
        // The event carries the page dispatcher's hashCode as one of its comma-separated
        // arguments, which ties the refresh to that page.
        assertTrue(refreshes.get(0).contains(", " + page.hashCode() + ", "));
        h.invoke(h.service(), "stopPullDownRefresh", "{}", 4);
        assertEquals("stopPullDownRefresh:ok", errMsg(h.service(), 4));
        // Stopping only ends the refresh once the looper has run, so 2000 ms are idled before the
        // check.
        h.idle(2000);
        assertFalse(page.refreshLayout.isRefreshing());

        // A 600-pixel pull by hand sends a second event, taking the count from 1 to 2, and leaves
        // the layout refreshing.
        pull(page.refreshLayout, 600);
        h.idle(100);
        assertEquals(2, Harness.events(h.service(), "onPullDownRefresh").size());
        assertTrue(page.refreshLayout.isRefreshing());
    }

    @Test
    public void pullDownRefreshFollowsThePageConfig() {
        Harness h = Harness.started();
        PageJSDispatcher index = stillClock(h.pageDispatcher());
        h.invoke(h.service(), "startPullDownRefresh", "{}", 2);
        assertEquals("startPullDownRefresh:fail not support", errMsg(h.service(), 2));
        pull(index.refreshLayout, 600);
        h.idle(100);
        assertTrue(Harness.events(h.service(), "onPullDownRefresh").isEmpty());

        // the list tab enables it in app-config.json
        h.invoke(h.service(), "switchTab", "{\"url\":\"pages/list/list.html\"}", 3);
        h.idle(1000);
        assertEquals("pages/list/list.html", h.page().getUrl());
        // h.pageDispatcher now returns the list page's dispatcher, so the zero durations must be
        // set on it again.
        stillClock(h.pageDispatcher());
        h.invoke(h.service(), "startPullDownRefresh", "{}", 4);
        assertEquals("startPullDownRefresh:ok", errMsg(h.service(), 4));
        assertTrue(last(Harness.events(h.service(), "onPullDownRefresh")).contains(", " + h.pageDispatcher().hashCode() + ", "));
    }

    @Test
    public void nativeInputReportsTypingToBothSides() {
        Harness h = Harness.started();
        PageJSDispatcher page = h.pageDispatcher();
        h.invoke(page, "showKeyboard", "{\"placeholder\":\"Plate\",\"data\":\"plate\",\"style\":{\"left\":10,\"top\":20,\"width\":200,\"height\":40}}", 2);
        h.idle(200);
        JSONObject shown = Harness.callback(page, 2);
        assertEquals("showKeyboard:ok", shown.optString("errMsg"));
        int id = shown.optInt("inputId");
        TextField field = (TextField) page.widgetContainer.viewWithTag("input", id);
        assertSame(page.widgetContainer.scrollView, field.getParent());
        assertTrue(field.isFocused());
        assertEquals("Plate", field.getHint().toString());
        assertTrue(last(Harness.events(page, "onKeyboardShow")).contains("{\"inputId\":" + id + "}"));

        // the finger that types puts the window in touch mode, where a cleared field keeps no focus
        field.getViewRootImpl().touchModeChanged(true);
        h.idle(10);
        assertTrue(field.isFocused());
        field.append("AB1");
        String change = last(Harness.events(h.service(), "onKeyboardValueChange"));
        assertTrue(change, change.contains("\"value\":\"AB1\"") && change.contains("\"inputId\":" + id)
                && change.contains("\"data\":\"plate\"") && change.contains(", " + page.hashCode() + ", "));
        // The count taken here is compared after setKeyboardValue and updateInput, so changes made
        // from script must send no onKeyboardValueChange of their own.
        int changes = Harness.events(h.service(), "onKeyboardValueChange").size();

        // Cursor 2 puts the selection end after AB inside AB12.
        h.invoke(h.service(), "setKeyboardValue", "{\"inputId\":" + id + ",\"value\":\"AB12\",\"cursor\":2}", 3);
        assertEquals("setKeyboardValue:ok", errMsg(h.service(), 3));
        assertEquals("AB12", field.getText().toString());
        assertEquals(2, field.getSelectionEnd());
        // updateInput sent to the page changes the value and the placeholder of the same field.
        h.invoke(page, "updateInput", "{\"inputId\":" + id + ",\"value\":\"CD\",\"placeholder\":\"Other\"}", 4);
        assertEquals("CD", field.getText().toString());
        assertEquals("Other", field.getHint().toString());
        assertEquals(changes, Harness.events(h.service(), "onKeyboardValueChange").size());

        // Hiding clears focus and sends onKeyboardComplete with the current value CD. After that,
        // an updateInput with an empty value leaves the field without a parent.
        h.invoke(page, "hideKeyboard", "{\"inputId\":" + id + "}", 5);
        assertEquals("hideKeyboard:ok", errMsg(page, 5));
        assertFalse(field.isFocused());
        String done = last(Harness.events(page, "onKeyboardComplete"));
        assertTrue(done, done.contains("\"value\":\"CD\"") && done.contains("\"inputId\":" + id));
        h.invoke(page, "updateInput", "{\"inputId\":" + id + ",\"value\":\"\"}", 6);
        assertNull(field.getParent());
    }

    @Test
    public void textAreaIsPlacedFocusedUpdatedAndRemoved() {
        Harness h = Harness.started();
        PageJSDispatcher page = h.pageDispatcher();
        String style = "\"style\":{\"left\":5,\"top\":30,\"width\":100,\"height\":80}";
        h.invoke(page, "insertTextArea", "{\"inputId\":7,\"value\":\"note\",\"cursor\":4,\"fixed\":true," + style + "}", 2);
        assertEquals(7, Harness.callback(page, 2).optInt("inputId"));
        TextField area = (TextField) page.widgetContainer.viewWithTag("textarea", 7);
        assertSame(page.widgetContainer, area.getParent());
        int top = ((FrameLayout.LayoutParams) area.getLayoutParams()).topMargin;
        assertEquals(Util.dip2px(h.activity, 30) - page.webView.getScrollY(), top);

        // replace swaps only the top value, because left 5, width 100 and height 80 contain no 30.
        h.invoke(page, "updateTextArea", "{\"inputId\":7,\"fixed\":true," + style.replace("30", "60") + "}", 3);
        assertEquals("updateTextArea:ok", errMsg(page, 3));
        assertEquals(Util.dip2px(h.activity, 60), ((FrameLayout.LayoutParams) area.getLayoutParams()).topMargin);
        // No text area has inputId 8, so the update fails.
        h.invoke(page, "updateTextArea", "{\"inputId\":8}", 4);
        assertEquals("updateTextArea:fail fail", errMsg(page, 4));

        // showKeyboard with an existing inputId focuses that text area instead of creating a
        // field, and answers with the same id.
        h.invoke(page, "showKeyboard", "{\"inputId\":7}", 5);
        h.idle(200);
        assertEquals(7, Harness.callback(page, 5).optInt("inputId"));
        assertTrue(area.isFocused());
        assertTrue(last(Harness.events(page, "onKeyboardShow")).contains("{\"inputId\":7}"));
        area.append("!");
        assertTrue(last(Harness.events(h.service(), "onKeyboardValueChange")).contains("\"value\":\"note!\""));
        // without an inputId, hideKeyboard finds the focused field
        h.invoke(h.service(), "hideKeyboard", "{}", 6);
        assertEquals("hideKeyboard:ok", errMsg(h.service(), 6));
        assertTrue(last(Harness.events(page, "onKeyboardComplete")).contains("\"value\":\"note!\""));
        // focused again after the user made the text shorter than the cursor
        area.getViewRootImpl().touchModeChanged(true);
        h.invoke(page, "showKeyboard", "{\"inputId\":7}", 8);
        h.idle(200);
        // The text is now 2 characters, shorter than the cursor 4 given at insert; after the next
        // focus the selection end is 2, the text length.
        area.setText("no");
        h.invoke(h.service(), "hideKeyboard", "{}", 9);
        assertFalse(area.isFocused());
        h.invoke(page, "showKeyboard", "{\"inputId\":7}", 10);
        h.idle(200);
        assertTrue(area.isFocused());
        assertEquals(2, area.getSelectionEnd());

        // Removing detaches the area from the container.
        h.invoke(page, "removeTextArea", "{\"inputId\":7}", 7);
        assertEquals("removeTextArea:ok", errMsg(page, 7));
        assertNull(area.getParent());
    }

    /**
     * Returns the first ProgressBar child of the bar, which the HTML test treats as its loading
     * indicator, or null if the bar has none.
     */
    private static ProgressBar navLoading(NavigationBar bar) {
        for (int i = 0; i < bar.getChildCount(); i++) {
            if (bar.getChildAt(i) instanceof ProgressBar) {
                return (ProgressBar) bar.getChildAt(i);
            }
        }
        return null;
    }

    /**
     * The shadow web view does not finish loads by itself, so the client's onPageFinished is
     * called here with the last loaded URL to end the loading state.
     */
    private static void pageFinished(HtmlWebView html) {
        android.webkit.WebView inner = (android.webkit.WebView) html.getView();
        Harness.shadow(html).getWebViewClient().onPageFinished(inner, Harness.shadow(html).getLastLoadedUrl());
    }

    @Test
    public void htmlWebViewLoadsItsSourceUnderTheNavigationBarLoading() {
        Harness h = Harness.started();
        PageJSDispatcher page = h.pageDispatcher();
        ProgressBar loading = navLoading(h.page().navigationBar);
        h.invoke(page, "insertHTMLWebView", "{\"htmlId\":3,\"src\":\"https://news.example/a.html\"}", 2);
        assertEquals("insertHTMLWebView:ok", errMsg(page, 2));
        HtmlWebView html = (HtmlWebView) page.widgetContainer.viewWithTag("webView", 3);
        assertSame(page.widgetContainer, html.getParent());
        assertEquals("https://news.example/a.html", Harness.shadow(html).getLastLoadedUrl());
        assertEquals(View.VISIBLE, loading.getVisibility());
        pageFinished(html);
        assertEquals(View.GONE, loading.getVisibility());

        // a secure page loads no plain-http content
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, html.getSettings().getMixedContentMode());
        // htmlId 9 was never inserted, so nothing is loaded and the call fails.
        h.invoke(page, "updateHTMLWebView", "{\"htmlId\":9,\"src\":\"https://news.example/b.html\"}", 5);
        assertEquals("updateHTMLWebView:fail not found", errMsg(page, 5));

        h.invoke(page, "updateHTMLWebView", "{\"htmlId\":3,\"src\":\"https://news.example/b.html\"}", 3);
        assertEquals("updateHTMLWebView:ok", errMsg(page, 3));
        assertEquals("https://news.example/b.html", Harness.shadow(html).getLastLoadedUrl());
        assertEquals(View.VISIBLE, loading.getVisibility());
        pageFinished(html);
        assertEquals(View.GONE, loading.getVisibility());

        h.invoke(page, "removeHTMLWebView", "{\"htmlId\":3}", 4);
        assertEquals("removeHTMLWebView:ok", errMsg(page, 4));
        assertNull(html.getParent());
    }
}
