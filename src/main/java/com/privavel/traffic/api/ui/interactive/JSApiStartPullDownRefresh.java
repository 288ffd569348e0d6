/*
 * Starts pull-down refresh on the current page's refresh layout, on the UI thread. It fails with
 * "finished" when the page has no dispatcher or no refresh layout. It fails with "not support"
 * when the layout is disabled, which matches the note that pullToRefresh must be true.
 */
package com.privavel.traffic.api.ui.interactive;

import com.privavel.traffic.JSCallback;
import com.privavel.traffic.ServiceJSDispatcher;
import com.privavel.traffic.Util;
import com.privavel.traffic.api.JSApi;
import com.privavel.traffic.page.Page;
import com.privavel.traffic.page.PageJSDispatcher;

import org.json.JSONObject;

/**
 * #pullToRefresh容器内的属性pullToRefresh必须为true，否则调用该接口不生效
 * startPullDownRefresh
 */
public class JSApiStartPullDownRefresh extends JSApi {
    public static String NAME = "startPullDownRefresh";

    @Override
    public void handle(final  ServiceJSDispatcher dispatcher, JSONObject data, final JSCallback callback) {
        Util.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Page page = dispatcher.service.pageManager.getCurrentPage();
                // With no current page, neither success nor fail is sent.
                if(page != null){
                    PageJSDispatcher pageJSDispatcher = page.getPageJSDispatcher();
                    if(pageJSDispatcher == null || pageJSDispatcher.refreshLayout == null){
                        callback.fail("finished");
                    }else {
                        if(pageJSDispatcher.refreshLayout.isEnabled()){
                            // Success is reported as soon as autoRefresh is requested, not when
                            // the refresh ends.
                            pageJSDispatcher.refreshLayout.autoRefresh(true);
                            callback.success(null);
                        }else {
                            callback.fail("not support");
                        }
                    }
                }
            }
        });
    }
}
