/*
 * Bridges JavaScript in a web view to Java: API calls go to the listed API classes, and events go
 * to the dispatcher. A name-to-class table is built once, lazily, by creating an instance of every
 * listed class and asking it for its name. Each call then creates a fresh instance for that name.
 * invokeHandler returns a synchronous result directly or hands the API a JSCallback tied to the
 * call id, and an unknown name is answered through that callback with a failure message.
 * publishHandler turns the target id list into ints and hands the event to the dispatcher.
 */
package com.privavel.traffic;

import android.webkit.JavascriptInterface;

import com.privavel.traffic.api.JSApi;
import com.privavel.traffic.api.JSSyncApi;
import com.privavel.traffic.page.PageJSDispatcher;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The "WeixinJSCore" object both dispatchers register on their web views. invokeHandler answers an
 * API call, publishHandler passes an event to the dispatcher.
 */
public class JSInterface {

    private static final String TAG = "JSInterface";

    /**
     * Only classes listed here can be called from JavaScript. Each needs an accessible no-argument
     * constructor, because newApi uses Class.newInstance.
     */
    private static final Class<?>[] API_CLASSES = {
            com.privavel.traffic.api.JSApiGetAppConfig.class,
            com.privavel.traffic.api.JSApiGetFaceImage.class,
            com.privavel.traffic.api.JSApiReportIDKey.class,
            com.privavel.traffic.api.JSApiReportRealtimeAction.class,
            com.privavel.traffic.api.device.JSApiGetClipboardData.class,
            com.privavel.traffic.api.device.JSApiGetNetworkType.class,
            com.privavel.traffic.api.device.JSApiGetScreenBrightness.class,
            com.privavel.traffic.api.device.JSApiGetSystemInfo.class,
            com.privavel.traffic.api.device.JSApiGetSystemInfoSync.class,
            com.privavel.traffic.api.device.JSApiScanCode.class,
            com.privavel.traffic.api.device.JSApiSetClipboardData.class,
            com.privavel.traffic.api.device.JSApiSetKeepScreenOn.class,
            com.privavel.traffic.api.device.JSApiSetScreenBrightness.class,
            com.privavel.traffic.api.device.JSApiStartWifi.class,
            com.privavel.traffic.api.device.JSApiVibrateLong.class,
            com.privavel.traffic.api.device.JSApiVibrateShort.class,
            com.privavel.traffic.api.extend.JSApiMACanOpenURL.class,
            com.privavel.traffic.api.extend.JSApiMAOpenURL.class,
            com.privavel.traffic.api.file.JSApiGetFileInfo.class,
            com.privavel.traffic.api.file.JSApiGetSavedFileInfo.class,
            com.privavel.traffic.api.file.JSApiGetSavedFileList.class,
            com.privavel.traffic.api.file.JSApiRemoveSavedFile.class,
            com.privavel.traffic.api.file.JSApiSaveFile.class,
            com.privavel.traffic.api.media.image.JSApiChooseImage.class,
            com.privavel.traffic.api.media.image.JSApiPreviewImage.class,
            com.privavel.traffic.api.media.image.JSApiSaveImageToPhotosAlbum.class,
            com.privavel.traffic.api.navigation.JSApiNavigateBack.class,
            com.privavel.traffic.api.navigation.JSApiNavigateBackMiniProgram.class,
            com.privavel.traffic.api.navigation.JSApiNavigateTo.class,
            com.privavel.traffic.api.navigation.JSApiNavigateToMiniProgram.class,
            com.privavel.traffic.api.navigation.JSApiReLaunch.class,
            com.privavel.traffic.api.navigation.JSApiRedirectTo.class,
            com.privavel.traffic.api.navigation.JSApiSwitchTab.class,
            com.privavel.traffic.api.navigationBar.JSApiHideNavigationBarLoading.class,
            com.privavel.traffic.api.navigationBar.JSApiSetNavigationBarColor.class,
            com.privavel.traffic.api.navigationBar.JSApiSetNavigationBarTitle.class,
            com.privavel.traffic.api.navigationBar.JSApiShowNavigationBarLoading.class,
            com.privavel.traffic.api.network.JSApiCreateDownloadTask.class,
            com.privavel.traffic.api.network.JSApiCreateRequestTask.class,
            com.privavel.traffic.api.network.JSApiCreateUploadTask.class,
            com.privavel.traffic.api.network.JSApiGetConnectedWifi.class,
            com.privavel.traffic.api.network.JSApiOperateDownloadTask.class,
            com.privavel.traffic.api.network.JSApiOperateRequestTask.class,
            com.privavel.traffic.api.network.JSApiOperateUploadTask.class,
            com.privavel.traffic.api.storage.JSApiClearStorage.class,
            com.privavel.traffic.api.storage.JSApiClearStorageSync.class,
            com.privavel.traffic.api.storage.JSApiGetStorage.class,
            com.privavel.traffic.api.storage.JSApiGetStorageInfo.class,
            com.privavel.traffic.api.storage.JSApiGetStorageInfoSync.class,
            com.privavel.traffic.api.storage.JSApiGetStorageSync.class,
            com.privavel.traffic.api.storage.JSApiRemoveStorage.class,
            com.privavel.traffic.api.storage.JSApiRemoveStorageSync.class,
            com.privavel.traffic.api.storage.JSApiSetStorage.class,
            com.privavel.traffic.api.storage.JSApiSetStorageSync.class,
            com.privavel.traffic.api.ui.interactive.JSApiHideToast.class,
            com.privavel.traffic.api.ui.interactive.JSApiShowActionSheet.class,
            com.privavel.traffic.api.ui.interactive.JSApiShowModal.class,
            com.privavel.traffic.api.ui.interactive.JSApiShowToast.class,
            com.privavel.traffic.api.ui.interactive.JSApiStartPullDownRefresh.class,
            com.privavel.traffic.api.ui.interactive.JSApiStopPullDownRefresh.class,
            com.privavel.traffic.api.webview.JSApiGetRegionData.class,
            com.privavel.traffic.api.webview.JSApiHideKeyboard.class,
            com.privavel.traffic.api.webview.JSApiInitReady.class,
            com.privavel.traffic.api.webview.JSApiInsertHTMLWebView.class,
            com.privavel.traffic.api.webview.JSApiInsertTextArea.class,
            com.privavel.traffic.api.webview.JSApiRemoveHTMLWebView.class,
            com.privavel.traffic.api.webview.JSApiRemoveMap.class,
            com.privavel.traffic.api.webview.JSApiRemoveTextArea.class,
            com.privavel.traffic.api.webview.JSApiSetKeyboardValue.class,
            com.privavel.traffic.api.webview.JSApiShowDatePickerView.class,
            com.privavel.traffic.api.webview.JSApiShowKeyboard.class,
            com.privavel.traffic.api.webview.JSApiShowMultiPickerView.class,
            com.privavel.traffic.api.webview.JSApiShowPickerView.class,
            com.privavel.traffic.api.webview.JSApiUpdateHTMLWebView.class,
            com.privavel.traffic.api.webview.JSApiUpdateInput.class,
            com.privavel.traffic.api.webview.JSApiUpdateMultiPickerView.class,
            com.privavel.traffic.api.webview.JSApiUpdateTextArea.class,
    };

