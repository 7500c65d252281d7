// Stand-in for Tencent Bugly's crash reporting (a network service): it only logs that it started.
package com.tencent.bugly.crashreport;

import android.content.Context;
import android.util.Log;

public class CrashReport {

    public static void initCrashReport(Context context, String appId, boolean isDebug) {
        Log.i("CrashReport", "crash reporting started for " + appId);
    }
}
