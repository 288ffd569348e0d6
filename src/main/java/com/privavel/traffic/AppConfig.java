/*
 * Turns a mini app's JSON config into typed settings. The global "window" block supplies fallbacks
 * for every page in the "page" map, the "tabBar" block yields tab items and colors, and
 * "networkTimeout" yields three timeouts. Missing blocks are replaced by empty objects, so
 * construction fills in defaults instead of failing. Lookups pass the given path through
 * Util.appUrlPath before matching page keys and tab page paths.
 */
package com.privavel.traffic;

import android.support.annotation.NonNull;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONObject;

public class AppConfig {

    public static final String BASE_URL = "https://miniapp.vendor.example/";

    public String entryPagePath;
    private HashMap<String, PageConfig> pages = new HashMap<String, PageConfig>();
    public NetworkConfig network;
    public Boolean debug;
    public TabBarConfig tabBar;

    public AppConfig(@NonNull JSONObject app) {
        JSONObject global = app.optJSONObject("global");
        if (global == null) {
            global = new JSONObject();
        }
        JSONObject globalWindow = global.optJSONObject("window");

        // Each key of "page" is a page path. Its value, which is null for a non-object entry, is
        // merged with the global window by PageConfig.
        JSONObject pages = app.optJSONObject("page");
        // optString yields an empty string, never null, when "entryPagePath" is absent.
        entryPagePath = app.optString("entryPagePath");
        if (pages != null) {
            Iterator<String> iterator = pages.keys();
            while (iterator.hasNext()) {
                String key = iterator.next();
                JSONObject pageConfig = pages.optJSONObject(key);
                this.pages.put(key, new PageConfig(pageConfig, globalWindow, key));
            }
        }
        this.network = new NetworkConfig(app);
        this.debug = app.optBoolean("debug");
        // Null when there is no tab bar or its list is empty, which isTabPage treats as having no
        // tab pages.
        this.tabBar = TabBarConfig.createTabBarConfig(app.optJSONObject("tabBar"));
    }

    /**
     * Returns null for a null path, or for a path whose normalised form has no entry in the "page"
     * map.
     */
    public PageConfig pageConfig(String path) {
        if (path == null) {
            return null;
        }
        return pages.get(Util.appUrlPath(path));
    }

    /**
     * True only when the normalised path equals some item's pagePath exactly. An empty path, or a
     * config without a tab bar, gives false.
     */
    public Boolean isTabPage(String path) {
        if (Util.isEmpty(path) || tabBar == null) {
            return false;
        }
        String url = Util.appUrlPath(path);
        for (TabBarItemConfig itemConfig: tabBar.items) {
            if (itemConfig.pagePath.equals(url)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Per-page window settings: each value comes from the page's own "window" object, else from
     * the global window, else from a fixed default.
     */
    public static class PageConfig {

        String path;

        public String backgroundColor;
        public String navigationBarTitleText;
        public String backgroundTextColor;
        public String navigationBarBackgroundColor;
        public Boolean enablePullDownRefresh;
        public Boolean disableScroll;
        public String navigationBarTextColor;

        public PageConfig(JSONObject setting, JSONObject global, String path) {
            JSONObject pageConfig = setting;
            if (global == null) {
                global = new JSONObject();
            }
            if (pageConfig == null) {
                pageConfig = new JSONObject();
            }
            JSONObject window = pageConfig.optJSONObject("window");
            if (window == null) {
                window = new JSONObject();
            }
            this.path = path;

            this.backgroundColor = window.optString("backgroundColor", global.optString("backgroundColor", "#ffffff"));
            this.navigationBarTitleText = window.optString("navigationBarTitleText", global.optString("navigationBarTitleText"));

            String textStyle = window.optString("backgroundTextStyle", global.optString("backgroundTextStyle"));
            // Any style other than "light", including a missing one, gives darkgrey.
            backgroundTextColor = textStyle.equals("light") ?  "lightgrey" : "darkgrey";

            String navigationBackground = window.optString("navigationBarTextStyle", global.optString("navigationBarTextStyle"));
            // Only "black" gives black text. Any other value or none gives white, e.g. "white"
            // gives "#ffffff".
            navigationBarTextColor = navigationBackground.equals("black") ?  "#000000" : "#ffffff";

            navigationBarBackgroundColor = window.optString("navigationBarBackgroundColor", global.optString("navigationBarBackgroundColor", "#000000"));

            // Absent values read as false, and these two have no global fallback.
            enablePullDownRefresh = window.optBoolean("enablePullDownRefresh");
            disableScroll = window.optBoolean("disableScroll");
        }
    }

    public static class TabBarConfig {
        public String color;
        public String selectedColor;
        public String backgroundColor;
        public String borderColor;
        public LinkedList<TabBarItemConfig> items;
        public Boolean isTop = false;

        public TabBarConfig(JSONObject setting) {
            JSONArray itemsJSON = setting.optJSONArray("list");
            this.items = new LinkedList<TabBarItemConfig>();
            if (itemsJSON != null) {
                for (int i=0;i<itemsJSON.length();i++) {
                    // Items keep their JSON order. A non-object entry gives null here, which
                    // TabBarItemConfig turns into an item with empty text and path.
                    items.offerLast(new TabBarItemConfig(itemsJSON.optJSONObject(i)));
                }
            }
            isTop = setting.optString("position", "bottom").equals("top");
            color = setting.optString("color", "#929292");
            selectedColor = setting.optString("selectedColor", "#007aff");
            backgroundColor = setting.optString("backgroundColor", "#f7f7f8");
            borderColor = setting.optString("borderStyle", "black").equals("white") ? "#ffffff" : "#c4c4c4";
        }

        /**
         * Returns null unless a "list" array with at least one entry exists, so a present but
         * empty tab bar is treated like none.
         */
        public static TabBarConfig createTabBarConfig(JSONObject json) {
            if (json != null) {
                JSONArray itemsJSON = json.optJSONArray("list");
                if (itemsJSON != null && itemsJSON.length() > 0) {
                    return new TabBarConfig(json);
                }
            }
            return null;
        }
    }

    public static class TabBarItemConfig {
        public String text;
        public String iconData;
        public String selectedIconData;
        public String pagePath;

        public TabBarItemConfig(JSONObject setting) {
            JSONObject itemSettings = setting;
            if (itemSettings == null) {
                itemSettings = new JSONObject();
            }
            text = itemSettings.optString("text");
            iconData = itemSettings.optString("iconData", null);
            // Without "selectedIconData", the selected icon reuses iconData, which is itself null
            // when "iconData" is missing.
            selectedIconData = itemSettings.optString("selectedIconData", iconData);
            pagePath = itemSettings.optString("pagePath");
        }
    }

    public static class NetworkConfig {
        public int requestTimeout;
        public int uploadFileTimeout;
        public int downloadFileTimeout;
        public NetworkConfig(JSONObject setting) {
            JSONObject network = setting.optJSONObject("networkTimeout");
            if (network == null) {
                network = new JSONObject();
            }
            // Each timeout that is absent or not a number defaults to 60 * 1000 = 60000.
            this.requestTimeout = network.optInt("request", 60 * 1000);
            this.uploadFileTimeout = network.optInt("uploadFile", 60 * 1000);
            this.downloadFileTimeout = network.optInt("downloadFile", 60 * 1000);
        }
    }
}