    /**
     * Maps each API's getName() to its class, and stays null until the first apis() call fills it.
     * If two classes report the same name, the one later in API_CLASSES wins.
     */
    private static Map<String, Class<?>> sApis;

    /**
     * Expected to be a ServiceJSDispatcher or a PageJSDispatcher, because invokeHandler casts to
     * one of them for sync APIs.
     */
    private JSDispatcher mDispatcher;

    public JSInterface(JSDispatcher dispatcher) {
        mDispatcher = dispatcher;
    }

    /**
     * Synchronized so that concurrent first calls build the table once and none of them reads it
     * half-filled.
     */
    private static synchronized Map<String, Class<?>> apis() {
        if (sApis == null) {
            sApis = new HashMap<>();
            for (Class<?> apiClass : API_CLASSES) {
                JSApi api = newApi(apiClass);
                // Classes that cannot be instantiated, or that report a null name, are left out,
                // so calls to them are answered "not supported".
                if (api != null && api.getName() != null) {
                    sApis.put(api.getName(), apiClass);
                }
            }
        }
        return sApis;
    }

    /**
     * Logs and returns null instead of throwing, so one bad class breaks neither the table nor a
     * call.
     */
    private static JSApi newApi(Class<?> apiClass) {
        try {
            return (JSApi) apiClass.newInstance();
        } catch (Exception e) {
            Util.logE(TAG, "can't create %s: %s", apiClass.getName(), e.getMessage());
            return null;
        }
    }

