// Stand-in for the DCloud uni-app runtime: a page's webview. Its main view is an Android WebView
// given the page; the callbacks that reach the page are kept in order and printed.
package io.dcloud.feature.internal.sdk;

import android.content.Context;
import android.view.View;
import android.webkit.WebView;

import io.dcloud.common.DHInterface.IApp;
import io.dcloud.common.DHInterface.IWebview;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class PageWebview implements IWebview {

    /** Each callback as "callbackId message". */
    public final List<String> callbacks = new CopyOnWriteArrayList<>();
    private final Context context;
    private final IApp app;
    private final String url;
    private WebView mainView;

    public PageWebview(Context context, IApp app, String url) {
        this.context = context;
        this.app = app;
        this.url = url;
    }

    @Override
    public Context getContext() {
        return context;
    }

    @Override
    public IApp obtainApp() {
        return app;
    }

    @Override
    public View obtainMainView() {
        if (mainView == null) {
            mainView = new WebView(context);
            mainView.loadUrl(url);
        }
        return mainView;
    }

    @Override
    public void onCallback(String callbackId, String message, int status, boolean keepCallback) {
        callbacks.add(callbackId + " " + message);
        System.out.println("callback " + callbackId + " " + message);
    }
}
