// Stand-in for the DCloud uni-app runtime: a page's webview as the plug-ins see it.
package io.dcloud.common.DHInterface;

import android.content.Context;
import android.view.View;

public interface IWebview {

    Context getContext();

    IApp obtainApp();

    View obtainMainView();

    /** A callback that the page receives (see JSUtil.execCallback). */
    void onCallback(String callbackId, String message, int status, boolean keepCallback);
}
