/*
 * Exposes Bluetooth Low Energy control to a web page as Plugin_* methods, each taking the calling
 * webview and a JSON argument array and mostly returning a wrapped JS value. The page is expected
 * to call Plugin_Init, then Plugin_Open, then Plugin_StartDiscovering. The LE scan callback
 * records matching devices in apitorDeviceList, stops the scan and, while isAutoConnect is set,
 * opens a GATT connection. The GATT callback then discovers services, writes the password bytes
 * and enables notifications. Progress reaches a registered JS callback through
 * NotifyStatusChanged, and Plugin_SwitchNextDevice rotates the connection through the recorded
 * devices.
 */
package cn.veltatra.plugins;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.veltatra.utils.HexUtil;

import io.dcloud.common.DHInterface.IWebview;
import io.dcloud.common.DHInterface.StandardFeature;
import io.dcloud.common.util.JSUtil;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fields below are shared between plugin calls from the page and Bluetooth callbacks, which
 * may run on other threads, including the password thread started in onServicesDiscovered.
 */
public class ApitorBluetoothUnder21 extends StandardFeature
{
    /*
    *   常量区
    *
    *
    * */
    public static final String TAG = "ApitorBluetooth";
    private static final String APITOR_NAME = "Apitor";
    /**
     * Hex text that HexUtil.hexStringToBytes turns into the bytes written to the write
     * characteristic once services are found.
     */
    private static final String APITOR_PASSWORD = "YOUR_APITOR_PASSWORD_HEX";
    /**
     * Used twice: as the only filter of the LE scan, so devices not advertising this service are
     * not reported, and to look up the service after discovery.
     */
    private static final String UUID_SERVICE ="0000f0ff-0000-1000-8000-00805f9b34fb";
    private static final String UUID_CHARACTERISTIC_WRITE ="0000f001-0000-1000-8000-00805f9b34fb";
    /**
     * Its client configuration descriptor is written to turn on indications or notifications.
     */
    private static final String UUID_CHARACTERISTIC_READ_NOTIFY ="0000f002-0000-1000-8000-00805f9b34fb";



    /*
    *   类变量区
    *
    *
    * */
    private Context context;
    /**
     * Set by Plugin_Init; Plugin_Open dereferences it without a null check, so Plugin_Init must
     * run first.
     */
    private BluetoothManager bluetoothManager = null;
    /**
     * Resolved by Plugin_Open; scan start and stop dereference it directly, so Plugin_Open must
     * have found an adapter before them.
     */
    private BluetoothAdapter bluetoothAdapter = null;
    /**
     * Current GATT client; doConnectGatt replaces it whenever a new connection is opened.
     */
    private BluetoothGatt bluetoothGatt = null;
    private BluetoothGattCharacteristic mReadNotifyCharacteristic = null;
    private BluetoothGattCharacteristic mWriteCharacteristic = null;
    /**
     * Holds one entry per device name, compared ignoring case, with the most recently added at the
     * end. A copy-on-write list lets callbacks and plugin calls iterate it while another thread
     * adds or removes, because each loop walks a snapshot.
     */
    private List<BluetoothDevice> apitorDeviceList = new CopyOnWriteArrayList<>();
    /**
     * When true, the scan callback connects to a matched device straight away.
     */
    private boolean isAutoConnect = true;
    /**
     * Device of the current connection: set once the notification descriptor write succeeds, or
     * chosen directly by Plugin_SwitchNextDevice, which uses it to decide which device comes next.
     */
    private BluetoothDevice bluetoothDevice = null;
    /**
     * Last status delivered to the page, or null after a new scan or a switch; Plugin_GetCurStatus
     * reports it.
     */
    private BluetoothStatus bluetoothStatus = null;


    //RegOnStatusChanged
    private boolean RegOnStatusChanged_IsKeepCallBack = false;
    private IWebview RegOnStatusChanged_Webview = null;
    private String RegOnStatusChanged_CallBackID = "";

    //RegOnNewDataReceived;
    private boolean RegOnNewDataReceived_IsKeepCallBack = false;
    private IWebview RegOnNewDataReceived_Webview = null;
    private String RegOnNewDataReceived_CallBackID = "";


