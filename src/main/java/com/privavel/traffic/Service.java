/*
 * Turns a launch request into a running service. launch copies every key of app-config.json into a
 * fresh config object and adds client fields and launch info. It then exposes that object to the
 * service JS context as __wxConfig, evaluates the bridge and app scripts, and opens the entry page
 * behind a loading state. onPause and onResume share the mBackground flag, so a repeated pause or
 * resume does nothing. When the flag does change, they notify the current page first and then
 * dispatch app status events to JS. The resource and jsResource fields are not set by the
 * constructor and must be assigned before launch.
 */
package com.privavel.traffic;

import android.content.Context;

import com.privavel.traffic.page.Page;
import com.privavel.traffic.page.PageJSDispatcher;
import com.privavel.traffic.page.PageManager;
import com.privavel.traffic.page.PageOpenType;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 小程序的服务部分，负责管理页面路由和 js 事件分发
 */
public final class Service {
    /**
     * True from an accepted onPause until the next accepted onResume; the constructor starts it at
     * false.
     */
    private Boolean mBackground;
    /**
     * The app package that supplies app-config.json and app-service.js during launch.
     */
    public Resource resource;

    /**
     * 服务部分配置
     */
    public AppConfig config;

    /**
     * 当前服务环境的上下文
     */
    public Context context;

    /**
     * 当前服务依赖的 {@link AppManager}
     */
    public AppManager appManager;

    /**
     * 当前服务依赖的 {@link ServiceJSDispatcher}
     */
    public ServiceJSDispatcher jsDispatcher;

    /**
     * 微小程序 JSBridge 的资源
     */
    public Resource jsResource;

    /**
     * 当前服务的页面管理
     */
    public PageManager pageManager;

    /**
     * 初始化
     *
     * @param context CXApp 的 {@link Context}
     * @param manager CXApp 的 {@link AppManager}
     */
    public Service(Context context, AppManager manager) {
        this.context = context;
        appManager = manager;
        // The dispatcher and the page manager both hold this Service, and the dispatcher reaches
        // pages through service.pageManager.
        jsDispatcher = new ServiceJSDispatcher(context, this);
        pageManager = new PageManager(context, this);
        mBackground = false;
    }

