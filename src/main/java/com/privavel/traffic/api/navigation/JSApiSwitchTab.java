/*
 * Switches to a tab bar page. The url is checked against the service config, and only a tab page
 * is passed to the page manager's UI-thread switch; any other url fails the call.
 */
package com.privavel.traffic.api.navigation;

import com.privavel.traffic.JSCallback;
import com.privavel.traffic.ServiceJSDispatcher;
import com.privavel.traffic.api.JSApi;
import com.privavel.traffic.page.PageOpenType;

import org.json.JSONObject;

/**
 * Implement the switchTab(object)
 * <p>
 * Jump to a tabBar page; non-tabBar urls are rejected.
 */
public class JSApiSwitchTab extends JSApi {
    public static final String NAME = "switchTab";

    @Override
    public final void handle(final ServiceJSDispatcher jsDispatcher, final JSONObject data, JSCallback callback) {
        String url = data.optString("url");
        // An absent url reads as an empty string and goes through the same tab check.
        if (jsDispatcher.service.config.isTabPage(url)) {
            jsDispatcher.service.pageManager.switchPageOnUiThread(url, PageOpenType.SWITCH_TAB);
            callback.success();
        } else {
            callback.fail("can not switch to non-TabBar page");
        }
    }
}