    /**
     * Broadcast both when a scan starts and when it stops, each time with EXTRA_STATE set to
     * STATE_ON, so the extra alone does not tell the two apart.
     */
    String STATUS_ACTION = "cn.veltatra.bluetooth.sendsearch";

    /**
     * Replaces any entry with the same name ignoring case, then appends, so a re-sighted device
     * moves to the end. Example: list [X, Y] and a new sighting named "x" gives [Y, x].
     */
    private void putApitorDevice(BluetoothDevice vDevice)
    {
        BluetoothDevice target_device = null;
        String vDeviceName = vDevice.getName();
        for(BluetoothDevice device:apitorDeviceList)
        {
            if(device.getName().equalsIgnoreCase(vDeviceName))
            {
                target_device = device;
                break;
            }
        }
        if(target_device != null)
        {
            apitorDeviceList.remove(target_device);
        }
        apitorDeviceList.add(vDevice);
    }

    /**
     * Removes the first entry whose name matches ignoring case and does nothing when none matches.
     * Called when a GATT link drops, so Plugin_SwitchNextDevice no longer offers that device.
     */
    private void removeApitorDevice(String vDeviceName)
    {
        BluetoothDevice target_device = null;
        for(BluetoothDevice device:apitorDeviceList)
        {
            if(device.getName().equalsIgnoreCase(vDeviceName))
            {
                target_device = device;
                break;
            }
        }
        if(target_device != null)
        {
            apitorDeviceList.remove(target_device);
        }
    }


    @Override
    public void onStart(Context pContext, Bundle pSavedInstanceState, String[] pRuntimeArgs)
    {
        // Kept for getSystemService, connectGatt and broadcasts in later calls.
        context = pContext;
    }

    /**
     * Always reports true; the system BluetoothManager is fetched once and reused by later calls.
     */
    public String Plugin_Init(IWebview pWebview, JSONArray array)
    {
        if(bluetoothManager == null)
        {
            bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        }
        return JSUtil.wrapJsVar(true);
    }

    /**
     * Does not switch Bluetooth on: it returns false when there is no adapter or the adapter is
     * off, and true only when it is enabled. The adapter stays cached after the first lookup.
     */
    public String Plugin_Open(IWebview pWebview, JSONArray array)
    {
        if(bluetoothAdapter == null)
        {
            bluetoothAdapter = bluetoothManager.getAdapter();
        }

        if(bluetoothAdapter == null)
        {
            return JSUtil.wrapJsVar(false);
        }

        else if(!bluetoothAdapter.isEnabled())
        {
            return JSUtil.wrapJsVar(false);
        }
        else
        {
            return JSUtil.wrapJsVar(true);
        }
    }

    public String Plugin_IsEnable(IWebview pWebview, JSONArray array)
    {
        // False until Plugin_Open has cached an adapter, even if Bluetooth is on.
        return JSUtil.wrapJsVar(bluetoothAdapter != null && bluetoothAdapter.isEnabled());
    }


    public String Plugin_IsInit(IWebview pWebview, JSONArray array)
    {
        return JSUtil.wrapJsVar(bluetoothManager != null);
    }

    /**
     * Argument 0 is the JS callback id and argument 1 the keep flag; optBoolean yields false when
     * it is missing, and then NotifyStatusChanged sends nothing. A later call replaces the earlier
     * registration.
     */
    public void Plugin_RegOnStatusChanged(IWebview pWebview, JSONArray array)
    {
        RegOnStatusChanged_Webview = pWebview;
        RegOnStatusChanged_CallBackID = array.optString(0);
        RegOnStatusChanged_IsKeepCallBack = array.optBoolean(1);
        Log.d(TAG, "Plugin_RegOnStatusChanged");
    }

    /**
     * Sends only when the keep flag is set and a webview and a non-empty id are registered.
     * bluetoothStatus is updated only on that path, so without a registration Plugin_GetCurStatus
     * keeps its older value. The callback is kept alive (last argument true) so it can fire many
     * times.
     */
    public void NotifyStatusChanged(BluetoothStatus bs)
    {
        if(!RegOnStatusChanged_IsKeepCallBack)
        {
            Log.d(TAG, "NotifyStatusChanged1");
            return;
        }

        if(RegOnStatusChanged_Webview == null)
        {
            Log.d(TAG, "NotifyStatusChanged2");
            return;
        }

        if(RegOnStatusChanged_CallBackID == null || RegOnStatusChanged_CallBackID.isEmpty())
        {
            Log.d(TAG, "NotifyStatusChanged3");
            return;
        }
        bluetoothStatus = bs;

        Log.d(TAG, "NotifyStatusChanged:"+bs.toJsVar());
        JSUtil.execCallback(RegOnStatusChanged_Webview, RegOnStatusChanged_CallBackID, bs.toJsVar(), JSUtil.OK, true);
    }

