package com.privavel.traffic.api.navigation;

import com.privavel.traffic.JSCallback;
import com.privavel.traffic.ServiceJSDispatcher;
import com.privavel.traffic.api.JSApi;
import com.privavel.traffic.page.PageOpenType;

import org.json.JSONObject;

/**
 * Implement the redirectTo(object)
 * <p>
 * Close the current page, jump to a page within the application,
 * but unable to jump to the tabBar page.
 */
public class JSApiRedirectTo extends JSApi {

    public static final String NAME = "redirectTo";

    @Override
    public final void handle(final ServiceJSDispatcher jsDispatcher, final JSONObject data, JSCallback callback) {
        String url = data.optString("url");
        // Tab pages are reachable only through switchTab; a missing url arrives as "" and goes
        // through the same check.
        if (!jsDispatcher.service.config.isTabPage(url)) {
            // The switch is only posted, so success comes before the page is shown.
            jsDispatcher.service.pageManager.switchPageOnUiThread(url, PageOpenType.REDIRECT_TO);
            callback.success();
        } else {
            callback.fail("can not redirect to a tab bar page");
        }
    }
}
