/*
 * Synchronous removeStorageSync handler: returns fail("invalid data") when isDataValidate rejects
 * the data; otherwise it deletes the key and its key-list entry through JSApiRemoveCommon and
 * returns success().
 */
package com.privavel.traffic.api.storage;

import com.privavel.traffic.ServiceJSDispatcher;
import com.privavel.traffic.api.JSSyncApi;

import org.json.JSONObject;

public class JSApiRemoveStorageSync extends JSSyncApi {
    public static final String NAME = "removeStorageSync";

    @Override
    public String handle(ServiceJSDispatcher serviceJSDispatcher, JSONObject data) {
        if (!isDataValidate(data)) {
            return fail("invalid data");
        }

        JSApiRemoveCommon.dealRemoveOption(getSpFileName(serviceJSDispatcher.service.resource.appId), serviceJSDispatcher, data);

        return success();
    }

}
