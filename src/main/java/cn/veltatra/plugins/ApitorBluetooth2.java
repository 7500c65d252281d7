/*
 * Exposes BLE scanning, connection and data exchange for devices whose name contains "Apitor" to a
 * uni plugin JavaScript layer through the Plugin_ methods, which return values wrapped with
 * JSUtil. Calls must follow the order onStart, Plugin_Init, Plugin_Open, because later methods use
 * the context, manager and adapter those calls set. A filtered LE scan feeds leScanCallback, which
 * keeps matching devices in apitorDeviceList and opens a GATT connection. bluetoothGattCallback
 * then discovers the service, writes the fixed password, enables notifications and forwards each
 * notified value as hex. Status and data reach JavaScript only through the callbacks registered
 * with Plugin_RegOnStatusChanged and Plugin_RegOnNewDataReceived, and the last delivered status is
 * cached for Plugin_GetCurStatus.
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
import android.bluetooth.BluetoothProfile;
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

public class ApitorBluetooth2 extends StandardFeature
{
    public static final String TAG = "ApitorBluetooth";

    private Context context;
    private BluetoothManager bluetoothManager = null;
    private BluetoothAdapter bluetoothAdapter = null;
    /**
     * The one GATT client in use; doConnectGatt and Plugin_SwitchNextDevice replace it, and
     * Plugin_WriteValue writes through it.
     */
    private BluetoothGatt bluetoothGatt = null;
    /**
     * Both characteristics are set only in onServicesDiscovered, so until a connection has found
     * the service, writes from JavaScript return false.
     */
    private BluetoothGattCharacteristic mReadNotifyCharacteristic = null;
    private BluetoothGattCharacteristic mWriteCharacteristic = null;

    /**
     * One entry per name, compared ignoring case, with the most recently added device last; the
     * copy-on-write list lets the loops here iterate while other calls add, remove or clear
     * entries.
     */
    private List<BluetoothDevice> apitorDeviceList = new CopyOnWriteArrayList<>();//扫描到且符合名称规则的蓝牙设备

    /**
     * Nothing here reassigns it, so a scan result always leads to a connect when the other checks
     * in onLeScan pass.
     */
    private boolean isAutoConnect = true;

    private static final String APITOR_NAME = "Apitor";
    /**
     * Converted with HexUtil.hexStringToBytes and written to the write characteristic as the first
     * step after service discovery.
     */
    private static final String APITOR_PASSWORD = "551a52dcc8c726797452ea868aabd1ea9719c9ad";
    private static final String UUID_CHARACTERISTIC_READ_NOTIFY = "0000f002-0000-1000-8000-00805f9b34fb";
    private static final String UUID_CHARACTERISTIC_WRITE = "0000f001-0000-1000-8000-00805f9b34fb";
    private static final String UUID_SERVICE = "0000f0ff-0000-1000-8000-00805f9b34fb";

    /**
     * Payload of one data callback: the notified bytes as hex text plus the name of the sending
     * device.
     */
    public static class BluetoothData {
        public String data;
        public String deviceName = "";

        public BluetoothData(String data, String deviceName) {
            this.data = data;
            this.deviceName = deviceName;
        }

        /**
         * A null data or name just leaves that key out, because put with a null value removes the
         * mapping instead of throwing.
         */
        public JSONObject toJsVar() {
            JSONObject json = new JSONObject();
            try {
                json.put("data", this.data);
                json.put("deviceName", this.deviceName);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return json;
        }
    }

    /**
     * Codes used here: 1 only as the default from Plugin_GetCurStatus, 2 for scan findings and
     * disconnects, and 3 for each stage of the connect sequence.
     */
    public static class BluetoothStatus {
        public int statusCode;
        public String statusTip = "";
        public String deviceName = "";

        public BluetoothStatus(int statusCode, String statusTip) {
            this.statusCode = statusCode;
            this.statusTip = statusTip;
            this.deviceName = "";
        }

        public BluetoothStatus(int statusCode, String statusTip, String deviceName) {
            this.statusCode = statusCode;
            this.statusTip = statusTip;
            this.deviceName = deviceName;
        }

        public JSONObject toJsVar() {
            JSONObject json = new JSONObject();
            try {
                json.put("statusCode", this.statusCode);
                json.put("statusTip", this.statusTip);
                json.put("deviceName", this.deviceName);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return json;
        }
    }

    /**
     * Set by the notification step once the connect sequence completes, or right away by
     * Plugin_SwitchNextDevice; that method uses it to decide which device comes next.
     */
    private BluetoothDevice bluetoothDevice = null;//记录当前连上了哪个设备
    /**
     * Last status actually delivered to JavaScript; while null, Plugin_GetCurStatus reports code
     * 1.
     */
    private BluetoothStatus bluetoothStatus = null;
    /**
     * Device that sent the latest notification; while it stays connected, new scan results don't
     * start another connection.
     */
    private BluetoothDevice lastReceivedDataBluetoothDevice = null;
    private long lastReceivedDataAt = 0;

    /**
     * NotifyStatusChanged delivers only when all three of these are set: the flag is true, the
     * webview is non-null and the id is non-empty. The three RegOnNewDataReceived fields play the
     * same role for data.
     */
    private boolean RegOnStatusChanged_IsCanCallBack = false;
    private IWebview RegOnStatusChanged_Webview = null;
    private String RegOnStatusChanged_CallBackID = "";
    private boolean RegOnNewDataReceived_IsCanCallBack = false;
    private IWebview RegOnNewDataReceived_Webview = null;
    private String RegOnNewDataReceived_CallBackID = "";

    /**
     * Broadcast with the same STATE_ON extra both when a scan starts and when it stops.
     */
    String STATUS_ACTION = "cn.veltatra.bluetooth.sendsearch";

    //是否apitor
    public boolean isApitorDevice(String deviceName) {
        // Case-sensitive substring test that throws on a null name, so onLeScan drops unnamed
        // devices before calling it.
        return deviceName.contains("Apitor");
    }

    //判断是否已经存在
    private void putApitorDevice(BluetoothDevice device) {
        // An existing entry with the same name, ignoring case, is removed before the append, so a
        // name never appears twice and the newest device sits last; e.g. [A,B] plus a new A gives
        // [B,A].
        String deviceName = device.getName();

        //先看一下列表中是否已经存在
        BluetoothDevice found = null;
        for (BluetoothDevice existDevice : this.apitorDeviceList
        ) {
            if (existDevice.getName().equalsIgnoreCase(deviceName)) {
                found = existDevice;
                break;
            }
        }

        if (found != null) {
            this.apitorDeviceList.remove(found);
        }

        //append
        this.apitorDeviceList.add(device);
    }

    /**
     * Removes only the first entry whose name matches ignoring case; when nothing matches, the
     * list is unchanged.
     */
    private void removeApitorDevice(String deviceName) {
        BluetoothDevice found = null;
        for (BluetoothDevice existDevice : this.apitorDeviceList
        ) {
            if (existDevice.getName().equalsIgnoreCase(deviceName)) {
                found = existDevice;
                break;
            }
        }

        if (found != null) {
            this.apitorDeviceList.remove(found);
        }
    }

    /**
     * Each matching result stops the LE scan, so one scan normally leads to a single connect
     * attempt.
     */
    BluetoothAdapter.LeScanCallback leScanCallback = new BluetoothAdapter.LeScanCallback() {
        /**
         *
         * @param device Identifies the remote device
         * @param rssi The RSSI value for the remote device as reported by the Bluetooth hardware. 0 if no RSSI value is available.
         * @param scanRecord The content of the advertisement record offered by the remote device.
         */
        @Override
        public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
            String deviceName = device.getName();
            // Unnamed results are skipped, because both the name test and the list keys depend on
            // the name.
            if (deviceName == null) {
                return;
            }

            if (isApitorDevice(deviceName)) {
                // Only the LE scan ends here; the classic discovery started with it keeps running.
                stopBluetoothDevicesDiscovery();
                Log.d(TAG, "");
                putApitorDevice(device);

                Log.d(TAG, "发现Apitor目标设备：" + device.getName() + " " + device.getAddress());
                // Connects when no notification has ever arrived, or when the device that last
                // sent data is no longer connected; a still-connected data source blocks the
                // reconnect and its status message.
                if (lastReceivedDataBluetoothDevice == null) {
                    //还没有收到过数据
                    if (isAutoConnect) {
                        bluetoothGatt = doConnectGatt(device);
                        NotifyStatusChanged(new BluetoothStatus(2, "正在扫描中,已经发现了Apitor设备", deviceName));
                    }
                } else {
                    if (bluetoothManager.getConnectionState(lastReceivedDataBluetoothDevice, BluetoothProfile.GATT) == BluetoothProfile.STATE_CONNECTED) {
                        //仍旧是连上状态，不重连

                    } else {
                        if (isAutoConnect) {
                            bluetoothGatt = doConnectGatt(device);
                            NotifyStatusChanged(new BluetoothStatus(2, "正在扫描中,已经发现了Apitor设备", deviceName));
                        }
                    }
                }
            } else {
                // Still reachable, because the scan filters on the service UUID and not on the
                // name.
                Log.d(TAG, "发现非Apitor设备：" + device.getName() + " " + device.getAddress());
                NotifyStatusChanged(new BluetoothStatus(2, "正在扫描中,发现非Apitor设备", deviceName));
            }
        }
    };

    /**
     * Drives the connect sequence: connect, discover services, write the password, enable
     * notifications, then forward notified values.
     */
    BluetoothGattCallback bluetoothGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(final BluetoothGatt gatt, final int status, final int newState)
        {
            super.onConnectionStateChange(gatt, status, newState);
            String deviceName = gatt.getDevice().getName();

            //连接上
            if (newState == BluetoothGatt.STATE_CONNECTED) {
                Log.d(TAG, "链接上设备");
                NotifyStatusChanged(new BluetoothStatus(3, "设备已链接，开始发现服务", deviceName));
                gatt.discoverServices();
            }
            //断开连接
            else if (newState == BluetoothGatt.STATE_DISCONNECTED) {
                Log.d(TAG, "断开设备");
                // The device leaves the list, so Plugin_SwitchNextDevice can't pick it until a
                // scan finds it again; the GATT object itself is kept.
                removeApitorDevice(gatt.getDevice().getName());
                NotifyStatusChanged(new BluetoothStatus(2, "设备已经断开，自动尝试链接中1", deviceName));
            }
        }

        @Override
        public void onServicesDiscovered(final BluetoothGatt gatt, int status) {
            super.onServicesDiscovered(gatt, status);
            if (status == BluetoothGatt.GATT_SUCCESS) {
                Log.d(TAG, "服务发现成功");
                NotifyStatusChanged(new BluetoothStatus(3, "设备已链接，已经发现了服务，开始验证密码", gatt.getDevice().getName()));
                // If the service or either characteristic is missing, the sequence stops after
                // this status.
                BluetoothGattService gattService = gatt.getService(UUID.fromString(UUID_SERVICE));
                if (gattService != null) {//服务存在
                    mReadNotifyCharacteristic = gattService.getCharacteristic(UUID.fromString(UUID_CHARACTERISTIC_READ_NOTIFY));
                    mWriteCharacteristic = gattService.getCharacteristic(UUID.fromString(UUID_CHARACTERISTIC_WRITE));

                    if (mWriteCharacteristic != null && mReadNotifyCharacteristic != null) {
                        Log.w(TAG, "发送数据");
                        // 向mWriteCharacteristic中写入密码
                        new Thread(new Runnable() {
                            @Override
                            public void run()
                            {
                                //延时一下再去写密码
                                try {
                                    Thread.sleep(500);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                                String deviceName = gatt.getDevice().getName();

                                mWriteCharacteristic.setValue(HexUtil.hexStringToBytes(APITOR_PASSWORD));
                                // A true result only means the write was started; the status sent
                                // next rests on that, not on a reply from the device.
                                if (gatt.writeCharacteristic(mWriteCharacteristic)) {
                                    Log.d(TAG,"密码发送成功");
                                    NotifyStatusChanged(new BluetoothStatus(3, "密码验证成功", deviceName));
                                    //密码发送成功
                                    boolean notification = gatt.setCharacteristicNotification(mReadNotifyCharacteristic, true);
                                    BluetoothGattDescriptor descriptor = mReadNotifyCharacteristic.getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"));
                                    if (notification && descriptor != null) {
                                        // Indication is used when the characteristic supports it.
                                        // Either way the descriptor write reports completion and
                                        // records bluetoothDevice.
                                        if ((mReadNotifyCharacteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_INDICATE) == BluetoothGattCharacteristic.PROPERTY_INDICATE) {
                                            descriptor.setValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
                                        } else {
                                            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                                        }
                                        // On success, bluetoothDevice records this device, which
                                        // marks the connection complete for
                                        // Plugin_SwitchNextDevice; on failure it keeps its old
                                        // value and no status is sent.
                                        boolean isNotifySuccess = ApitorBluetoothCore.writeDescriptorRetrying(gatt, descriptor);
                                        if (!isNotifySuccess) {
                                            Log.d(TAG,"通知写入失败");
                                        } else {
                                            Log.d(TAG,"通知写入成功");
                                            NotifyStatusChanged(new BluetoothStatus(3, "数据通知成功，已经完成链接", deviceName));

                                            //通知监听数据成功，才算真正连接成功
                                            bluetoothDevice = gatt.getDevice();
                                        }
                                    }
                                } else {
                                    //密码发送失败
                                    Log.d(TAG,"密码发送失败");
                                }
                            }
                        }).start();
                    }
                }
            } else {
                //服务发现失败
                Log.w(TAG, "服务发现失败");
                Log.w(TAG, " --------- onServicesDiscovered received: " + status);
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicRead(gatt, characteristic, status);
            // This callback and the read, write and descriptor callbacks below only log the value
            // as hex.
            Log.d(TAG, "读取数据 onCharacteristicRead:" + HexUtil.bytesToHexString(characteristic.getValue()));
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicWrite(gatt, characteristic, status);
            Log.d(TAG, "写入指令 onCharacteristicWrite:" + HexUtil.bytesToHexString(characteristic.getValue()));
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            super.onCharacteristicChanged(gatt, characteristic);

            // Every notification updates the last-data device and time before it is forwarded, and
            // the bytes go through HexUtil.bytesToHexString, so JavaScript receives text rather
            // than raw bytes.
            lastReceivedDataBluetoothDevice = gatt.getDevice();
            lastReceivedDataAt = System.currentTimeMillis();

            byte[] data = characteristic.getValue();
            NotifyNewDataReceived(new BluetoothData(HexUtil.bytesToHexString(data), gatt.getDevice().getName()));
        }

        @Override
        public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            super.onDescriptorRead(gatt, descriptor, status);
            Log.d(TAG, "onDescriptorRead 变化 onDescriptorRead:" + HexUtil.bytesToHexString(descriptor.getValue()));
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            super.onDescriptorWrite(gatt, descriptor, status);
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

    @Override
    public void onStart(Context pContext, Bundle pSavedInstanceState,
                        String[] pRuntimeArgs) {
        // The context is kept for getSystemService, connectGatt and the broadcasts, so Plugin_Init
        // fails if onStart has not run.
        context = pContext;
        Log.d(TAG, "onStart");
    }


// uni plugin
// ---------------------------------------------------------------------------------------
    public String Plugin_Init(IWebview pWebview, JSONArray array) {
        return initBluetooth();
    }

    public String initBluetooth() {
        // The manager is fetched only once, and the result is always true.
        if (bluetoothManager == null) {
            bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        }
        return JSUtil.wrapJsVar(true);
    }

    public String Plugin_Open(IWebview pWebview, JSONArray array) {
        return openBluetooth();
    }

    public String openBluetooth() {
        // Does not turn Bluetooth on: it caches the adapter and reports whether one exists and is
        // enabled. It needs initBluetooth first, because bluetoothManager is used directly.
        if (bluetoothAdapter == null) {
            bluetoothAdapter = bluetoothManager.getAdapter();
        }
        if (bluetoothAdapter == null) {
            return JSUtil.wrapJsVar(false);
        }
        if (!bluetoothAdapter.isEnabled()) {
            return JSUtil.wrapJsVar(false);
        }
        return JSUtil.wrapJsVar(true);
    }

    public String Plugin_IsEnable(IWebview pWebview, JSONArray array) {
        // Returns false before Plugin_Open has cached the adapter, even when Bluetooth is on.
        return JSUtil.wrapJsVar(bluetoothAdapter != null && bluetoothAdapter.isEnabled());
    }

    public String Plugin_IsInit(IWebview pWebview, JSONArray array) {
        return JSUtil.wrapJsVar(bluetoothManager != null);
    }

    public void Plugin_RegOnStatusChanged(IWebview pWebview, JSONArray array) {
        // Argument 0 is the callback id and argument 1 the enable flag; optBoolean gives false
        // when the flag is missing, which turns off all status callbacks.
        RegOnStatusChanged_Webview = pWebview;
        RegOnStatusChanged_CallBackID = array.optString(0);
        RegOnStatusChanged_IsCanCallBack = array.optBoolean(1);

        Log.d(TAG, "Plugin_RegOnStatusChanged");
    }

    public void NotifyStatusChanged(BluetoothStatus bs) {
        if (RegOnStatusChanged_IsCanCallBack == false) {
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

        // The status is cached only when it is sent, so with no registered callback
        // Plugin_GetCurStatus keeps returning its default. Passing keepCallback as true lets the
        // same JavaScript callback fire for every status.
        bluetoothStatus = bs;
        Log.d(TAG, "NotifyStatusChanged:" + bs.toJsVar());
        JSUtil.execCallback(RegOnStatusChanged_Webview, RegOnStatusChanged_CallBackID, bs.toJsVar(), JSUtil.OK, true);
    }

    public void Plugin_RegOnNewDataReceived(IWebview pWebview, JSONArray array) {
        // Same argument layout as Plugin_RegOnStatusChanged; a missing flag turns off data
        // delivery.
        RegOnNewDataReceived_Webview = pWebview;
        RegOnNewDataReceived_CallBackID = array.optString(0);
        RegOnNewDataReceived_IsCanCallBack = array.optBoolean(1);
    }

    public void NotifyNewDataReceived(BluetoothData bluetoothData) {
        // When any registration value is missing, data is dropped without being cached.
        if (RegOnNewDataReceived_IsCanCallBack == false) {
            return;
        }

        if (RegOnNewDataReceived_Webview == null) {
            return;
        }

        if (RegOnNewDataReceived_CallBackID == null || RegOnNewDataReceived_CallBackID.isEmpty()) {
            return;
        }

        JSUtil.execCallback(RegOnNewDataReceived_Webview, RegOnNewDataReceived_CallBackID, bluetoothData.toJsVar(), JSUtil.OK, true);
    }

    public String Plugin_GetCurStatus(IWebview pWebview, JSONArray array) {
        boolean isInLinkPage = false;
        // Only a first argument whose string form equals "true", ignoring case, sets isInLinkPage;
        // any read error leaves it false.
        if (array.length() > 0) {
            try {
                String arg = array.getString(0);
                if (arg != null) {
                    if (arg.equalsIgnoreCase("true")) {
                        isInLinkPage = true;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        Log.d(TAG, "Plugin_GetCurStatus:isInLinkPage=" + isInLinkPage);

        // On the link page a scan starts whenever none is running. Elsewhere a scan starts only
        // after the device that last sent data has disconnected, so if no data has ever arrived,
        // nothing starts.
        if (isInLinkPage) {
            checkAndStartDiscovering();
        }
        else {
            //上次收到数据的设备已经断开，则重新扫描
            if (lastReceivedDataBluetoothDevice != null) {
                if (bluetoothManager.getConnectionState(lastReceivedDataBluetoothDevice, BluetoothProfile.GATT) == BluetoothProfile.STATE_DISCONNECTED) {
                    checkAndStartDiscovering();
                }
            }
        }

        // Returns the last delivered status, or a new code 1 status when none is cached.
        if (bluetoothStatus != null) {
            return JSUtil.wrapJsVar(bluetoothStatus.toJsVar());
        }
        return JSUtil.wrapJsVar(new BluetoothStatus(1, "未做任何链接null值").toJsVar());
    }

    private void checkAndStartDiscovering() {
        // Nothing happens before Plugin_Open has set the adapter. isDiscovering reflects the
        // classic discovery started next to the LE scan, and that flag is what prevents a second
        // start.
        if (this.bluetoothAdapter != null) {
            if (this.bluetoothAdapter.isDiscovering() == false) {
                Log.d(TAG, "checkAndStartDiscovering:isDiscovering=false");
                // The LE scan reports only devices that advertise UUID_SERVICE.
                this.bluetoothAdapter.startLeScan(
                        new UUID[]{UUID.fromString(UUID_SERVICE)},
                        leScanCallback);
                this.bluetoothAdapter.startDiscovery();
            }
            else {
                Log.d(TAG, "checkAndStartDiscovering:isDiscovering=true");
            }
        }
    }

    public String Plugin_StartDiscovering(IWebview pWebview, JSONArray array) {
        // Unlike checkAndStartDiscovering, this clears the device list and the cached status and
        // sends a broadcast; it needs Plugin_Open first, because bluetoothAdapter is used
        // directly.
        apitorDeviceList.clear();

        if (!bluetoothAdapter.isDiscovering()) {
            //启动搜索
            bluetoothAdapter.startLeScan(
                    new UUID[]{UUID.fromString(UUID_SERVICE)},
                    leScanCallback);

            bluetoothAdapter.startDiscovery();


            Intent intent = new Intent();
            intent.setAction(STATUS_ACTION);
            intent.putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON);
            pWebview.getContext().sendBroadcast(intent);

            this.bluetoothStatus = null;
            return JSUtil.wrapJsVar(true);
        }
        // Also returns true when discovery is already running; then the list has been cleared but
        // no new scan starts.
        return JSUtil.wrapJsVar(true);
    }

    public String Plugin_StopDiscovering(IWebview pWebview, JSONArray array) {
        // The list is cleared on every path, so Plugin_SwitchNextDevice has nothing to choose
        // until a scan runs again.
        apitorDeviceList.clear();

        // While classic discovery is still running, it is cancelled and the LE scan stopped too.
        // Below API 21 it returns false.
        if (!bluetoothAdapter.isDiscovering()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                stopBluetoothDevicesDiscovery();
                return JSUtil.wrapJsVar(true);
            }
            else {
                return JSUtil.wrapJsVar(false);
            }
        }
        bluetoothAdapter.cancelDiscovery();
        stopBluetoothDevicesDiscovery();
        return JSUtil.wrapJsVar(true);
    }

    public String Plugin_WriteValue(IWebview pWebview, JSONArray array) {
        try {
            // Argument 0 is hex text for HexUtil. The result is false before services are set up,
            // when there is no GATT client, or on any exception; true only means the write was
            // started.
            String hex = array.optString(0);
            if (this.mWriteCharacteristic != null) {
                this.mWriteCharacteristic.setValue(HexUtil.hexStringToBytes(hex));
                if (bluetoothGatt != null) {
                    return JSUtil.wrapJsVar(bluetoothGatt.writeCharacteristic(this.mWriteCharacteristic));
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return JSUtil.wrapJsVar(false);
    }

    public String Plugin_Close(IWebview pWebview, JSONArray array) {
        // Only the LE scan stops and the broadcast is sent; the GATT connection, its
        // characteristics and the device list are left as they are.
        stopBluetoothDevicesDiscovery();
        return JSUtil.wrapJsVar(true);
    }

//-------------------------------完善链接功能开始----------------------------------------

    private void stopBluetoothDevicesDiscovery() {
        // Needs bluetoothAdapter and context to be set; onLeScan also calls it each time a
        // matching device appears.
        bluetoothAdapter.stopLeScan(leScanCallback);

        Intent stopIntent = new Intent();
        stopIntent.setAction(STATUS_ACTION);
        stopIntent.putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON);
        context.sendBroadcast(stopIntent);
    }

    /**
     * autoConnect true lets the system complete the connection whenever the device is in range. On
     * API 23+ TRANSPORT_LE forces an LE link on dual-mode devices. The connection it replaces is
     * closed first, so GATT clients never pile up.
     */
    private BluetoothGatt doConnectGatt(BluetoothDevice bluetoothDevice) {
        if (bluetoothGatt != null) {
            bluetoothGatt.close();
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return bluetoothDevice.connectGatt(context, true, bluetoothGattCallback, BluetoothDevice.TRANSPORT_LE);
        } else {
            return bluetoothDevice.connectGatt(context, true, bluetoothGattCallback);
        }
    }

    /**
     * With no current device, connects to the first listed device. Otherwise it picks the first
     * listed device whose name differs from the current one, i.e. the one chosen longest ago, so
     * repeated switches reach every listed device. The cached status is cleared first, so
     * GetCurStatus reports 1 until a new status is delivered.
     */
    public String Plugin_SwitchNextDevice(IWebview pWebview, JSONArray array) {
        Log.d(TAG, "Plugin_SwitchNextDevice");
        bluetoothStatus = null;
        // On this path bluetoothDevice is set before the connection completes, while the normal
        // path sets it only after notifications are enabled.
        if (bluetoothDevice == null) {//没有记录当前链接对象，则重连第一个设备
            if (!apitorDeviceList.isEmpty()) {
                BluetoothDevice firstDevice = apitorDeviceList.get(0);
                if (firstDevice != null) {
                    bluetoothDevice = firstDevice;
                    bluetoothGatt = doConnectGatt(firstDevice);

                    Log.d(TAG, "Plugin_SwitchNextDevice1");
                    return JSUtil.wrapJsVar(true);
                }
                else {
                    Log.d(TAG, "Plugin_SwitchNextDevice1..1");
                }
            }
            else {
                Log.d(TAG, "Plugin_SwitchNextDevice1..2");
            }
            Log.d(TAG, "Plugin_SwitchNextDevice4");
            return JSUtil.wrapJsVar(false);
        }

        //存在链接对象，我们需要查找下一个
        BluetoothDevice next_BluetoothDevice = null;
        // E.g. with list [A,B,C] and current A, B is chosen and putApitorDevice moves it last,
        // giving [A,C,B]. The next switch, from B, picks A and gives [C,B,A]; the one after that
        // picks C.
        for (BluetoothDevice device : apitorDeviceList
        ) {
            if (device.getName().equalsIgnoreCase(this.bluetoothDevice.getName())) {
                continue;
            }
            next_BluetoothDevice = device;
            break;
        }

        if (next_BluetoothDevice != null) {//发现下一个了
            bluetoothDevice = next_BluetoothDevice;
            // Disconnect and close happen here and the field is set to null, so doConnectGatt
            // finds nothing left to close.
            if (bluetoothGatt != null) {
                bluetoothGatt.disconnect();
                bluetoothGatt.close();
                bluetoothGatt = null;
            }
            bluetoothGatt = doConnectGatt(bluetoothDevice);
            putApitorDevice(bluetoothDevice);
            Log.d(TAG, "Plugin_SwitchNextDevice2");
            return JSUtil.wrapJsVar(true);
        }

        //没有找到下一个，则重连刚刚那个
        if (bluetoothGatt != null) {
            bluetoothGatt.disconnect();
        }
        // bluetoothGatt is still non-null after disconnect here, so the device of the existing
        // connection is the one reconnected; doConnectGatt closes the old connection.
        bluetoothGatt = doConnectGatt(bluetoothGatt != null ? bluetoothGatt.getDevice() : bluetoothDevice);
        Log.d(TAG, "Plugin_SwitchNextDevice3");
        return JSUtil.wrapJsVar(true);
    }

//-------------------------------完善链接功能结束----------------------------------------

}
