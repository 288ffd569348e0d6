/*
 * Drives a started mini app through its bridge. Each test invokes an API by name with JSON
 * arguments and a callback id, and calls idle before reading results that depend on navigation. It
 * then checks the callback's errMsg and the scripts sent to the service or page dispatchers. The
 * routing tests follow the page stack size and the openType in the last onAppRoute event. The
 * event test follows publish between pages and the service, and the mini app test opens a second
 * app and comes back.
 */
package com.privavel.traffic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;

import com.privavel.traffic.page.NavPage;
import com.privavel.traffic.page.Page;
import com.privavel.traffic.page.PageJSDispatcher;
import com.privavel.traffic.page.TabPage;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Page routing, events, other mini apps and acknowledgements: calls made on the WeixinJSCore bridge
 * as the web views make them.
 */
@RunWith(RobolectricTestRunner.class)
public class BridgeJobTest {

    private static String last(List<String> scripts) {
        // An empty list gives "", so a missing event fails the contains assertion instead of
        // throwing.
        return scripts.isEmpty() ? "" : scripts.get(scripts.size() - 1);
    }

    /**
     * Sends a route API whose only argument is url and returns the errMsg of the callback with
     * that id.
     */
    private static String route(Harness h, String url, String api, int id) {
        h.invoke(h.service(), api, "{\"url\":\"" + url + "\"}", id);
        h.idle(1000);
        return Harness.callback(h.service(), id).optString("errMsg");
    }

    @Test
    public void pageRoutingMovesTheStack() {
        Harness h = Harness.started();
        assertTrue(h.page() instanceof TabPage);
        assertTrue(last(Harness.events(h.service(), "onAppRoute")).contains("\"openType\":\"appLaunch\""));

        // navigateTo pushes a NavPage: the stack grows from 1 to 2, and the query id=3 reaches
        // onAppRoute as {"id":"3"}.
        assertEquals("navigateTo:ok", route(h, "pages/detail/detail.html?id=3", "navigateTo", 2));
        assertTrue(h.page() instanceof NavPage);
        assertEquals(2, h.app().pageManager.childPages.size());
        String routed = last(Harness.events(h.service(), "onAppRoute"));
        assertTrue(routed, routed.contains("\"openType\":\"navigateTo\"") && routed.contains("{\"id\":\"3\"}"));
        assertTrue(last(Harness.events(h.service(), "onAppRouteDone")).contains("detail.html"));

        // redirectTo replaces the top page, so the stack stays at 2.
        assertEquals("redirectTo:ok", route(h, "pages/detail/detail.html?id=4", "redirectTo", 3));
        assertEquals(2, h.app().pageManager.childPages.size());
        assertTrue(last(Harness.events(h.service(), "onAppRoute")).contains("\"openType\":\"redirectTo\""));

        h.invoke(h.service(), "navigateBack", "{\"delta\":1}", 4);
        h.idle(1000);
        assertEquals("pages/index/index.html", h.page().getUrl());
        assertTrue(last(Harness.events(h.service(), "onAppRoute")).contains("\"openType\":\"navigateBack\""));

        // a tab bar click switches tabs within the one TabPage
        TabPage tabPage = (TabPage) h.page();
        // Child 1 of the tab bar holds the items, and item 1 opens pages/list/list.html.
        ViewGroup items = (ViewGroup) tabPage.tabBar.getChildAt(1);
        items.getChildAt(1).performClick();
        h.idle(1000);
        assertSame(tabPage, h.page());
        assertEquals("pages/list/list.html", h.page().getUrl());
        assertTrue(last(Harness.events(h.service(), "onAppRoute")).contains("\"openType\":\"switchTab\""));
        assertEquals("switchTab:ok", route(h, "pages/index/index.html", "switchTab", 5));
        assertEquals("pages/index/index.html", h.page().getUrl());

        // reLaunch cuts the stack down to one page.
        assertEquals("reLaunch:ok", route(h, "pages/detail/detail.html", "reLaunch", 6));
        assertEquals(1, h.app().pageManager.childPages.size());
        assertTrue(last(Harness.events(h.service(), "onAppRoute")).contains("\"openType\":\"reLaunch\""));
    }

    @Test
    public void routingRefusesTheWrongKindOfPage() {
        Harness h = Harness.started();
        // The tab page is recognised with or without a leading slash and a query string.
        assertEquals("navigateTo:fail can not navigate to a tab bar page", route(h, "pages/list/list.html", "navigateTo", 2));
        assertEquals("redirectTo:fail can not redirect to a tab bar page", route(h, "/pages/list/list.html?a=1", "redirectTo", 3));
        assertEquals("switchTab:fail can not switch to non-TabBar page", route(h, "pages/detail/detail.html", "switchTab", 4));
        assertEquals("pages/index/index.html", h.page().getUrl());
        // the tab page holds the tab bar's pages only
        assertFalse(h.page().containsUrl("pages/detail/detail.html"));
        // After three refusals, the stack still holds only the launch page.
        assertEquals(1, h.app().pageManager.childPages.size());
    }