    /**
     * Same argument layout as Plugin_RegOnStatusChanged, for the data callback.
     */
    public void Plugin_RegOnNewDataReceived(IWebview pWebview, JSONArray array)
    {
        RegOnNewDataReceived_Webview = pWebview;
        RegOnNewDataReceived_CallBackID = array.optString(0);
        RegOnNewDataReceived_IsKeepCallBack = array.optBoolean(1);
    }

    /**
     * Checks the same three conditions as NotifyStatusChanged, then sends a fixed JSON object
     * instead of received bytes.
     */
    public void NotifyNewDataReceived()
    {
        if(!RegOnNewDataReceived_IsKeepCallBack)
        {
            return;
        }

        if(RegOnNewDataReceived_Webview == null)
        {
            return;
        }

        if(RegOnNewDataReceived_CallBackID == null || RegOnNewDataReceived_CallBackID.isEmpty())
        {
            return;
        }

        String resultStr = "";
        try
        {
            JSONObject json = new JSONObject();
            json.put("1", "11");

            resultStr = JSUtil.wrapJsVar(json);
        } catch (JSONException e)
        {
            e.printStackTrace();
        }

        JSUtil.execCallback(RegOnNewDataReceived_Webview, RegOnNewDataReceived_CallBackID, resultStr, JSUtil.OK, true);
    }


    /**
     * With nothing stored, it builds a default status with code 1 and an empty device name.
     */
    public String Plugin_GetCurStatus(IWebview pWebview, JSONArray array)
    {
        if(bluetoothStatus != null)
        {
            return JSUtil.wrapJsVar(bluetoothStatus.toJsVar());
        }
        else{
            return JSUtil.wrapJsVar(new BluetoothStatus( 1, "未做任何链接null值").toJsVar());
        }
    }

