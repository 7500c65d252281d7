// Stand-in for the DCloud uni-app runtime: a running web app.
package io.dcloud.common.DHInterface;

public interface IApp {

    IWebview obtainWebAppRootView();

    void setIAppStatusListener(IAppStatusListener listener);

    interface IAppStatusListener {
        void onStart();

        String onStoped(boolean isKill, String tags);

        void onPause(IApp newapp, IApp oldapp);

        boolean onStop();
    }
}
