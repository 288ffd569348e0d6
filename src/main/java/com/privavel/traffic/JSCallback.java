/*
 * Sends the result of one native API call back to page script by callback id, through the
 * dispatcher's JS context. success and fail build the payload with the JSApi's callbackString and
 * then delegate to complete(String), which sends at most once per instance.
 */
package com.privavel.traffic;

import com.privavel.traffic.api.JSApi;

import java.util.Map;

public class JSCallback {
    private Boolean mReturned = false;
    private int mCallbackId;
    private JSDispatcher mDispatcher;
    private JSApi mApi;

    public JSCallback(JSDispatcher dispatcher, int cid) {
        mCallbackId = cid;
        mDispatcher = dispatcher;
    }

    public JSCallback(JSDispatcher dispatcher, int cid, JSApi api) {
        mCallbackId = cid;
        mDispatcher = dispatcher;
        mApi = api;
    }

    final public void complete(String msg) {
        // Only the first completion is sent; later calls on the same callback do nothing. An empty
        // message is sent as "{}".
        if (!mReturned) {
            mReturned = true;
            if (Util.isEmpty(msg)) {
                msg = "{}";
            }
            Util.logV("JSInterface", "callback(%d, %s)", mCallbackId, msg);
            mDispatcher.getJSContext()
                    .evaluateJavascript(
                            String.format("typeof WeixinJSBridge !== 'undefined' && WeixinJSBridge.invokeCallbackHandler(%d, %s)", mCallbackId, msg),
                            null
                    );
        }
    }

    /**
     * A null message becomes "fail without message". Like success, this sends nothing when the
     * callback has no JSApi.
     */
    final public void fail(String msg) {
        complete("fail " + (msg == null ? "without message" : msg), null);
    }

    final public void success(Map<String, Object> res) {
        complete("ok", res);
    }

    final public void success() {
        success(null);
    }

    final public void complete(String msg, Map<String, Object> dict) {
        if (mApi == null) {
            return;
        }
        complete(mApi.callbackString(msg, dict));
    }
}
