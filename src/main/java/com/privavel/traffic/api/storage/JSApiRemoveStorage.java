/*
 * Asynchronous removeStorage handler: rejects data that fails isDataValidate; otherwise it deletes
 * the key and its list entry in the app's section through JSApiRemoveCommon.
 */
package com.privavel.traffic.api.storage;

import com.privavel.traffic.JSCallback;
import com.privavel.traffic.ServiceJSDispatcher;
import com.privavel.traffic.api.JSApi;

import org.json.JSONObject;

public class JSApiRemoveStorage extends JSApi {

    public static final String NAME = "removeStorage";
    @Override
    public void handle(ServiceJSDispatcher serviceJSDispatcher, JSONObject data, JSCallback jsCallback) {
        if (!isDataValidate(data)) {
            jsCallback.fail("data is invalidate");
            return;
        }

        // Success is reported unconditionally, because the underlying remove result is not
        // checked.
        JSApiRemoveCommon.dealRemoveOption(getSpFileName(serviceJSDispatcher.service.resource.appId), serviceJSDispatcher, data);

        jsCallback.success();
    }
}
