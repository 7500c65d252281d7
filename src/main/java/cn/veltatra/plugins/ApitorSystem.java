/*
 * Gives the web layer access to device state and settings screens. It reports whether Wi-Fi is
 * connected, the first IPv4 address and whether a location provider is on. It also opens the
 * Bluetooth and location settings screens and launches recorder.MainActivity. Recorder results and
 * a page name are exchanged through static fields of ContextVar: Plugin_OpenNewRecorder resets the
 * result fields before launching, Plugin_GetRecorderReseult reads them back, and the page-name
 * pair stores and returns a string. All methods use the Context saved in onStart.
 */
package cn.veltatra.plugins;

import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;

import com.veltatra.ContextVar;

import io.dcloud.common.DHInterface.IWebview;
import io.dcloud.common.DHInterface.StandardFeature;
import io.dcloud.common.util.JSUtil;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import recorder.MainActivity;

public class ApitorSystem extends StandardFeature {

    public static final String TAG = "ApitorSystem";

    private Context context;

    @Override
    public void onStart(Context context, Bundle savedInstanceState, String[] runtimeArgs) {
        System.out.println("Plugin_isWifiConnected onStart");
        this.context = context;
    }


    public String Plugin_IsWifiConnected(IWebview pWebview, JSONArray array) {
        System.out.println("Plugin_isWifiConnected 调用");
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The Wi-Fi entry may be null on devices without that network type, which counts as not
        // connected.
        NetworkInfo wifiNetworkInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (wifiNetworkInfo != null && wifiNetworkInfo.isConnected()) {
            System.out.println("Plugin_isWifiConnected true");
            return JSUtil.wrapJsVar(true);
        } else {
            System.out.println("Plugin_isWifiConnected false");
            return JSUtil.wrapJsVar(false);
        }
    }

    public String Plugin_GetIP(IWebview pWebview, JSONArray array) {
        System.out.println("Plugin_getIP 调用");
        try {
            // Returns the first non-loopback IPv4 address in the order the interfaces and their
            // addresses are enumerated, which need not be the Wi-Fi address; IPv6 addresses are
            // skipped.
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements(); ) {
                NetworkInterface networkInterface = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = networkInterface.getInetAddresses(); enumIpAddr.hasMoreElements(); ) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    if (!inetAddress.isLoopbackAddress() && inetAddress instanceof Inet4Address) {
                        String ip = inetAddress.getHostAddress();
                        System.out.println("Plugin_getIP ip=" + ip);
                        return JSUtil.wrapJsVar(ip);
                    }
                }
            }
        } catch (SocketException e) {
            e.printStackTrace();
        }
        System.out.println("Plugin_getIP null");
        // Having no usable address and a SocketException both yield the string "null".
        return JSUtil.wrapJsVar("null");
    }


    public String Plugin_StartActivity(IWebview pWebview, JSONArray array) {
        String packageName = array.optString(0);
        String className = array.optString(1);
        Intent intent = new Intent();
        Log.d(TAG, "recorder: "+intent);
        intent.setClass(context, recorder.MainActivity.class);
        Log.d(TAG, "mDPluginActivity: "+context);
        // FLAG_ACTIVITY_NEW_TASK lets startActivity be called with a Context that is not an
        // Activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
        return JSUtil.wrapJsVar(true);
    }


    public String Plugin_GotoBluetooth(IWebview pWebview, JSONArray array) {
                Intent intent = new Intent();
                intent.setAction(Settings.ACTION_BLUETOOTH_SETTINGS);
                context.startActivity(intent);
        return JSUtil.wrapJsVar(true);
    }

    public String Plugin_GotoLocationSetting(IWebview pWebview, JSONArray array) {
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        context.startActivity(intent);
        return JSUtil.wrapJsVar(true);
    }

    public String Plugin_IsLocationOpend(IWebview pWebview, JSONArray array) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

        boolean isGPSProviderEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean isNetworkProviderEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        // True when either the GPS provider or the network provider is enabled.
        if (isGPSProviderEnabled || isNetworkProviderEnabled) {
            return JSUtil.wrapJsVar(true);
        } else {
            return JSUtil.wrapJsVar(false);
        }
    }


    public String Plugin_OpenNewRecorder(IWebview pWebview, JSONArray array) {
        String lang = array.optString(0);
        Intent intent = new Intent();
        Log.d(TAG, "recorder: "+intent);
        intent.setClass(context, recorder.MainActivity.class);
       intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        intent.putExtra("lang",lang);
        Log.d(TAG, "Plugin_OpenNewRecorder:lang="+lang);

        // The result fields are cleared before launch, so Plugin_GetRecorderReseult does not
        // report a previous recording until the fields are set again.
        ContextVar.isRecorderFinished=false;
        ContextVar.recorderFilePath="";
        context.startActivity(intent);
        return JSUtil.wrapJsVar(true);
    }

    public String Plugin_GetRecorderReseult(IWebview pWebview, JSONArray array)
    {
        // Returns a snapshot of the two static fields, for example {"isRecorderFinished": false,
        // "recorderFilePath": ""} right after Plugin_OpenNewRecorder.
        JSONObject json = new JSONObject();
        try {
            json.put("isRecorderFinished",ContextVar.isRecorderFinished);
            json.put("recorderFilePath", ContextVar.recorderFilePath);
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
        return JSUtil.wrapJsVar(json);
    }
    public void Plugin_SetPreLeavePageName(IWebview pWebview, JSONArray array)
    {
        try {
            // getString throws when the first argument is missing, and the empty catch then leaves
            // the stored name unchanged.
            ContextVar.pageName = array.getString(0);
        }catch (Exception e)
        {

        }
    }

    public String Plugin_GetPreLeavePageName(IWebview pWebview, JSONArray array)
    {
        // Returns whatever Plugin_SetPreLeavePageName last stored, held in a static field rather
        // than in this instance.
        return JSUtil.wrapJsVar(ContextVar.pageName);
    }

}
