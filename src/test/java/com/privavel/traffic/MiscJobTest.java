/*
 * Exercises smaller bridge APIs and the page web view's resource loading. Each test starts the
 * launcher with Harness.started(); synchronous APIs are read from the value invoke returns, the
 * others from the callback script for their id. Resource tests call the page web view's client
 * directly with urls and compare the bytes served, or expect null where nothing may be served.
 */
package com.privavel.traffic;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.webkit.WebResourceResponse;
import android.webkit.WebViewClient;

import com.privavel.traffic.api.file.FileManager;
import com.tencent.smtt.sdk.WebView;

import java.io.File;
import java.io.FileOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * System info, clipboard, region data, outside links and page resources, called on the WeixinJSCore
 * bridge as the web views call it.
 */
@RunWith(RobolectricTestRunner.class)
public class MiscJobTest {

    /**
     * The qualifiers give a 360x640 dp screen at xxhdpi, so pixelRatio is 3.0 and width is 360.
     * The window is expected 48 shorter than the screen. Only the asynchronous getSystemInfo
     * carries language, here fr-FR from the locale.
     */
    @Test
    @Config(qualifiers = "fr-rFR-w360dp-h640dp-xxhdpi")
    public void systemInfoDescribesTheDevice() throws Exception {
        Harness h = Harness.started();
        JSONObject sync = new JSONObject(h.invoke(h.service(), "getSystemInfoSync", "{}", 2));
        assertEquals("getSystemInfoSync:ok", sync.getString("errMsg"));
        assertEquals(Build.BRAND, sync.getString("brand"));
        assertEquals(Build.MODEL, sync.getString("model"));
        assertEquals(3.0, sync.getDouble("pixelRatio"), 0.001);
        assertEquals(360, sync.getInt("screenWidth"));
        assertEquals(360, sync.getInt("windowWidth"));
        assertEquals(sync.getInt("screenHeight") - 48, sync.getInt("windowHeight"));
        assertEquals("Android " + Build.VERSION.RELEASE, sync.getString("system"));
        assertEquals(h.activity.getPackageName(), sync.getString("appId"));
        assertEquals("android", sync.getString("platform"));
        assertFalse(sync.has("language"));

        JSONObject info = new JSONObject(h.invoke(h.service(), "getSystemInfo", "{}", 3));
        assertEquals("getSystemInfo:ok", info.getString("errMsg"));
        assertEquals("fr-FR", info.getString("language"));
        assertEquals(360, info.getInt("screenWidth"));
    }

    /**
     * An empty clipboard still answers ok, with data "". The text mixes non-ASCII characters and
     * quotes, and JSONObject.quote escapes it into the arguments so it round-trips unchanged.
     */
    @Test
    public void clipboardRoundTripsText() {
        Harness h = Harness.started();
        h.invoke(h.service(), "getClipboardData", "{}", 2);
        JSONObject empty = Harness.callback(h.service(), 2);
        assertEquals("getClipboardData:ok", empty.optString("errMsg"));
        assertEquals("", empty.optString("data"));

        String text = "粤B 12345 \"fine\"";
        h.invoke(h.service(), "setClipboardData", "{\"data\":" + JSONObject.quote(text) + "}", 3);
        assertEquals("setClipboardData:ok", Harness.callback(h.service(), 3).optString("errMsg"));
        h.invoke(h.service(), "getClipboardData", "{}", 4);
        assertEquals(text, Harness.callback(h.service(), 4).optString("data"));
    }

    /**
     * Called on the page dispatcher; the answer's data must equal the js/address.bp asset read as
     * a string and parse as a non-empty JSON array.
     */
    @Test
    public void regionDataIsTheAddressResource() throws Exception {
        Harness h = Harness.started();
        h.invoke(h.pageDispatcher(), "getRegionData", "{}", 2);
        JSONObject res = Harness.callback(h.pageDispatcher(), 2);
        assertEquals("getRegionData:ok", res.getString("errMsg"));
        String expected = Resource.readString(h.activity.getAssets().open("js/address.bp"));
        assertEquals(expected, res.getString("data"));
        assertTrue(new JSONArray(res.getString("data")).length() > 0);
    }