    /**
     * Clears the recorded devices, starts an LE scan filtered by UUID_SERVICE unless isDiscovering
     * reports true, announces it with STATUS_ACTION and forgets the last status. Returns true in
     * both cases.
     */
    public String Plugin_StartDiscovering(IWebview pWebview, JSONArray array)
    {
        apitorDeviceList.clear();
        if(!bluetoothAdapter.isDiscovering())
        {
            UUID[] uuids={UUID.fromString(UUID_SERVICE)};
            bluetoothAdapter.startLeScan(uuids,leScanCallback);

            Intent intent = new Intent();
            intent.setAction(STATUS_ACTION);
            intent.putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON);
            // Sent through the calling webview's context, while the stop path uses the stored
            // plugin context.
            pWebview.getContext().sendBroadcast(intent);
            bluetoothStatus = null;
        }
        return JSUtil.wrapJsVar(true);
    }

    /**
     * Also clears the device list and stops the LE scan. On API below 21 it returns false.
     */
    public String Plugin_StopDiscovering(IWebview pWebview, JSONArray array)
    {
        // Every path clears the list and stops the scan; the result is false only when
        // isDiscovering reports false on an API level below 21, and true otherwise.
        apitorDeviceList.clear();
        if(!bluetoothAdapter.isDiscovering())
        {
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            {
                stopBluetoothDevicesDiscovery();
            }
            else
            {
                stopBluetoothDevicesDiscovery();
                return JSUtil.wrapJsVar(false);

            }
            return JSUtil.wrapJsVar(true);

        }

        stopBluetoothDevicesDiscovery();
        return JSUtil.wrapJsVar(true);
    }

    /**
     * Stops the scan registered with this same callback object and broadcasts STATUS_ACTION;
     * called from the page and from inside the scan callback on a match.
     */
    private void stopBluetoothDevicesDiscovery()
    {
        bluetoothAdapter.stopLeScan(leScanCallback);
        Intent intent = new Intent();
        intent.setAction(STATUS_ACTION);
        intent.putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON);
        context.sendBroadcast(intent);
    }


    /**
     * Unnamed results are dropped. The first name containing APITOR_NAME stops the scan, is
     * recorded and, with isAutoConnect, is connected at once; other names only produce a status 2
     * report.
     */
    BluetoothAdapter.LeScanCallback leScanCallback=new BluetoothAdapter.LeScanCallback()
    {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord)
        {
            String vName = device.getName();
            if(vName == null)
            {
                return;
            }
            if(vName.contains(APITOR_NAME)){
                // Ends the scan at the first match, so other matching devices in range are
                // recorded only by a later scan.
                stopBluetoothDevicesDiscovery();
                Log.d(TAG, "");
                putApitorDevice(device);

                Log.d(TAG, "发现Apitor目标设备："+device.getName()+" "+device.getAddress());
                if(isAutoConnect)
                {
                    // A new match replaces any current connection, since doConnectGatt closes the
                    // previous client.
                    bluetoothGatt = doConnectGatt(device);
                }

                NotifyStatusChanged(new BluetoothStatus(2, "正在扫描中,已经发现了Apitor设备"));



            }else{
                Log.d(TAG, "发现非Apitor设备："+device.getName()+" "+device.getAddress());

                NotifyStatusChanged(new BluetoothStatus(2, "正在扫描中,发现非Apitor设备"));
            }
        }
    };

    /**
     * Status passed to the page as a numeric code, a text tip and a device name. Here code 1 is
     * the default from Plugin_GetCurStatus, code 2 marks intermediate steps and code 3 the
     * finished setup with the device name filled in.
     */
    public static class BluetoothStatus
    {
        public int statusCode;
        public String statusTip;
        public String deviceName;
        public BluetoothStatus(int vStatusCode,  String vStatusTip)
        {
            statusCode = vStatusCode;
            statusTip = vStatusTip;
            deviceName = "";
        }

        public BluetoothStatus(int vStatusCode,  String vStatusTip, String vDeviceName)
        {
            statusCode = vStatusCode;
            statusTip = vStatusTip;
            deviceName = vDeviceName;
        }

        /**
         * A JSONException is printed and the keys already put are returned.
         */
        public JSONObject toJsVar()
        {
            JSONObject json = new JSONObject();
            try
            {
                json.put("statusCode", statusCode);
                json.put("statusTip", statusTip);
                json.put("deviceName", deviceName);
            } catch (JSONException e)
            {
                e.printStackTrace();
            }
            return json;
        }
    }

    /**
     * autoConnect is true, so the stack keeps trying to reconnect after a link drops. From API 23
     * the LE transport is requested explicitly for dual-mode devices. The connection it replaces is
     * closed first, so GATT clients never pile up.
     */
    private BluetoothGatt doConnectGatt(BluetoothDevice vBluetoothDevice)
    {
        if(bluetoothGatt != null)
        {
            bluetoothGatt.close();
        }
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            return vBluetoothDevice.connectGatt(context, true, bluetoothGattCallback, BluetoothDevice.TRANSPORT_LE);
        }
        else{
            return vBluetoothDevice.connectGatt(context, true, bluetoothGattCallback);
        }
    }

    /**
     * Drives setup in order: connection, service discovery, then the password write and
     * notification enablement in onServicesDiscovered.
     */
    BluetoothGattCallback bluetoothGattCallback = new BluetoothGattCallback()
    {
        //连接状态变化后回调
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState)
        {
            super.onConnectionStateChange(gatt, status, newState);
            if (newState == BluetoothGatt.STATE_CONNECTED)
            {
                Log.d(TAG, "链接上设备");

                NotifyStatusChanged(new BluetoothStatus(2, "设备已链接，开始发现服务"));

                // Its result arrives in onServicesDiscovered.
                gatt.discoverServices();//查找服务

            }
            else if (newState == BluetoothGatt.STATE_DISCONNECTED)
            {
                Log.d(TAG, "断开设备");

                // It comes back into the list only through a later scan.
                removeApitorDevice(gatt.getDevice().getName());

                NotifyStatusChanged(new BluetoothStatus(2, "设备已经断开，自动尝试链接中1"));

            }
        }

        //找到服务后回调
        @Override
        public void onServicesDiscovered(final BluetoothGatt gatt, int status)
        {
            super.onServicesDiscovered(gatt, status);
            if (status == BluetoothGatt.GATT_SUCCESS)
            {
                Log.d(TAG, "服务发现成功");

                NotifyStatusChanged(new BluetoothStatus(2, "设备已链接，已经发现了服务，开始验证密码"));

                // If the service is absent the method returns without a status report, leaving the
                // link connected but idle.
                BluetoothGattService gattService = gatt.getService(UUID.fromString(UUID_SERVICE));
                if(gattService != null)
                {
                    mReadNotifyCharacteristic = gattService.getCharacteristic(UUID.fromString(UUID_CHARACTERISTIC_READ_NOTIFY));//通知
                    mWriteCharacteristic = gattService.getCharacteristic(UUID.fromString(UUID_CHARACTERISTIC_WRITE));//写
                }
                else{
                    return;
                }

                // Both characteristics must exist; they are kept in fields that the thread below
                // reads.
                if(mWriteCharacteristic != null && mReadNotifyCharacteristic != null)
                {
                    Log.w(TAG,"发送数据");

                    // The 500 ms wait before writing runs on its own thread, so it does not hold
                    // up the GATT callback thread.
                    new Thread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            try
                            {
                                Thread.sleep(500);
                            } catch (InterruptedException e)
                            {
                                e.printStackTrace();
                            }

                            mWriteCharacteristic.setValue(HexUtil.hexStringToBytes(APITOR_PASSWORD));
                            // True means the request was accepted locally; the device's reply
                            // arrives later in onCharacteristicWrite, and the status below is sent
                            // without waiting for it.
                            if (gatt.writeCharacteristic(mWriteCharacteristic))//开始发送密码
                            {
                                //密码发送成功
                                Log.d(TAG, "密码发送成功");
                                NotifyStatusChanged(new BluetoothStatus(2, "密码验证成功"));
                                //使能通知
                                boolean isEnableNotification = gatt.setCharacteristicNotification(mReadNotifyCharacteristic, true);
                                // 0x2902 is the standard Client Characteristic Configuration
                                // descriptor; delivery needs both the local
                                // setCharacteristicNotification call and a write to this
                                // descriptor on the device.
                                BluetoothGattDescriptor descriptor = mReadNotifyCharacteristic.getDescriptor(
                                        UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"));

                                // If either step fails, no further status is sent, so the page
                                // stays at the last status 2.
                                if (isEnableNotification && descriptor != null)
                                {
                                    // 当使能通知成功之后，写入远程蓝牙设备
                                    if ((mReadNotifyCharacteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0)
                                    {
                                        // Indication wins whenever supported: properties with both
                                        // the INDICATE and NOTIFY bits get the indication value.
                                        descriptor.setValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
                                    }
                                    else
                                    {
                                        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                                    }
                                    boolean writerSuccess = ApitorBluetoothCore.writeDescriptorRetrying(gatt, descriptor);
                                    if(!writerSuccess)
                                    {
                                        Log.d(TAG, "通知写入失败");
                                    }
                                    else
                                    {
                                        Log.d(TAG, "通知写入成功");
                                        NotifyStatusChanged(new BluetoothStatus(3, "数据通知成功，已经完成链接", gatt.getDevice().getName()));

                                        // Recorded only now, so Plugin_SwitchNextDevice treats a
                                        // device as current once setup has fully completed.
                                        bluetoothDevice = gatt.getDevice();
                                    }
                                }
                            }
                            else//密码发送失败
                            {
                                Log.d(TAG, "密码发送失败");
                            }
                        }
                    }).start();

                }

            }
            else
            {
                // Nothing is retried and no status is sent to the page.
                Log.w(TAG, "服务发现失败");
                Log.w(TAG, " --------- onServicesDiscovered received: " + status);

            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, int status)
        {
            super.onCharacteristicRead(gatt, characteristic, status);
            // Read results are only logged in hex, not forwarded.
            Log.d(TAG, "读取数据 onCharacteristicRead:" + HexUtil.bytesToHexString(characteristic.getValue()));

        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, final int status)
        {
            super.onCharacteristicWrite(gatt, characteristic, status);
            Log.d(TAG, "写入指令 onCharacteristicWrite:" + HexUtil.bytesToHexString(characteristic.getValue()));
        }

        /**
         * 当数据通道发生改变则回调此方法
         *
         * @param gatt           BluetoothGatt
         * @param characteristic BluetoothGattCharacteristic
         */
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic)
        {
            super.onCharacteristicChanged(gatt, characteristic);
            characteristic.getValue();

        }

        /**
         * 此方法由 readDescriptor() 触发
         *
         * @param gatt       BluetoothGatt
         * @param descriptor BluetoothGattDescriptor
         * @param status     int
         */
        @Override

        public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status)
        {
            super.onDescriptorRead(gatt, descriptor, status);
            Log.d(TAG, "onDescriptorRead 变化 onDescriptorRead:" + HexUtil.bytesToHexString(descriptor.getValue()));

        }

        /**
         * 此方法由 writeDescriptor() 触发
         *
         * @param gatt       BluetoothGatt
         * @param descriptor BluetoothGattDescriptor
         * @param status     int
         */
        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status)
        {
            super.onDescriptorWrite(gatt, descriptor, status);

            Log.d(TAG, "onDescriptorWrite 变化 onDescriptorWrite:" + HexUtil.bytesToHexString(descriptor.getValue()));

        }

        @Override
        public void onReliableWriteCompleted(BluetoothGatt gatt, int status)
        {
            super.onReliableWriteCompleted(gatt, status);
            Log.d(TAG, "写入可能完成 onReliableWriteCompleted");
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status)
        {
            super.onReadRemoteRssi(gatt, rssi, status);
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status)
        {
            super.onMtuChanged(gatt, mtu, status);

        }
    };

    /*
    *   切换设备
    *
    * */
    public String Plugin_SwitchNextDevice(IWebview pWebview, JSONArray array)
    {
        Log.d(TAG, "Plugin_SwitchNextDevice");
        // Cleared so Plugin_GetCurStatus reports the default until the new connection sends a
        // status.
        bluetoothStatus = null;
        // With no current device, the first recorded device is connected; an empty list gives
        // false.
        if(bluetoothDevice == null)
        {
            if(!apitorDeviceList.isEmpty())
            {
                BluetoothDevice vDevice = apitorDeviceList.get(0);
                if(vDevice != null)
                {

                    bluetoothDevice = vDevice;
                    bluetoothGatt = doConnectGatt(vDevice);

                    Log.d(TAG, "Plugin_SwitchNextDevice1");
                    return JSUtil.wrapJsVar(true);
                }
                else
                {
                    Log.d(TAG, "Plugin_SwitchNextDevice1..1");
                }
            }
            else
            {
                Log.d(TAG, "Plugin_SwitchNextDevice1..2");
            }
            Log.d(TAG, "Plugin_SwitchNextDevice4");
            return JSUtil.wrapJsVar(false);
        }

        // Example: list [A, B, C] with current B picks A; putApitorDevice then gives [B, C, A], so
        // the next switch from A picks B.
        String vCurDeviceName = bluetoothDevice.getName();
        BluetoothDevice target_Device = null;
        // The first entry with a different name is chosen, the one chosen longest ago.
        for(BluetoothDevice device:apitorDeviceList)
        {
            if(!device.getName().equalsIgnoreCase(vCurDeviceName))
            {
                target_Device = device;
                break;
            }
        }

        if(target_Device != null)
        {

            bluetoothDevice = target_Device;

            // Disconnected, closed and nulled here, so doConnectGatt finds no client left to
            // close.
            if(bluetoothGatt != null)
            {
                bluetoothGatt.disconnect();
                bluetoothGatt.close();
                bluetoothGatt = null;
            }

            bluetoothGatt = doConnectGatt(target_Device);
            // Moves the chosen device to the end of the list, rotating the order.
            putApitorDevice(target_Device);


            Log.d(TAG, "Plugin_SwitchNextDevice2");
            return JSUtil.wrapJsVar(true);
        }
        else
        {
            // No other name is recorded, so the same device is reconnected instead.
            if(bluetoothGatt != null)
            {
                bluetoothGatt.disconnect();
            }

            // The argument is read from the old client before doConnectGatt closes it;
            // bluetoothDevice is used only when no client exists.
            bluetoothGatt = doConnectGatt(bluetoothGatt != null ? bluetoothGatt.getDevice() : bluetoothDevice);


            Log.d(TAG, "Plugin_SwitchNextDevice3");
            return JSUtil.wrapJsVar(true);
        }

    }


}
