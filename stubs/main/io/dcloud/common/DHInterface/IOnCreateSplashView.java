// Stand-in for the DCloud uni-app runtime: shows and closes the splash of a web app.
package io.dcloud.common.DHInterface;

import android.content.Context;

public interface IOnCreateSplashView {

    Object onCreateSplash(Context pContextWrapper);

    void onCloseSplash();
}