    /**
     * optBoolean defaults to true in the negative checks, so a missing canOpen fails them. With no
     * activity for https the answer is false; after registering one with a VIEW, DEFAULT and https
     * filter it is true, while a geo: url still matches nothing. openURL must start a VIEW intent
     * with FLAG_ACTIVITY_NEW_TASK.
     */
    @Test
    public void outsideLinksOpenThroughAViewIntent() {
        Harness h = Harness.started();
        String args = "{\"url\":\"https://roads.example/fine?id=7\"}";
        h.invoke(h.service(), "ma_canOpenURL", args, 2);
        JSONObject none = Harness.callback(h.service(), 2);
        assertEquals("ma_canOpenURL:ok", none.optString("errMsg"));
        assertFalse(none.optBoolean("canOpen", true));

        ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.Main");
        shadowOf(h.activity.getPackageManager()).addActivityIfNotPresent(browser);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("https");
        shadowOf(h.activity.getPackageManager()).addIntentFilterForActivity(browser, filter);
        h.invoke(h.service(), "ma_canOpenURL", args, 3);
        assertTrue(Harness.callback(h.service(), 3).optBoolean("canOpen"));
        h.invoke(h.service(), "ma_canOpenURL", "{\"url\":\"geo:0,0\"}", 4);
        assertFalse(Harness.callback(h.service(), 4).optBoolean("canOpen", true));

        h.invoke(h.service(), "ma_openURL", args, 5);
        assertEquals("ma_openURL:ok", Harness.callback(h.service(), 5).optString("errMsg"));
        Intent started = shadowOf(h.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(Uri.parse("https://roads.example/fine?id=7"), started.getData());
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    /**
     * Reads the whole response stream into bytes.
     */
    private static byte[] read(WebResourceResponse response) throws Exception {
        return Resource.readByte(response.getData());
    }

    private static File savedFile(Harness h, String url, String appId, byte[] bytes) throws Exception {
        FileManager files = FileManager.getInstance(h.activity);
        File file = new File(files.getDocumentDirectoryForAppId(appId), url.substring("wxfile://".length()));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
        }
        return file;
    }

    @Test
    public void pageResourcesComeFromTheAppAndItsSavedFiles() throws Exception {
        Harness h = Harness.started();
        WebView web = h.pageDispatcher().webView;
        android.webkit.WebView inner = (android.webkit.WebView) web.getView();
        // the SDK's android WebViewClient hands each request to the page's own X5 client
        WebViewClient client = Harness.shadow(web).getWebViewClient();

        // App files come from the assets folder apps/main, so the bytes must match that asset
        // exactly.
        WebResourceResponse app = client.shouldInterceptRequest(inner, "https://minapp.example/app-config.json");
        assertArrayEquals(Resource.readByte(h.activity.getAssets().open("apps/main/app-config.json")), read(app));

        byte[] png = {(byte) 0x89, 'P', 'N', 'G', 1, 2, 3};
        // Saved under the current app's id, the wxfile url resolves to this file for the page.
        savedFile(h, "wxfile://plate.png", h.app().resource.appId, png);
        assertArrayEquals(png, read(client.shouldInterceptRequest(inner, "wxfile://plate.png")));
    }

    @Test
    public void pageResourcesRefuseClimbingOutAndUnknownFiles() throws Exception {
        Harness h = Harness.started();
        WebView web = h.pageDispatcher().webView;
        android.webkit.WebView inner = (android.webkit.WebView) web.getView();
        WebViewClient client = Harness.shadow(web).getWebViewClient();
        // A file saved for a second app id, which the current app must not reach.
        savedFile(h, "wxfile://secret.png", "wxa1000000000002", new byte[]{1, 2, 3});

        // Each url must give null: parent segments raw, percent-encoded or with backslashes,
        // wxfile paths into the other app's folder, missing files, a host other than the one
        // served above, and an empty url.
        String[] refused = {
                "https://minapp.example/../second/app-config.json",
                "https://minapp.example/pages/..%2F..%2Fsecond%2Fapp-config.json",
                "https://minapp.example/pages\\..\\..\\manifest.json",
                "wxfile://../wxa1000000000002/secret.png",
                "wxfile://..%2Fwxa1000000000002%2Fsecret.png",
                "https://minapp.example/missing.png",
                "wxfile://missing.png",
                "https://other.example/app-config.json",
                "",
        };
        for (String url : refused) {
            assertNull(url, client.shouldInterceptRequest(inner, url));
        }
    }
}