    /**
     * A JSSyncApi answers with the returned string; any other api answers later through the
     * callback id, and "" is returned.
     */
    @JavascriptInterface
    public String invokeHandler(String api, String argsJson, int callbackId) {
        Util.logV(TAG, "invokeHandler(%s, %s, %d)", api, argsJson, callbackId);
        JSONObject args = Util.JSONObject(argsJson);
        // A new instance is made for every call, so API objects keep no state from one call to the
        // next.
        Class<?> apiClass = apis().get(api);
        JSApi jsApi = apiClass == null ? null : newApi(apiClass);
        // Covers an unknown name and a class that cannot be instantiated now. For example, api
        // "foo" completes callbackId with {"errMsg":"foo:fail not supported"} and returns "".
        if (jsApi == null) {
            Util.logE(TAG, "api not supported: %s", api);
            JSONObject res = new JSONObject();
            Util.JSONPut(res, "errMsg", api + ":fail not supported");
            new JSCallback(mDispatcher, callbackId).complete(res.toString());
            return "";
        }
        // A sync API runs on the calling thread and its string goes straight back to JavaScript;
        // callbackId is not used on this path.
        if (jsApi instanceof JSSyncApi) {
            JSSyncApi syncApi = (JSSyncApi) jsApi;
            if (mDispatcher instanceof ServiceJSDispatcher) {
                return syncApi.handle((ServiceJSDispatcher) mDispatcher, args);
            }
            // Any dispatcher that is not a ServiceJSDispatcher is cast to PageJSDispatcher, so a
            // third kind would throw ClassCastException here.
            return syncApi.handle((PageJSDispatcher) mDispatcher, args);
        }
        // This JSCallback also carries the API, unlike the not-supported reply, which passes only
        // the id.
        jsApi.handle(mDispatcher, args, new JSCallback(mDispatcher, callbackId, jsApi));
        return "";
    }

    /**
     * webviewIdsJson is a JSON array of page ids; an empty one reaches every page.
     */
    @JavascriptInterface
    public void publishHandler(String event, String paramsJson, String webviewIdsJson) {
        Util.logV(TAG, "publishHandler(%s, %s, %s)", event, paramsJson, webviewIdsJson);
        // A null, empty or unparsable list leaves ids empty, so the event is still delivered as it
        // would be for an empty list.
        int[] ids = new int[0];
        try {
            JSONArray array = new JSONArray(Util.isEmpty(webviewIdsJson) ? "[]" : webviewIdsJson);
            ids = new int[array.length()];
            for (int i = 0; i < array.length(); i++) {
                // optInt yields 0 for an entry that cannot be read as a number, e.g. [3,"x"]
                // becomes {3, 0}.
                ids[i] = array.optInt(i);
            }
        } catch (Exception e) {
            Util.logE(TAG, "bad webview ids: %s", webviewIdsJson);
        }
        mDispatcher.onReceiveEvent(event, paramsJson, ids);
    }
}
