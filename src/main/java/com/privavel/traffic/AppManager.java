/*
 * Root view of the runtime: it holds every mini app loaded from an asset manifest and stacks their
 * page views. loadLocalManifest fills resources from the manifest and shows the first app. showApp
 * then creates or reuses a Service for an app id, moving it to the head of shownApps and to the
 * top of the view children. shownApps works as a stack whose head is the current app. Apps moved
 * off it are kept in cachedApps by app id for reuse. Back presses and activity pause and resume
 * reach only the head app.
 */
package com.privavel.traffic;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.privavel.traffic.api.file.FileManager;
import com.privavel.traffic.api.network.NetworkRequestTaskController;
import com.privavel.traffic.page.PageOpenType;
import com.tencent.smtt.sdk.QbSdk;
import com.tencent.smtt.sdk.TbsListener;

import java.util.HashMap;
import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONObject;

public class AppManager extends FrameLayout {

    private static final String TAG = "AppManager";
    public Activity activity;
    public Resource jsResource;
    public int statusBarHeight;
    public LinkedList<Resource> resources = new LinkedList<Resource>();
    /**
     * push and peek both work on the head, so index 0 is the visible app.
     */
    public LinkedList<Service> shownApps = new LinkedList<Service>();
    public HashMap<String, Service> cachedApps = new HashMap<String, Service>();