    /**
     * 启动服务
     *
     * @param options 启动参数
     */
    public void launch(JSONObject options) {
        JSONObject wxConfig = new JSONObject();
        // A null options object becomes an empty one, so the puts below always have a target.
        options = null == options ? new JSONObject() : options;

        // 合并 app-config.json 中的配置
        JSONObject appConfigJson = Util.JSONObject(resource.string("app-config.json"));
        if (appConfigJson != null) {
            Iterator<String> appConfigKeys = appConfigJson.keys();
            while (appConfigKeys.hasNext()) {
                String key = appConfigKeys.next();
                try {
                    // Each top-level key is copied one at a time, so a key that fails is logged
                    // and skipped without losing the rest.
                    wxConfig.putOpt(key, appConfigJson.opt(key));
                } catch (Exception e) {
                    Util.logE("Service", e.getMessage());
                }
            }
        }

        // 获取入口路径
        String path = options.optString("path", appConfigJson.optString("entryPagePath"));
        if (path.startsWith("/")) path = path.substring(1);

        // 客户端信息
        Util.JSONPut(wxConfig, "debug", false);
        Util.JSONPut(wxConfig, "clientDebug", true);
        Util.JSONPut(wxConfig, "platform", "android");
        Util.JSONPut(wxConfig, "clientVersion", 369493536);

        // 配置启动信息
        if (options.opt("scene") == null) Util.JSONPut(options, "scene", 1001);
        // Both path and query are derived from the same stripped path, with its query part still
        // attached.
        Util.JSONPut(options, "path", Util.appUrlPath(path));
        Util.JSONPut(options, "query", Util.urlQueryObject(path));
        Util.JSONPut(options, "topBarStatus", false);

        JSONObject wxAppInfo = new JSONObject();
        Util.JSONPut(wxAppInfo, "template", new JSONArray());
        Util.JSONPut(wxAppInfo, "maxRequestConcurrent", 10);
        Util.JSONPut(wxAppInfo, "maxUploadConcurrent", 10);
        Util.JSONPut(wxAppInfo, "maxDownloadConcurrent", 10);

        // appLaunchInfo is the caller's options object after the changes above.
        Util.JSONPut(wxConfig, "appLaunchInfo", options);
        Util.JSONPut(wxConfig, "wxAppInfo", wxAppInfo);

        Util.logD("Service", "load app options: %s", options.toString());

        // AppConfig is built only after every field has been written, so it sees the final config.
        config = new AppConfig(wxConfig); // 初始化 AppConfig

        // 将启动参数注入到 webview
        jsDispatcher.getJSContext().evaluateJavascript(String.format("var __wxConfig = %s;", wxConfig.toString()), null);

        // 注入服务脚本
        String injectRuntimeScript;
        String injectHeartbeatJSService;
        String injectAppServiceContent;

        injectRuntimeScript = jsResource.string("WAService.js");
        injectHeartbeatJSService = jsResource.string("MAService.js");
        injectAppServiceContent = resource.string("app-service.js");

        // The three scripts run as one evaluation in a fixed order: WAService.js, then
        // MAService.js, then app-service.js. A failure is only logged, and launch carries on.
        JSExecutor.evaluateJavascript(
                jsDispatcher.getJSContext(),
                injectRuntimeScript + injectHeartbeatJSService + injectAppServiceContent,
                new JSExecutor.Callback() {
                    @Override
                    public void success() {

                    }

                    @Override
                    public void fail(String message) {
                        Util.logE("Service", "Inject Service Script Failed: %s", message);
                    }
                }
        );
        jsDispatcher.setTitle(String.format("%s service", resource.appId)); // 设置标题

        // 打开入口路径，并等待页面加载完成后隐藏加载状态
        final Page page = pageManager.openPage(path, PageOpenType.APP_LAUNCH);
        pageManager.showLoading();
        page.getPageJSDispatcher().addReadyEventListener(new PageJSDispatcher.ReadyEventListener() {
            @Override
            public void onReady() {
                // The listener removes itself on its first ready event, so hideLoading runs only
                // once.
                page.getPageJSDispatcher().removeReadyEventListener(this);
                pageManager.hideLoading();
            }
        });
    }

    /**
     * 销毁服务
     */
    public void onDestroy() {
    }

    /**
     * 暂停服务
     *
     * @param mode 进入后台的方式，为空时视为 {@code hide}
     */
    public void onPause(String mode) {
        if (mBackground) return;
        // A null or empty mode counts as "hide". For example, onPause(null) reports status
        // inactive and then mode "hide", while any other mode reports status background.
        mode = Util.isEmpty(mode) ? "hide" : mode;

        mBackground = true;
        Page currentPage = pageManager.getCurrentPage();
        if (null != currentPage) {
            currentPage.onBackground();
        }
        if (mode.equals("hide")) {
            jsDispatcher.dispatchEvent("onAppRunningStatusChange", "{\"status\":\"inactive\"}", 0);
        } else {
            jsDispatcher.dispatchEvent("onAppRunningStatusChange", "{\"status\":\"background\"}", 0);
        }
        jsDispatcher.dispatchEvent("onAppEnterBackground", "{\"mode\":\"" + mode + "\"}", 0);
    }

    /**
     * 恢复服务
     *
     * @param option 恢复参数
     */
    public void onResume(Object option) {
        // Resume is ignored unless an earlier onPause moved the service to the background.
        if (!mBackground) return;

        mBackground = false;
        Page currentPage = pageManager.getCurrentPage();
        if (null != currentPage) {
            currentPage.onForeground();
        }

        jsDispatcher.dispatchEvent("onAppRunningStatusChange", "{\"status\":\"active\"}", 0);
        // The resume option is passed through unchanged as the event parameters.
        jsDispatcher.dispatchEvent("onAppEnterForeground", option, 0);
    }
}
