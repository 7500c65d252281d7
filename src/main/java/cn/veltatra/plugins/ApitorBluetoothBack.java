/*
 * Bridges JavaScript to the shared Bluetooth core held in ContextVar, and the query and command
 * methods return the core's result string unchanged. Each of the two registration methods takes a
 * callback ID from array index 0 and an enable flag from index 1. It stores them with the calling
 * webview, then passes the same array on to the core. The matching Notify method pushes a status
 * object or data string to that stored callback, and does nothing unless all three stored values
 * are usable.
 */
package cn.veltatra.plugins;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.veltatra.ContextVar;

import io.dcloud.common.DHInterface.IWebview;
import io.dcloud.common.DHInterface.StandardFeature;
import io.dcloud.common.util.JSUtil;

import org.json.JSONArray;

/**
 * JS-facing Bluetooth feature. Most calls forward to ContextVar.apitorBluetoothCore, which must be
 * set before any of them runs. This class keeps the two push callback registrations and hands
 * them on to the core, which sends the status and data.
 */
public class ApitorBluetoothBack extends StandardFeature {
    public static final String TAG = "ApitorBluetooth";
    private Context context;


    //定义上下文变量
    private boolean RegOnStatusChanged_IsCanCallBack = false;
    /**
     * Target webview for status pushes; each registration replaces it, so only the latest
     * registrant receives them.
     */
    private IWebview RegOnStatusChanged_Webview = null;
    private String RegOnStatusChanged_CallBackID = "";

    @Override
    public void onStart(Context pContext, Bundle pSavedInstanceState, String[] pRuntimeArgs) {
        context = pContext;
        Log.d(TAG, "onStart");
    }

    //藍芽初始化
    public String Plugin_Init(IWebview pWebview, JSONArray array)
    {
        return ContextVar.apitorBluetoothCore.Plugin_Init(pWebview, array);
    }

    //打开蓝牙设备
    public String Plugin_Open(IWebview pWebview, JSONArray array)
    {
       return ContextVar.apitorBluetoothCore.Plugin_Open(pWebview, array);
    }

    /**蓝牙是否可用*/
    public String Plugin_IsEnable(IWebview pWebview, JSONArray array)
    {
        return ContextVar.apitorBluetoothCore.Plugin_IsEnable(pWebview, array);
    }

    //藍芽是否初始化完成
    public String Plugin_IsInit(IWebview pWebview, JSONArray array){
        return ContextVar.apitorBluetoothCore.Plugin_IsInit(pWebview, array);
    }

    /**注册蓝牙主动上报通知*/
    public void Plugin_RegOnStatusChanged(IWebview pWebview, JSONArray array)
    {
        this.RegOnStatusChanged_Webview = pWebview;
        this.RegOnStatusChanged_CallBackID = array.optString(0);
        // optBoolean yields false when index 1 is absent, so registering with only an ID, such as
        // ["cb1"], leaves status pushes switched off.
        this.RegOnStatusChanged_IsCanCallBack = array.optBoolean(1);
        ContextVar.apitorBluetoothCore.Plugin_RegOnStatusChanged(pWebview, array);
        Log.d(TAG, "Plugin_RegOnStatusChanged");
    }

    //蓝芽通用状态主动上报通知
    public void NotifyStatusChanged(ApitorBluetoothCore.BluetoothStatus bluetoothStatus)
    {
        // Each of these three checks returns quietly, so a status change that arrives before
        // registration, or after registering with the flag false, is dropped.
        if(!RegOnStatusChanged_IsCanCallBack){
            Log.d(TAG, "NotifyStatusChanged1");
            return;
        }
        if(RegOnStatusChanged_Webview==null){
            Log.d(TAG, "NotifyStatusChanged2");
            return;
        }
        if(RegOnStatusChanged_CallBackID==null || RegOnStatusChanged_CallBackID.isEmpty()){
            Log.d(TAG, "NotifyStatusChanged3");
            return;
        }
        Log.d(TAG, "NotifyStatusChanged:"+bluetoothStatus.toJsVar());
        // Sends the status as a JS object with OK status, and the final true keeps the callback
        // alive so the same ID receives every later change.
        JSUtil.execCallback(RegOnStatusChanged_Webview, RegOnStatusChanged_CallBackID, bluetoothStatus.toJsVar(), JSUtil.OK, true);
    }

    /**注册蓝牙主动上报通知*/
    private boolean RegOnNewDataReceived_IsCanCallBack = false;
    /**
     * Follows the same single-registrant rule as the status callback: a new registration
     * overwrites these three fields.
     */
    private IWebview RegOnNewDataReceived_Webview = null;
    private String RegOnNewDataReceived_CallBackID = "";
    public void Plugin_RegOnNewDataReceived(IWebview pWebview, JSONArray array)
    {
        this.RegOnNewDataReceived_Webview = pWebview;
        this.RegOnNewDataReceived_CallBackID = array.optString(0);
        this.RegOnNewDataReceived_IsCanCallBack = array.optBoolean(1);
        ContextVar.apitorBluetoothCore.Plugin_RegOnNewDataReceived(pWebview, array);
    }

    public void NotifyNewDataReceived(String result)
    {
        // Gated like NotifyStatusChanged but without logging; the result string goes to the
        // callback as is.
        if(!RegOnNewDataReceived_IsCanCallBack)
        {
            return;
        }
        if(RegOnNewDataReceived_Webview==null)
        {
            return;
        }
        if(RegOnNewDataReceived_CallBackID==null || RegOnNewDataReceived_CallBackID.isEmpty())
        {
            return;
        }
        JSUtil.execCallback(RegOnNewDataReceived_Webview, RegOnNewDataReceived_CallBackID, result, JSUtil.OK, true);
    }
    //获取当前状态
    public String Plugin_GetCurStatus(IWebview pWebview, JSONArray array)
    {
        // The remaining methods are plain forwarders, and each throws NullPointerException if
        // ContextVar.apitorBluetoothCore is still null.
        return ContextVar.apitorBluetoothCore.Plugin_GetCurStatus(pWebview, array);
    }

    //开始搜索
    public String Plugin_StartDiscovering(IWebview pWebview, JSONArray array)
    {
        return ContextVar.apitorBluetoothCore.Plugin_StartDiscovering(pWebview, array);
    }

    //停止搜索
    public String Plugin_StopDiscovering(IWebview pWebview, JSONArray array)
    {
        return ContextVar.apitorBluetoothCore.Plugin_StopDiscovering(pWebview, array);
    }

    //写数据
    public String Plugin_WriteValue(IWebview pWebview, JSONArray array)
    {
        return ContextVar.apitorBluetoothCore.Plugin_WriteValue(pWebview, array);
    }

    //关闭蓝牙设备
    public String Plugin_Close(IWebview pWebview, JSONArray array)
    {
        return ContextVar.apitorBluetoothCore.Plugin_Close(pWebview, array);
    }

    /**切换到下一个设备*/
    public String Plugin_SwitchNextDevice(IWebview pWebview, JSONArray array)
    {
        return ContextVar.apitorBluetoothCore.Plugin_SwitchNextDevice(pWebview, array);
    }
}
