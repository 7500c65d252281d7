// Stand-in for the DCloud uni-app runtime: its core and the web apps it runs. No page is fetched
// from the network and nothing is rendered: the page load is reported to the state listener
// step by step on the main thread's clock.
package io.dcloud.feature.internal.sdk;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import io.dcloud.common.DHInterface.IApp;
import io.dcloud.common.DHInterface.ICore;
import io.dcloud.common.DHInterface.IOnCreateSplashView;
import io.dcloud.common.DHInterface.IWebviewStateListener;

import java.util.ArrayList;
import java.util.List;

public class SDK {

    private static ICore.ICoreStatusListener coreListener;
    private static final List<WebApp> apps = new ArrayList<>();

    /** The host brings the core up for an activity's listener. */
    public static void startCore(ICore.ICoreStatusListener listener) {
        coreListener = listener;
        ICore core = new ICore() {
        };
        listener.onCoreReady(core);
        listener.onCoreInitEnd(core);
    }

    /** The host stops the core: each running web app stops first. */
    public static void stopCore() {
        for (WebApp app : apps) {
            app.stop();
        }
        apps.clear();
        coreListener.onCoreStop();
    }

    public static void initSDK(ICore coreHandler) {
    }

    /** Features are found and created when a page first calls them (DCloudApplication). */
    public static void requestAllFeature() {
    }

    public static IApp startWebApp(Activity activity, String appPath, String args, final IWebviewStateListener listener, final IOnCreateSplashView splash) {
        splash.onCreateSplash(activity);
        final WebApp app = new WebApp(activity, "file:///android_asset" + appPath + "/www/index.html");
        apps.add(app);
        // The page loads over 400 ms of the main thread's clock, one step every 100 ms.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(() -> listener.onCallBack(-1, app.obtainWebAppRootView()));
        handler.postDelayed(() -> listener.onCallBack(0, null), 100);
        handler.postDelayed(() -> listener.onCallBack(3, 50), 200);
        handler.postDelayed(() -> listener.onCallBack(3, 100), 300);
        handler.postDelayed(() -> listener.onCallBack(1, null), 400);
        handler.postDelayed(splash::onCloseSplash, 400);
        return app;
    }
}
