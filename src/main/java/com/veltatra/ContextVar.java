/*
 * Process-wide mutable static fields. App assigns appContext and apitorBluetoothCore at start-up,
 * and the others stay null or false until assigned.
 */
package com.veltatra;

import android.content.Context;

import cn.veltatra.plugins.ApitorBluetoothCore;

public class ContextVar {

    private static final String TAG = "ContextVar";

    public static String pageName;

    public static boolean isRecorderFinished;

    public static String recorderFilePath;

    public static Context appContext;

    public static ApitorBluetoothCore apitorBluetoothCore;

}