    @Test
    public void eventsPassBetweenPageAndService() {
        Harness h = Harness.started();
        PageJSDispatcher index = h.pageDispatcher();
        h.invoke(h.service(), "navigateTo", "{\"url\":\"pages/detail/detail.html\"}", 2);
        h.idle(1000);
        PageJSDispatcher detail = h.pageDispatcher();
        assertNotSame(index, detail);

        // A page event with an empty target list goes to the service, which receives the sender's
        // hashCode after the data.
        h.publish(detail, "custom", "{\"a\":1}", "[]");
        assertTrue(last(Harness.events(h.service(), "custom")).contains("{\"a\":1}, " + detail.hashCode()));

        // From the service, a list naming detail's hashCode reaches only that page; the index page
        // sees nothing.
        h.publish(h.service(), "reply", "{\"b\":2}", "[" + detail.hashCode() + "]");
        assertTrue(last(Harness.events(detail, "reply")).contains("{\"b\":2}"));
        assertTrue(Harness.events(index, "reply").isEmpty());

        // An empty list from the service reaches every page exactly once.
        h.publish(h.service(), "all", "{}", "[]");
        assertEquals(1, Harness.events(index, "all").size());
        assertEquals(1, Harness.events(detail, "all").size());
    }

    @Test
    public void otherMiniAppsOpenAndGoBack() {
        Harness h = Harness.started();
        ServiceJSDispatcher first = h.service();
        // An unknown appId fails at once, with no idle needed.
        h.invoke(first, "navigateToMiniProgram", "{\"appId\":\"wx_unknown\"}", 2);
        assertEquals("navigateToMiniProgram:fail Can't find app", Harness.callback(first, 2).optString("errMsg"));

        h.invoke(first, "navigateToMiniProgram", "{\"appId\":\"wxa1000000000002\",\"extraData\":{\"k\":1}}", 3);
        h.idle(1000);
        assertEquals("navigateToMiniProgram:ok", Harness.callback(first, 3).optString("errMsg"));
        Service second = h.app();
        assertEquals("wxa1000000000002", second.resource.appId);
        // The second app's first script assigns __wxConfig. Stripping that prefix and the trailing
        // semicolon leaves JSON whose appLaunchInfo carries scene 1037 and the first app as
        // referrer, with its extraData.
        JSONObject launch = Util.JSONObject(Harness.scripts(second.jsDispatcher).get(0)
                .replaceFirst("^var __wxConfig = ", "").replaceFirst(";$", "")).optJSONObject("appLaunchInfo");
        assertEquals(1037, launch.optInt("scene"));
        assertEquals("wxa1000000000001", launch.optJSONObject("referrerInfo").optString("appId"));
        assertEquals(1, launch.optJSONObject("referrerInfo").optJSONObject("extraData").optInt("k"));
        Page shown = h.page();
        // initReady from the second app sets its title on the page shown when it opened, and the
        // first app gets an onAppEnterBackground event mentioning launchMiniProgram.
        h.invoke(second.jsDispatcher, "initReady", "{}", 1);
        h.idle(1000);
        assertEquals("Second App", String.valueOf(shown.navigationBar.getTitle()));
        assertTrue(last(Harness.events(first, "onAppEnterBackground")).contains("launchMiniProgram"));

        // Going back makes the first service current again. Its foreground event names the second
        // app, scene 1038 and the extraData handed back.
        h.invoke(second.jsDispatcher, "navigateBackMiniProgram", "{\"extraData\":{\"r\":2}}", 4);
        h.idle(1000);
        assertSame(first, h.service());
        String fg = last(Harness.events(first, "onAppEnterForeground"));
        assertTrue(fg, fg.contains("\"scene\":1038") && fg.contains("\"appId\":\"wxa1000000000002\"") && fg.contains("{\"r\":2}"));
    }

    @Test
    public void acknowledgementsReplyOk() {
        Harness h = Harness.started();
        int id = 10;
        for (String api : new String[]{"getAppConfig", "reportIDKey", "reportRealtimeAction"}) {
            // ++id gives these calls ids 11, 12 and 13.
            h.invoke(h.service(), api, "{}", ++id);
            assertEquals(api + ":ok", Harness.callback(h.service(), id).optString("errMsg"));
        }
        // An API name with no handler fails with "not supported".
        h.invoke(h.service(), "noSuchApi", "{}", 20);
        assertEquals("noSuchApi:fail not supported", Harness.callback(h.service(), 20).optString("errMsg"));
    }
}
