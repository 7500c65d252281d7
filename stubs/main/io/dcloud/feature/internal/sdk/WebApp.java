// Stand-in for the DCloud uni-app runtime: a running web app with its root webview.
package io.dcloud.feature.internal.sdk;

import android.content.Context;

import io.dcloud.common.DHInterface.IApp;
import io.dcloud.common.DHInterface.IWebview;

/**
 * Owns one root PageWebview; stop calls the status listener's onStop only when one is set.
 */
class WebApp implements IApp {

    private final PageWebview rootView;
    private IAppStatusListener statusListener;

    WebApp(Context context, String url) {
        rootView = new PageWebview(context, this, url);
    }

    @Override
    public IWebview obtainWebAppRootView() {
        return rootView;
    }

    @Override
    public void setIAppStatusListener(IAppStatusListener listener) {
        statusListener = listener;
    }

    void stop() {
        if (statusListener != null) {
            statusListener.onStop();
        }
    }
}