    public AppManager(Activity activity) {
        super(activity);
        this.activity = activity;

        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        this.setLayoutParams(params);
        // Immersive mode is turned on at construction, so statusBarHeight holds the real status
        // bar height on KitKat and later.
        this.setImmerseLayout(true);
        // The keyboard starts hidden. When it is shown, the window pans rather than resizes.
        activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN |
                WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN
        );
    }

    /**
     * Static setup that needs no AppManager instance: it hands the FileManager load to a runnable
     * and starts web engine initialisation.
     */
    public static void init(Context context) {
        clearTemporaryFiles(context);
        initX5(context);
    }

    public static void clearTemporaryFiles(final Context context) {
        NetworkRequestTaskController.get().executeRunnableOnThread(new Runnable() {
            @Override
            public void run() {
                FileManager.getInstance(context).load();
            }
        });
    }

    public static void initX5(Context context) {
        QbSdk.PreInitCallback x5LoadCallback = new QbSdk.PreInitCallback() {
            @Override
            public void onViewInitFinished(boolean isX5Core) {
                Util.logD(TAG, "x5 onViewInitFinished isX5Core: " + isX5Core);
            }

            @Override
            public void onCoreInitFinished() {
                Util.logD(TAG, "x5 onCoreInitFinished");
            }
        };
        QbSdk.initX5Environment(context.getApplicationContext(), x5LoadCallback);
        // Initialisation reports back only through logging callbacks, and engine core downloads
        // are allowed on mobile data too.
        QbSdk.setDownloadWithoutWifi(true);
        QbSdk.setTbsListener(new TbsListener() {
            @Override
            public void onDownloadFinish(int result) {
                Util.logD(TAG, "x5 onDownloadFinish:" + result);
            }

            @Override
            public void onInstallFinish(int result) {
                Util.logD(TAG, "Tbs onInstallFinish:" + result);
            }

            @Override
            public void onDownloadProgress(int progress) {
                Util.logD(TAG, "x5 onDownloadProgress:" + progress);
            }
        });
    }

    /**
     * The status bar height is read only when enabling on KitKat or later. On older versions it
     * keeps its previous value, which is 0 unless set earlier.
     */
    public void setImmerseLayout(Boolean enable) {
        if (enable) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                Window window = this.activity.getWindow();
                window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                statusBarHeight = getStatusBarHeight(this.activity);
            }
        } else {
            statusBarHeight = 0;
        }
    }

    /**
     * setSystemUiVisibility replaces all visibility flags, so passing false resets every one of
     * them, not just the light-status-bar bit.
     */
    public void setLightStatusBar(boolean value) {
        View decorView = this.activity.getWindow().getDecorView();
        if (value) {
            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        } else {
            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
        }
    }

    protected int getStatusBarHeight(Context context) {
        int result = 0;
        int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = context.getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    public Resource getResource(@NonNull String appId) {
        for (Resource resource: resources) {
            if (resource.appId.equals(appId)) {
                return resource;
            }
        }
        return null;
    }

    /**
     * Shown apps are searched first, then the cache. Returns null if the id is in neither.
     */
    public Service getApp(@NonNull String appId) {
        for (Service app: shownApps) {
            if (app.resource.appId.equals(appId)) {
                return app;
            }
        }
        return cachedApps.get(appId);
    }

    public final Service getCurrentApp() {
        return shownApps.peek();
    }

    /**
     * Ignores null. Afterwards the app's view is detached, and getApp finds the app only through
     * the cache.
     */
    public final void moveAppToCache(Service app) {
        if (app != null) {
            this.removeView(app.pageManager);
            cachedApps.put(app.resource.appId, app);
            shownApps.remove(app);
        }
    }

    private void moveAllAppToCache() {
        for (Service app: shownApps) {
            this.removeView(app.pageManager);
            cachedApps.put(app.resource.appId, app);
        }
        // Cleared after the loop, because removing items inside the for-each would throw
        // ConcurrentModificationException.
        shownApps.clear();
    }

    /**
     * The manifest needs a "js" object, used as the shared script resource, and an "apps" array of
     * app settings. Otherwise only an error is logged. Non-object entries in "apps" are skipped.
     */
    public void loadLocalManifest(Context context, final String manifestPath) {
        Resource webManifest = new AssetResource(context);
        JSONObject manifest = Util.JSONObject(webManifest.string(manifestPath));
        if (manifest == null || manifest.optJSONObject("js") == null || manifest.optJSONArray("apps") == null) {
            Util.logE("appManager", "Can't find resource from: %s",manifestPath);
        } else {
            jsResource = new AssetResource(context, manifest.optJSONObject("js"));
            JSONArray apps = manifest.optJSONArray("apps");
            for (int i = 0; i < apps.length(); i++) {
                JSONObject app = apps.optJSONObject(i);
                if (app == null) {
                    Util.logE("appManager", "setting is not object: %s", apps.opt(i).toString());
                    continue;
                }
                resources.add(new AssetResource(context, app));
            }
        }
        // Runs even when the manifest failed, so apps already in resources from an earlier load
        // are still shown. The first resource's app opens as a fresh start, with no source app.
        if (resources.size() > 0) {
            showApp(null, resources.getFirst().appId, null);
        }
    }

    /**
     * Unknown app ids are ignored without notice. All stack and view changes happen later on the
     * UI thread, so the caller sees no effect on return.
     */
    public void showApp(Service fromApp, String appId, JSONObject param) {
        Resource resource = getResource(appId);
        if (resource != null) {
            Util.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (fromApp == null) {
                        // With no source app this is a fresh start: every shown app goes to the
                        // cache before the target is shown.
                        moveAllAppToCache();
                    } else {
                        fromApp.onPause("launchMiniProgram");
                    }

                    // A new Service gets the shared jsResource and this app's resource before
                    // launch. Its view is added last, so it sits on top.
                    Service toApp = getApp(appId);
                    if (toApp == null) {
                        toApp = new Service(getContext(), AppManager.this);
                        toApp.jsResource = jsResource;
                        toApp.resource = resource;

                        shownApps.push(toApp);
                        addView(toApp.pageManager);
                        toApp.launch(param);
                        if (fromApp != null) {
                            Util.logD(TAG, "show app from:%s", fromApp.resource.appId);
                            toApp.pageManager.animatePush(null);
                            fromApp.pageManager.animatePop();
                        }
                    } else {
                        Service app = getApp(appId);
                        int toAppIndex = shownApps.indexOf(app);
                        // Index 0 means the app is already current, and -1 means it is cached.
                        // Trimming only happens when the app is shown but buried; then every other
                        // shown app except fromApp is cached.
                        if (toAppIndex - 1 >= 0) {
                            // iterate over a copy, moveAppToCache removes from shownApps
                            for (Service tempApp : new LinkedList<Service>(shownApps)) {
                                if (tempApp != fromApp && tempApp != app) {
                                    moveAppToCache(tempApp);
                                }
                            }
                        }
                        // Taking the app out of the cache keeps it from being in both shownApps
                        // and cachedApps.
                        if (!shownApps.contains(app)) {
                            cachedApps.remove(app.resource.appId);
                        }
                        shownApps.remove(app);
                        shownApps.push(app);
                        // Removing and re-adding makes the page view the last child, so it draws
                        // above the other apps' views.
                        removeView(app.pageManager);
                        addView(app.pageManager);

                        // The param's "path" wins over the config's entry page, and a leading
                        // slash is dropped, e.g. "/pages/home" becomes "pages/home".
                        String entryPagePath = param == null ? app.config.entryPagePath: param.optString("path", app.config.entryPagePath);
                        if (entryPagePath.startsWith("/")) {
                            entryPagePath = entryPagePath.substring(1);
                        }
                        app.pageManager.openPage(entryPagePath, PageOpenType.AUTO_RE_LAUNCH);
                        // The reused app is resumed only when coming from another app. A fresh
                        // start relaunches the page without calling onResume.
                        if (fromApp != null) {
                            app.pageManager.animatePush(null);
                            fromApp.pageManager.animatePop();
                            app.onResume(param);
                        }
                    }
                }
            });
        }
    }

    /**
     * Returns false when no app is shown or the current app has no page to go back to. AppActivity
     * then moves the task to the background.
     */
    public boolean navigateBack() {
        Service currentApp = getCurrentApp();
        if (currentApp != null) {
            return currentApp.pageManager.navigateBack();
        }
        return false;
    }

    public void onPause() {
        Service currentApp = getCurrentApp();
        if (currentApp != null) {
            currentApp.onPause("hide");
        }
    }

    public void onResume() {
        Service currentApp = getCurrentApp();
        if (currentApp != null) {
            currentApp.onResume(null);
        }
    }

    public final void finish(boolean finishActivity) {
        if (finishActivity) {
            this.activity.finish();
        } else {
            this.activity.moveTaskToBack(true);
        }
    }
}
