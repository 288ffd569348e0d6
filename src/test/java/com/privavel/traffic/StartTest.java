package com.privavel.traffic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.privavel.traffic.page.Page;
import com.privavel.traffic.page.TabPage;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The launcher starts the first app of the manifest and shows its entry page. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void start() {
        Harness h = new Harness();
        Service app = h.app();
        assertEquals("wxa1000000000001", app.resource.appId);

        // service web view: the config first, then runtime + facade + app script in one string
        List<String> service = Harness.scripts(h.service());
        assertTrue(service.get(0).startsWith("var __wxConfig = {"));
        assertTrue(service.get(0).contains("\"entryPagePath\":\"pages\\/index\\/index.html\""));
        assertTrue(service.get(0).contains("\"scene\":1001"));
        String scripts = service.get(1);
        assertTrue(scripts.indexOf("var WeixinJSBridge") < scripts.indexOf("var wx = {}"));
        assertTrue(scripts.indexOf("var wx = {}") < scripts.indexOf("Page('pages/index/index.html'"));
        assertTrue(scripts.endsWith(";11111;"));

        // page web view: config, then the page runtime, then the page content
        String page = String.join("\n", Harness.scripts(h.pageDispatcher()));
        int config = page.indexOf("var __wxConfig"), runtime = page.indexOf("WeixinJSBridge.invoke('initReady'");
        assertTrue(config >= 0 && config < runtime && runtime < page.indexOf("document.createElement('page')"));

        // the entry page waits for its initReady (the fallback timeout is 5 s)
        h.idle(100);
        assertTrue(app.pageManager.childPages.isEmpty());
        h.invoke(h.pageDispatcher(), "initReady", "{}", 1);
        h.idle(100);
        Page shown = app.pageManager.childPages.getFirst();
        assertTrue(shown instanceof TabPage);
        assertEquals("pages/index/index.html", shown.getUrl());
        assertEquals("Home", String.valueOf(shown.navigationBar.getTitle()));
        assertEquals(1, Harness.events(h.service(), "onAppRoute").size());
        assertTrue(Harness.events(h.service(), "onAppRoute").get(0).contains("\"openType\":\"appLaunch\""));

        // stop / start of the activity
        h.controller.pause().stop();
        h.controller.restart().resume();
        List<String> bg = Harness.events(h.service(), "onAppEnterBackground");
        assertEquals(1, bg.size());
        assertTrue(bg.get(0).contains("{\"mode\":\"hide\"}"));
        assertEquals(1, Harness.events(h.service(), "onAppEnterForeground").size());

        // back with the only page of the only app: the task goes to the background, nothing closes
        h.activity.onBackPressed();
        assertTrue(shadowOf(h.activity).isTaskMovedToBack());
        assertFalse(h.activity.isFinishing());
        assertEquals(1, app.pageManager.childPages.size());
    }
}
