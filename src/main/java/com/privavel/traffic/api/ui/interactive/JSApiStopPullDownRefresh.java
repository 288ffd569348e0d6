/*
 * Ends pull-down refresh on the current page's refresh layout, running on the UI thread. It fails
 * with "finished" when the page has no dispatcher or no refresh layout.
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
 * stopPullDownRefresh
 */
public class JSApiStopPullDownRefresh extends JSApi {
    public static String NAME = "stopPullDownRefresh";

    @Override
    public void handle(final  ServiceJSDispatcher dispatcher, JSONObject data, final JSCallback callback) {
        Util.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Page page = dispatcher.service.pageManager.getCurrentPage();
                // With no current page, no callback is sent.
                if(page != null){
                    PageJSDispatcher pageJSDispatcher = page.getPageJSDispatcher();
                    if(pageJSDispatcher == null || pageJSDispatcher.refreshLayout == null){
                        callback.fail("finished");
                    }else {
                        // Unlike startPullDownRefresh, this does not check whether the layout is
                        // enabled, so refreshComplete is called and success reported whenever a
                        // layout exists.
                        pageJSDispatcher.refreshLayout.refreshComplete();
                        callback.success(null);
                    }
                }
            }
        });
    }
}
