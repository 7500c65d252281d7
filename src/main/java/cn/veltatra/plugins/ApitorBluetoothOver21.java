/*
 * Exposes Bluetooth LE control of Apitor devices to a DCloud web view: JS calls the Plugin_*
 * methods, each of which returns a value wrapped by JSUtil, and events reach JS through registered
 * callbacks. The calls must come in order: onStart sets the context, Plugin_Init gets the manager,
 * Plugin_Open gets the adapter, and then Plugin_StartDiscovering can scan for advertisers of the
 * f0ff service. Matching devices stop the scan and, with auto-connect on, open a GATT connection.
 * After service discovery, the password is written and notifications are enabled, and each
 * characteristic change is forwarded to the new-data callback.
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
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.ParcelUuid;
import android.util.Log;

import com.veltatra.utils.HexUtil;

import io.dcloud.common.DHInterface.IWebview;
import io.dcloud.common.DHInterface.StandardFeature;
import io.dcloud.common.util.JSUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ApitorBluetoothOver21 extends StandardFeature {

    public static final String TAG = "ApitorBluetooth";

    private static final String APITOR_NAME = "Apitor";

    /**
     * apitor 的密码。
     */
    private static final String APITOR_PASSWORD = "551a52dcc8c726797452ea868aabd1ea9719c9ad";

    /**
     * The scan filter and service lookup both use this service; the write and read/notify
     * characteristics below are found inside it.
     */
    private static final String UUID_SERVICE = "0000f0ff-0000-1000-8000-00805f9b34fb";

    private static final String UUID_CHARACTERISTIC_WRITE = "0000f001-0000-1000-8000-00805f9b34fb";

    private static final String UUID_CHARACTERISTIC_READ_NOTIFY = "0000f002-0000-1000-8000-00805f9b34fb";

    /**
     * Set only in onStart. Plugin_Init, stopBluetoothDevicesDiscovery and doConnectGatt all
     * dereference it, so onStart must run before them.
     */
    private Context context;
    private BluetoothManager bluetoothManager = null;
    private BluetoothAdapter bluetoothAdapter = null;
    /**
     * Holds the handle from the latest doConnectGatt call. doConnectGatt closes the previous
     * handle before opening a new connection.
     */
    private BluetoothGatt bluetoothGatt = null;

    /**
     * Both characteristic fields are set on the GATT callback thread in onServicesDiscovered and
     * then read by the worker thread started there.
     */
    private BluetoothGattCharacteristic mReadNotifyCharacteristic = null;

    private BluetoothGattCharacteristic mWriteCharacteristic = null;

    private BluetoothLeScanner scanner;

    /**
     * Filled by the scan callback and read by JS calls. Iteration over a CopyOnWriteArrayList
     * works on a snapshot, so concurrent adds cannot throw ConcurrentModificationException during
     * Plugin_SwitchNextDevice's loop.
     */
    private List<BluetoothDevice> apitorDeviceList = new CopyOnWriteArrayList<>();
    /**
     * True by default, so each matching scan result connects immediately.
     */
    private boolean isAutoConnect = true;

    /**
     * The device picked by Plugin_SwitchNextDevice. Connections made from the scan callback do not
     * update it.
     */
    private BluetoothDevice bluetoothDevice = null;


    /**
     * The three RegOnStatusChanged fields are written together by Plugin_RegOnStatusChanged and
     * checked by NotifyStatusChanged before any callback fires.
     */
    private boolean RegOnStatusChanged_IsKeepCallBack = false;
    private IWebview RegOnStatusChanged_Webview = null;
    private String RegOnStatusChanged_CallBackID = "";

    private boolean RegOnNewDataReceived_IsKeepCallBack = false;
    private IWebview RegOnNewDataReceived_Webview = null;
    private String RegOnNewDataReceived_CallBackID = "";

    /**
     * Action of the broadcast sent when a scan starts and when it is stopped.
     */
    String STATUS_ACTION = "cn.veltatra.bluetooth.sendsearch";

    @Override
    public void onStart(Context pContext, Bundle pSavedInstanceState, String[] pRuntimeArgs) {
        context = pContext;
    }

    /**
     * 初始化
     */
    public String Plugin_Init(IWebview pWebview, JSONArray pArgs) {
        // Repeated calls reuse the manager already obtained. Plugin_IsInit reports true from this
        // point on.
        if (bluetoothManager == null) {
            bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        }
        return JSUtil.wrapJsVar(true);
    }

    /**
     * 获取蓝牙适配器并判断蓝牙是否已开启
     */
    public String Plugin_Open(IWebview pWebview, JSONArray pArgs) {

        // The adapter is cached. Plugin_StartDiscovering and Plugin_StopDiscovering dereference
        // it, so this method must have run first.
        if (bluetoothAdapter == null) {
            bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        }

        // Returns false both when the device has no Bluetooth adapter and when the adapter is
        // switched off. This method does not try to enable it.
        if (bluetoothAdapter == null) {
            return JSUtil.wrapJsVar(false);
        } else {
            if (!bluetoothAdapter.isEnabled()) {
                return JSUtil.wrapJsVar(false);
            }
        }
        return JSUtil.wrapJsVar(true);
    }

    /**
     * 判断蓝牙是否开启
     */
    public String Plugin_IsEnable(IWebview pWebview, JSONArray pArgs) {
        // Reports false until Plugin_Open has cached the adapter, even if Bluetooth is on.
        boolean enable = (bluetoothAdapter != null && bluetoothAdapter.isEnabled());
        return JSUtil.wrapJsVar(enable);
    }


    /**
     * 判断蓝牙是否初始化
     */
    public String Plugin_IsInit(IWebview pWebview, JSONArray pArgs) {
        return JSUtil.wrapJsVar(bluetoothManager != null);
    }

    /**
     * 注册连接状态变化时的回调
     */
    public void Plugin_RegOnStatusChanged(IWebview pWebview, JSONArray pArgs) {
        RegOnStatusChanged_Webview = pWebview;
        // Argument 0 is the callback id and argument 1 is the keep flag. A missing id becomes ""
        // and a missing flag becomes false, and either one makes NotifyStatusChanged return
        // without firing.
        RegOnStatusChanged_CallBackID = pArgs.optString(0);
        RegOnStatusChanged_IsKeepCallBack = pArgs.optBoolean(1);
        Log.d(TAG, "Plugin_RegOnStatusChanged");
    }

    /**
     * 回调方法
     */
    public void NotifyStatusChanged() {
        //通用返回结果
        String jsonRet;
        // The three guards below make notification a no-op until a valid registration with the
        // keep flag set to true has been made.
        if (!RegOnStatusChanged_IsKeepCallBack) {
            Log.d(TAG, "NotifyStatusChanged1");
            return;
        }
        if (RegOnStatusChanged_Webview == null) {
            Log.d(TAG, "NotifyStatusChanged2");
            return;
        }
        if (RegOnStatusChanged_CallBackID == null || RegOnStatusChanged_CallBackID.isEmpty()) {
            Log.d(TAG, "NotifyStatusChanged3");
            return;
        }
        try {
            // The payload is a fixed object with key "1" and value "11". No data from the device
            // is included.
            JSONObject json = new JSONObject();
            json.put("1", "11");
            jsonRet = JSUtil.wrapJsVar(json);
        } catch (JSONException e) {
            // If building the JSON fails, the callback still fires, but with an empty message.
            jsonRet = "";
            e.printStackTrace();
        }
        Log.d(TAG, "NotifyStatusChanged4");
        JSUtil.execCallback(RegOnStatusChanged_Webview, RegOnStatusChanged_CallBackID, jsonRet, JSUtil.OK, true);
    }

    /**
     * 注册接收来自蓝牙设备的实时数据时的回调
     */
    public void Plugin_RegOnNewDataReceived(IWebview pWebview, JSONArray pArgs) {
        RegOnNewDataReceived_Webview = pWebview;
        // Same argument layout as Plugin_RegOnStatusChanged. Without the keep flag set to true,
        // NotifyNewDataReceived never fires.
        RegOnNewDataReceived_CallBackID = pArgs.optString(0);
        RegOnNewDataReceived_IsKeepCallBack = pArgs.optBoolean(1);
    }

    /**
     * 回调方法
     */
    public void NotifyNewDataReceived() {
        //通用返回结果
        String jsonRet;
        if (!RegOnNewDataReceived_IsKeepCallBack) {
            return;
        }
        if (RegOnNewDataReceived_Webview == null) {
            return;
        }
        if (RegOnNewDataReceived_CallBackID == null || RegOnNewDataReceived_CallBackID.isEmpty()) {
            return;
        }
        try {
            // As with the status event, only a fixed object is passed. JS must obtain the device
            // data some other way.
            JSONObject json = new JSONObject();
            json.put("1", "11");
            jsonRet = JSUtil.wrapJsVar(json);
        } catch (JSONException e) {
            jsonRet = "";
            e.printStackTrace();
        }
        JSUtil.execCallback(RegOnNewDataReceived_Webview, RegOnNewDataReceived_CallBackID, jsonRet, JSUtil.OK, true);
    }

    /**
     * 返回当前状态（始终为 true）
     */
    public String Plugin_GetCurStatus(IWebview pWebview, JSONArray pArgs) {

        return JSUtil.wrapJsVar(true);
    }

    /**
     * 搜寻附近的蓝牙外围设备
     */
    public String Plugin_StartDiscovering(IWebview pWebview, JSONArray pArgs) {
        // Clearing first means the list only holds devices found by this scan.
        apitorDeviceList.clear();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (scanner == null) {
                scanner = bluetoothAdapter.getBluetoothLeScanner();
            }
            // There is no scanner while Bluetooth is off.
            if (scanner == null) {
                return JSUtil.wrapJsVar(false);
            }
            // Only advertisers that include the f0ff service pass the filter. The name check in
            // the callback then narrows the results further.
            List<ScanFilter> filters = new ArrayList<>();
            ScanFilter.Builder builder = new ScanFilter.Builder();
            builder.setServiceUuid(ParcelUuid.fromString(UUID_SERVICE));
            ScanFilter filter = builder.build();
            filters.add(filter);

            ScanSettings.Builder settingBuild = new ScanSettings.Builder();
            // Default scan settings are used.
            ScanSettings scanSettings = settingBuild.build();
            scanner.startScan(filters, scanSettings, scanCallback);
            //发送广播，状态为开始搜索
            Intent intent = new Intent();
            intent.setAction(STATUS_ACTION);
            intent.putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON);
            // The broadcast goes through the calling web view's context, while the stop broadcast
            // uses the stored plugin context.
            pWebview.getContext().sendBroadcast(intent);

            return JSUtil.wrapJsVar(true);
        } else {
            // Below API 21 there is no BLE scanner API, so discovery is reported as failed.
            return JSUtil.wrapJsVar(false);
        }
    }

    /**
     * 扫描回调
     */
    private ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            super.onScanResult(callbackType, result);
            // Results that pass the service filter still need a name containing "Apitor". Devices
            // without a name are logged as non-Apitor.
            BluetoothDevice bluetoothDevice = result.getDevice();
            String deviceName = result.getDevice().getName();
            if (deviceName != null && deviceName.contains(APITOR_NAME)) {

                // Apitor 设备停止搜索
                stopBluetoothDevicesDiscovery();
                // The scan is stopped before the device is added. Any result already queued can
                // still arrive and add another entry.
                apitorDeviceList.add(bluetoothDevice);
                Log.d(TAG, "发现Apitor目标设备：" + bluetoothDevice.getName() + " " + bluetoothDevice.getAddress());

                // Each match starts a new connection, and its handle replaces bluetoothGatt, whose
                // connection doConnectGatt closes.
                if (isAutoConnect) {
                    bluetoothGatt = doConnectGatt(bluetoothDevice);
                }
            } else {
                Log.d(TAG, "发现非Apitor设备：" + bluetoothDevice.getName() + " " + bluetoothDevice.getAddress());
            }
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            super.onBatchScanResults(results);
        }

        @Override
        public void onScanFailed(int errorCode) {
            super.onScanFailed(errorCode);
        }
    };

    public String Plugin_StopDiscovering(IWebview pWebview, JSONArray pArgs) {
        // The collected devices are dropped, so Plugin_SwitchNextDevice returns false until a new
        // scan finds some.
        apitorDeviceList.clear();
        // A BLE scan started by this class is not reported as classic discovery. On API 21+ the
        // first branch therefore stops the scan and returns true, while below API 21 it returns
        // false.
        if (!bluetoothAdapter.isDiscovering()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                stopBluetoothDevicesDiscovery();
                return JSUtil.wrapJsVar(true);
            } else {
                return JSUtil.wrapJsVar(false);
            }
        } else {
            stopBluetoothDevicesDiscovery();
            return JSUtil.wrapJsVar(true);
        }
    }

    /**
     * 停止搜索附近的蓝牙外围设备
     */

    private void stopBluetoothDevicesDiscovery() {
        // The scan is stopped only if a scanner was obtained by Plugin_StartDiscovering. Otherwise
        // nothing is stopped and no broadcast is sent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (scanner != null && scanCallback != null) {
                scanner.stopScan(scanCallback);
                //发送搜索状态广播
                Intent intent = new Intent();
                intent.setAction(STATUS_ACTION);
                intent.putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON);
                context.sendBroadcast(intent);
            }
        }
    }

    private BluetoothGatt doConnectGatt(BluetoothDevice vBluetoothDevice) {
        // The connection it replaces is closed first, so GATT clients never pile up.
        if (bluetoothGatt != null) {
            bluetoothGatt.close();
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // autoConnect is true, so the connection is opened in the background rather than
            // failing at once when the device is out of range. From API 23 on, the LE transport is
            // requested explicitly.
            return vBluetoothDevice.connectGatt(context, true, bluetoothGattCallback, BluetoothDevice.TRANSPORT_LE);
        }
        return vBluetoothDevice.connectGatt(context, true, bluetoothGattCallback);
    }

    public String Plugin_SwitchNextDevice(IWebview pWebview, JSONArray pArgs) {
        // With no current device, the first collected device is connected and the list order is
        // left unchanged.
        if (bluetoothDevice == null) {
            if (!apitorDeviceList.isEmpty()) {
                BluetoothDevice firstDevice = apitorDeviceList.get(0);
                if (firstDevice != null) {
                    bluetoothDevice = firstDevice;
                    bluetoothGatt = doConnectGatt(bluetoothDevice);
                    return JSUtil.wrapJsVar(true);
                }
            }
        } else {
            String curBluetoothDeviceName = bluetoothDevice.getName();
            BluetoothDevice nextDevice = null;
            for (BluetoothDevice device : apitorDeviceList) {
                // Picks the first device in the list whose name differs from the current one,
                // ignoring case, i.e. the one chosen longest ago. A device with the same name as
                // the current one is never chosen.
                if (device.getName().equalsIgnoreCase(curBluetoothDeviceName)){
                    continue;
                }
                nextDevice = device;
                break;
            }
            if (nextDevice != null){
                bluetoothDevice = nextDevice;
                bluetoothGatt = doConnectGatt(bluetoothDevice);
                // The chosen device is moved to the end so the list rotates. Example: the list is
                // [A,B,C] with A current; B is picked and the list becomes [A,C,B]. On the next
                // call B is current, A is picked, and the list becomes [C,B,A].
                apitorDeviceList.remove(bluetoothDevice);
                apitorDeviceList.add(bluetoothDevice);
                return JSUtil.wrapJsVar(true);
            }
        }
        // Returns false when the list is empty, or when every device in it shares the current
        // device's name.
        return JSUtil.wrapJsVar(false);
    }

    /**
     * 蓝牙主要事件回调
     */
    BluetoothGattCallback bluetoothGattCallback = new BluetoothGattCallback() {

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            super.onConnectionStateChange(gatt, status, newState);

            // Services are discovered only after the connection is up. Disconnects are only
            // logged, and the GATT handle is kept.
            if (newState == BluetoothGatt.STATE_CONNECTED) {
                Log.d(TAG, "链接上设备");
                // 连接设备成功后，再发现服务。
                gatt.discoverServices();
            } else if (newState == BluetoothGatt.STATE_DISCONNECTED) {
                Log.d(TAG, "断开设备");
            }
        }

        @Override
        public void onServicesDiscovered(final BluetoothGatt gatt, int status) {
            super.onServicesDiscovered(gatt, status);
            if (status == BluetoothGatt.GATT_SUCCESS) {
                Log.d(TAG, "服务发现成功");
                // If the service or either characteristic is missing, nothing is written and
                // notifications stay off, but the connection stays open.
                BluetoothGattService vBluetoothService = gatt.getService(UUID.fromString(UUID_SERVICE));
                if (vBluetoothService != null) {
                    mReadNotifyCharacteristic = vBluetoothService.getCharacteristic(UUID.fromString(UUID_CHARACTERISTIC_READ_NOTIFY));
                    mWriteCharacteristic = vBluetoothService.getCharacteristic(UUID.fromString(UUID_CHARACTERISTIC_WRITE));
                    if (mWriteCharacteristic != null && mReadNotifyCharacteristic != null) {
                        Log.w(TAG, "发送数据");
                        // The password write and the descriptor write run on a new thread, so the
                        // GATT callback thread is not blocked by the 500 ms wait or the retrying
                        // descriptor write.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    Thread.sleep(500);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                                // The password constant is converted by HexUtil.hexStringToBytes
                                // and stored as the characteristic's value before the write is
                                // queued.
                                mWriteCharacteristic.setValue(HexUtil.hexStringToBytes(APITOR_PASSWORD));
                                // writeCharacteristic returning true only means the write was
                                // started. Notifications are enabled right after, without waiting
                                // for onCharacteristicWrite.
                                if (gatt.writeCharacteristic(mWriteCharacteristic)) {
                                    Log.d(TAG, "密码发送成功");
                                    // 发送密码成功后，打开通知
                                    boolean isEnableNotification = gatt.setCharacteristicNotification(mReadNotifyCharacteristic, true);

                                    // This is the standard Client Characteristic Configuration
                                    // descriptor. If the characteristic lacks it, notifications
                                    // are enabled locally but the descriptor is never written.
                                    BluetoothGattDescriptor clientConfig = mReadNotifyCharacteristic.getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"));
                                    if (isEnableNotification && clientConfig != null) {
                                        // Indication is chosen whenever the characteristic
                                        // supports it, even if it also supports notification.
                                        if ((mReadNotifyCharacteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_INDICATE) == BluetoothGattCharacteristic.PROPERTY_INDICATE) {
                                            clientConfig.setValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
                                        } else {
                                            clientConfig.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                                        }
                                        // Success or failure of this helper is only logged. No
                                        // retry of the whole setup follows a failure.
                                        boolean isNotifySuccess = ApitorBluetoothCore.writeDescriptorRetrying(gatt, clientConfig);
                                        if (!isNotifySuccess) {
                                            Log.d(TAG, "通知写入失败");
                                        } else {
                                            Log.d(TAG, "通知写入成功");
                                        }
                                    }

                                } else {
                                    Log.d(TAG, "密码发送失败");
                                }
                            }
                        }).start();
                    }
                }
            } else {
                Log.w(TAG, "服务发现失败");
                Log.w(TAG, " --------- onServicesDiscovered received: " + status);
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicRead(gatt, characteristic, status);
            Log.d(TAG, "读取数据 onCharacteristicRead:" + HexUtil.bytesToHexString(characteristic.getValue()));
            // A read result raises the status event whatever the status code is, and the bytes are
            // only logged.
            NotifyStatusChanged();
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicWrite(gatt, characteristic, status);
            // Fires for the password write. The result is only logged and does not gate the
            // notification setup.
            Log.d(TAG, "写入指令 onCharacteristicWrite:" + HexUtil.bytesToHexString(characteristic.getValue()));
        }

        /**
         * 可以主动读取数据，
         * 也可以写完之后，打开通知，等待返回数据通知。
         */
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            super.onCharacteristicChanged(gatt, characteristic);
            Log.d(TAG, "数据包变化 onCharacteristicChanged:" + HexUtil.bytesToHexString(characteristic.getValue()));
            // Each notification or indication from the read/notify characteristic raises the
            // new-data event.
            NotifyNewDataReceived();
        }

        @Override
        public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            super.onDescriptorRead(gatt, descriptor, status);
            Log.d(TAG, "onDescriptorRead 变化 onDescriptorRead:" + HexUtil.bytesToHexString(descriptor.getValue()));
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            super.onDescriptorWrite(gatt, descriptor, status);
            // Confirms the client configuration write. The result is only logged.
            Log.d(TAG, "onDescriptorWrite 变化 onDescriptorWrite:" + HexUtil.bytesToHexString(descriptor.getValue()));
        }

        @Override
        public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
            super.onReliableWriteCompleted(gatt, status);
            Log.d(TAG, "写入可能完成 onReliableWriteCompleted");
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            super.onReadRemoteRssi(gatt, rssi, status);
        }


        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            super.onMtuChanged(gatt, mtu, status);
        }
    };

}
