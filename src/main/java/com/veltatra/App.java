/*
 * Application start-up: stores the application context in ContextVar, sets up crash reporting,
 * starts a local HTTP server on port 51314, and creates and starts the Bluetooth core, which is
 * kept in ContextVar for other code.
 */
package com.veltatra;

import cn.veltatra.nanohttpd.MyPlateServer;
import cn.veltatra.plugins.ApitorBluetoothCore;

import com.tencent.bugly.crashreport.CrashReport;

import io.dcloud.application.DCloudApplication;

import java.io.IOException;

public class App extends DCloudApplication {

    @Override
    public void onCreate() {
        super.onCreate();
        ContextVar.appContext = getApplicationContext();
        //崩溃监测
        CrashReport.initCrashReport(getApplicationContext(), "YOUR_BUGLY_APP_ID", false);
        //本地http服务
        MyPlateServer myPlateServer = new MyPlateServer(51314);
        try {
            // A start failure is only printed, and start-up continues without the server.
            myPlateServer.start();
        } catch (IOException e) {
            e.printStackTrace();
        }
        //蓝牙核心，ApitorBluetoothBack 经由它工作
        ContextVar.apitorBluetoothCore = new ApitorBluetoothCore();
        ContextVar.apitorBluetoothCore.onStart(getApplicationContext());
    }

}
