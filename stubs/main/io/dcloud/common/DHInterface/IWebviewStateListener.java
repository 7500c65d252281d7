// Stand-in for the DCloud uni-app runtime: -1 webview ready, 0 page started, 3 progress, 1 page finished.
package io.dcloud.common.DHInterface;

public interface IWebviewStateListener {

    Object onCallBack(int pType, Object pArgs);
}
