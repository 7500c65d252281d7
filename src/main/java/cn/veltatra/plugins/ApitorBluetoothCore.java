/*
 * Runs a Bluetooth LE link to devices whose advertised name contains "Apitor" and exposes it to a
 * web page through Plugin_* methods that return wrapped JS values. Plugin_Init obtains the
 * BluetoothManager and Plugin_Open the adapter. A scan filtered on the service UUID feeds
 * leScanCallback, which records a matching device and connects. The GATT callback then discovers
 * the service, writes a fixed password, enables notifications and pushes each notification as hex
 * to the page. Status and data reach the page through two callbacks registered in fields. The call
 * order onStart, init, open must come before scanning or writing, because later methods use
 * context, manager and adapter without null checks.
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
import android.util.Log;

import com.veltatra.utils.HexUtil;

import io.dcloud.common.DHInterface.IWebview;
import io.dcloud.common.util.JSUtil;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ApitorBluetoothCore {


    private static final long lastReceivedDataOutTimeLenMillis = 6000;

    /**
     * The scan filters on this service UUID, so only devices advertising it reach leScanCallback;
     * both characteristics below are looked up inside it.
     */
    private static final String UUID_SERVICE = "0000f0ff-0000-1000-8000-00805f9b34fb";
    /**
     * The characteristic that receives the password and every command from Plugin_WriteValue.
     */
    private static final String UUID_CHARACTERISTIC_WRITE = "0000f001-0000-1000-8000-00805f9b34fb";
    /**
     * The characteristic whose notifications or indications carry device data to
     * onCharacteristicChanged.
     */
    private static final String UUID_CHARACTERISTIC_READ_NOTIFY = "0000f002-0000-1000-8000-00805f9b34fb";
    /**
     * Matched with a case-sensitive contains, so any name that includes this text counts as a
     * target.
     */
    private static final String APITOR_NAME = "Apitor";
    /**
     * Sent as bytes to the write characteristic after service discovery and before notifications
     * are enabled; its content is not interpreted here.
     */
    private static final String APITOR_PASSWORD = "551a52dcc8c726797452ea868aabd1ea9719c9ad";
    public static final String TAG = "ApitorBluetoothCore";
    /**
     * Set only by onStart and null before it; connectGatt and the scan broadcasts depend on it.
     */
    private Context context;
    private BluetoothManager bluetoothManager = null;
    private BluetoothAdapter bluetoothAdapter = null;
    /**
     * The single active GATT client; doConnectGatt closes the previous one before it is replaced.
     */
    private BluetoothGatt bluetoothGatt = null;
    /**
     * Both characteristics are set in onServicesDiscovered and are never cleared, so after a
     * disconnect they still refer to the last discovered service.
     */
    private BluetoothGattCharacteristic mReadNotifyCharacteristic = null;
    private BluetoothGattCharacteristic mWriteCharacteristic = null;

    /**
     * It is changed from the scan callback, the GATT callback and plugin calls; copy-on-write
     * iteration works on a snapshot, so removals during a loop do not throw. putApitorDevice keeps
     * at most one entry per name, ignoring case.
     */
    private List<BluetoothDevice> apitorDeviceList = new CopyOnWriteArrayList<>();

    /**
     * The scan callback connects to a found device only while this is true.
     */
    private boolean isAutoConnect = true;

    /**
     * The device treated as current: set once notifications are enabled or when
     * Plugin_SwitchNextDevice picks one, and used there to choose a different device.
     */
    private BluetoothDevice bluetoothDevice = null;

    /**
     * The last status actually delivered to the page; it stays null when no status callback is
     * registered, and is reset by Plugin_StartDiscovering and Plugin_SwitchNextDevice.
     */
    private BluetoothStatus bluetoothStatus = null;

    private BluetoothDevice lastReceivedDataBluetoothDevice = null;//最近一次收到数据的设备
    private long lastReceivedDataAt = 0;//最近一次收到数据的时间戳

    /**
     * Status updates go out only when the flag is true, a webview is held and the callback ID is
     * non-empty; the data fields below follow the same rule.
     */
    private boolean RegOnStatusChanged_IsCanCallBack = false;
    private IWebview RegOnStatusChanged_Webview = null;
    private String RegOnStatusChanged_CallBackID = "";
    private boolean RegOnNewDataReceived_IsCanCallBack = false;
    private IWebview RegOnNewDataReceived_Webview = null;
    private String RegOnNewDataReceived_CallBackID = "";
    /**
     * Broadcast with EXTRA_STATE set to STATE_ON each time a scan starts through
     * Plugin_StartDiscovering or any scan is stopped.
     */
    String STATUS_ACTION = "cn.veltatra.bluetooth.sendsearch";

    /**
     * The scan stops as soon as a matching name appears, so one scan run normally records and
     * connects to one device.
     */
    BluetoothAdapter.LeScanCallback leScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            String deviceName = device.getName();
            // Unnamed devices are skipped, which also keeps every name in apitorDeviceList
            // non-null for the equalsIgnoreCase lookups.
            if(deviceName == null){
                return;
            }
            if (deviceName.contains(APITOR_NAME)) {
                stopBluetoothDevicesDiscovery();
                Log.d(TAG, "");
                putApitorDevice(device);
                Log.d(TAG, "发现Apitor目标设备：" + device.getName() + " " + device.getAddress());

                // With no data received yet, it connects at once. Otherwise it connects only when
                // the device that last sent data is no longer connected, so a working link is not
                // dropped for a newly seen device.
                if (lastReceivedDataBluetoothDevice == null) {
                    if (isAutoConnect) {
                        bluetoothGatt = doConnectGatt(device);
                        NotifyStatusChanged(new BluetoothStatus(2, "正在扫描中,已经发现了Apitor设备", deviceName));
                    }
                } else {//排除最近收到数据的设备的干扰
                    // This needs bluetoothManager, so Plugin_Init must have run before any scan.
                    int connectionState = bluetoothManager.getConnectionState(lastReceivedDataBluetoothDevice, BluetoothGatt.GATT);
                    if (connectionState != BluetoothGatt.STATE_CONNECTED) {
                        if (isAutoConnect) {
                            bluetoothGatt = doConnectGatt(device);
                            NotifyStatusChanged(new BluetoothStatus(2, "正在扫描中,已经发现了Apitor设备", deviceName));
                        }
                    }
                }
            } else {
                // Devices reach this branch only because they advertise the service UUID; they are
                // reported as status 2 but never connected.
                Log.d(TAG, "发现非Apitor设备：" + device.getName() + " " + device.getAddress());
                NotifyStatusChanged(new BluetoothStatus(2, "正在扫描中,发现非Apitor设备", deviceName));
            }
        }
    };

    /**
     * Replaces any entry with the same name, ignoring case, and appends the new one, so the latest
     * sighting is at the end: [A, B] with a put of "a" becomes [B, a].
     */
    private void putApitorDevice(BluetoothDevice device){
        String deviceName = device.getName();
        BluetoothDevice sourceDevice = null;
        for(BluetoothDevice bd : apitorDeviceList){
            if(bd.getName().equalsIgnoreCase(deviceName)){
                sourceDevice = bd;
                break;
            }
        }
        if(sourceDevice != null) {
            apitorDeviceList.remove(sourceDevice);
        }
        apitorDeviceList.add(device);
    }

    /**
     * Removes the first entry whose name matches, ignoring case; an absent or null name changes
     * nothing.
     */
    private void removeApitorDevice(String deviceName){
        BluetoothDevice sourceDevice = null;
        for(BluetoothDevice bd : apitorDeviceList){
            if(bd.getName().equalsIgnoreCase(deviceName)){
                sourceDevice = bd;
                break;
            }
        }
        if(sourceDevice != null) {
            apitorDeviceList.remove(sourceDevice);
        }
    }

    /**
     * One callback object is shared by every connection that doConnectGatt opens, so its handlers
     * write the same fields whichever device is reporting.
     */
    BluetoothGattCallback bluetoothGattCallback = new BluetoothGattCallback() {

        @Override
        public void onConnectionStateChange (final BluetoothGatt gatt, int status, int newState) {
            super.onConnectionStateChange(gatt, status, newState);
            String deviceName = gatt.getDevice().getName();
            // Status code 3 marks the connected stages and 2 the scanning or reconnecting stages;
            // Plugin_GetCurStatus uses 1 when nothing has been reported.
            if (newState == BluetoothGatt.STATE_CONNECTED) {

                Log.d(TAG, "链接上设备");
                NotifyStatusChanged(new BluetoothStatus(3, "设备已链接，开始发现服务", deviceName));
                // Discovery is asynchronous; the result arrives in onServicesDiscovered.
                gatt.discoverServices();
            } else if (newState == BluetoothGatt.STATE_DISCONNECTED) {
                Log.d(TAG, "断开设备");
                // The device is dropped from the list so Plugin_SwitchNextDevice will not pick it,
                // but the GATT client stays open and, since it was opened with autoConnect,
                // Android may reconnect it.
                removeApitorDevice(gatt.getDevice().getName());
                NotifyStatusChanged(new BluetoothStatus(2, "设备已经断开，自动尝试链接中1", deviceName));
            }

        }

        @Override
        public void onServicesDiscovered (final BluetoothGatt gatt, int status) {
            super.onServicesDiscovered(gatt, status);
            if (status == BluetoothGatt.GATT_SUCCESS) {
                Log.d(TAG, "服务发现成功");
                NotifyStatusChanged(new BluetoothStatus(3, "设备已链接，已经发现了服务，开始验证密码", gatt.getDevice().getName()));
                // If the service or either characteristic is missing, nothing further happens and
                // no status is sent.
                BluetoothGattService gattService = gatt.getService(UUID.fromString(UUID_SERVICE));
                if (gattService != null) {
                    mReadNotifyCharacteristic = gattService
                            .getCharacteristic(UUID.fromString(UUID_CHARACTERISTIC_READ_NOTIFY));
                    mWriteCharacteristic = gattService
                            .getCharacteristic(UUID.fromString(UUID_CHARACTERISTIC_WRITE));
                    if (mWriteCharacteristic != null  && mReadNotifyCharacteristic != null) {

                        Log.w(TAG, "发送数据");
                        // The password write, the notification setup and the descriptor retries
                        // run on their own thread, so the 500 ms pause and the retry loop do not
                        // block the GATT callback thread.
                        new Thread(new Runnable() {//延时后发送密码并开启通知
                            @Override
                            public void run() {
                                try {
                                    Thread.sleep(500);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                                String deviceName = gatt.getDevice().getName();
                                // This sets the value on the same characteristic object that
                                // Plugin_WriteValue uses, so a command written at the same moment
                                // can overwrite it.
                                mWriteCharacteristic.setValue(HexUtil.hexStringToBytes(APITOR_PASSWORD));
                                // True here only means the write was accepted for sending; the
                                // "verified" status is reported without reading any reply from the
                                // device.
                                if (gatt.writeCharacteristic(mWriteCharacteristic)) {
                                    Log.d(TAG, "密码发送成功");
                                    NotifyStatusChanged(new BluetoothStatus(3, "密码验证成功", deviceName));
                                    //对Characteristic的通知设置
                                    boolean isEnableNotification = gatt.setCharacteristicNotification(mReadNotifyCharacteristic, true);
                                    //通过characteristic的0x2902描述符进行通知的设置。
                                    BluetoothGattDescriptor descriptor = mReadNotifyCharacteristic.getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"));
                                    // setCharacteristicNotification only routes updates locally;
                                    // the device starts sending only after the 0x2902 descriptor
                                    // is written, so both steps are needed.
                                    if (isEnableNotification && descriptor != null) {
                                        // 判断是否是指示
                                        if ((mReadNotifyCharacteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_INDICATE) == BluetoothGattCharacteristic.PROPERTY_INDICATE) {
                                            // Indication is chosen when the characteristic
                                            // supports it; otherwise plain notification is used.
                                            descriptor.setValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
                                        } else {
                                            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                                        }
                                        // This can block this thread for about five seconds while
                                        // the password write is still pending.
                                        boolean isSuccess = writeDescriptorRetrying(gatt, descriptor);
                                        if (!isSuccess) {
                                            Log.d(TAG, "通知写入失败");
                                        } else {
                                            Log.d(TAG, "通知写入成功");
                                            NotifyStatusChanged(new BluetoothStatus(3, "数据通知成功，已经完成链接", deviceName));
                                            // The device becomes current only once the whole setup
                                            // has succeeded; a failed descriptor write leaves
                                            // bluetoothDevice unchanged.
                                            bluetoothDevice = gatt.getDevice();
                                        }
                                    }
                                }else{
                                    Log.d(TAG, "密码发送失败");
                                }
                            }
                        }).start();
                    }
                }
            } else {
                // A failed discovery is only logged; the connection stays open and no status
                // reaches the page.
                Log.w(TAG, "服务发现失败");
                Log.w(TAG, " --------- onServicesDiscovered received: " + status);
            }
        }

        @Override
        public void onCharacteristicRead (BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status){
            super.onCharacteristicRead(gatt, characteristic, status);//数据读取到了
            Log.d(TAG, "读取数据 onCharacteristicRead:" + HexUtil.bytesToHexString(characteristic.getValue()));
        }

        @Override
        public void onCharacteristicWrite (BluetoothGatt gatt, BluetoothGattCharacteristic characteristic,
                int status){
            super.onCharacteristicWrite(gatt, characteristic, status);
            Log.d(TAG, "写入指令 onCharacteristicWrite:" + HexUtil.bytesToHexString(characteristic.getValue()));
        }

        @Override
        public void onCharacteristicChanged (BluetoothGatt gatt, BluetoothGattCharacteristic characteristic){
            super.onCharacteristicChanged(gatt, characteristic);
            // The device and time of the latest notification are recorded; the scan callback and
            // Plugin_GetCurStatus read the device to decide whether to connect or rescan.
            lastReceivedDataBluetoothDevice = gatt.getDevice();
            lastReceivedDataAt = System.currentTimeMillis();
            byte[] data = characteristic.getValue();
            NotifyNewDataReceived(new BluetoothData(HexUtil.bytesToHexString(data), gatt.getDevice().getName()));
        }

        @Override
        public void onDescriptorRead (BluetoothGatt gatt, BluetoothGattDescriptor descriptor,
                int status){
            super.onDescriptorRead(gatt, descriptor, status);
            Log.d(TAG, "onDescriptorRead 变化 onDescriptorRead:" + HexUtil.bytesToHexString(descriptor.getValue()));
        }

        @Override
        public void onDescriptorWrite (BluetoothGatt gatt, BluetoothGattDescriptor descriptor,
                int status){
            super.onDescriptorWrite(gatt, descriptor, status);
            Log.d(TAG, "onDescriptorWrite 变化 onDescriptorWrite:" + HexUtil.bytesToHexString(descriptor.getValue()));
        }

        @Override
        public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
            super.onReliableWriteCompleted(gatt, status);
            Log.d(TAG, "写入可能完成 onReliableWriteCompleted");
        }

        @Override
        public void onReadRemoteRssi (BluetoothGatt gatt, int rssi, int status){
            super.onReadRemoteRssi(gatt, rssi, status);
        }

        @Override
        public void onMtuChanged (BluetoothGatt gatt, int mtu, int status){
            super.onMtuChanged(gatt, mtu, status);
        }
    };


    /**
     * This must come first, because initBluetooth and doConnectGatt use the context.
     */
    public void onStart(Context pContext) {
        context = pContext;
        Log.d(TAG, "onStart");
    }

    public String Plugin_Init(IWebview pWebview, JSONArray array) {
        return initBluetooth();
    }


    /**
     * Repeat calls keep the first manager, and the result is true even if the system service is
     * unavailable.
     */
    public String initBluetooth() {
        if (bluetoothManager == null) {
            bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        }
        return JSUtil.wrapJsVar(true);
    }


    public String Plugin_Open(IWebview pWebview, JSONArray array) {
        return openBluetooth();
    }

    /**
     * Bluetooth is not switched on here; the method only caches the adapter and reports whether it
     * exists and is enabled. It throws if Plugin_Init has not run.
     */
    public String  openBluetooth(){
        if(bluetoothAdapter == null){
            bluetoothAdapter = bluetoothManager.getAdapter();
            if(bluetoothAdapter == null) {
                return JSUtil.wrapJsVar(false);
            }
        }
        boolean isEnable = bluetoothAdapter.isEnabled();
        if(!isEnable){
            return JSUtil.wrapJsVar(false);
        }else{
            return JSUtil.wrapJsVar(true);
        }
    }

    /**
     * No side effects; the result is false until Plugin_Open has cached the adapter.
     */
    public String Plugin_IsEnable(IWebview pWebview, JSONArray array) {
        boolean isEnable = (bluetoothAdapter != null && bluetoothAdapter.isEnabled());
        return JSUtil.wrapJsVar(isEnable);
    }

    public String Plugin_IsInit(IWebview pWebview, JSONArray array) {
        boolean isInit = (bluetoothManager != null);
        return JSUtil.wrapJsVar(isInit);
    }

    /**
     * array[0] is the callback ID and array[1] enables delivery; missing values become "" and
     * false, which NotifyStatusChanged treats as not registered.
     */
    public void Plugin_RegOnStatusChanged(IWebview pWebview, JSONArray array) {
        RegOnStatusChanged_Webview = pWebview;
        RegOnStatusChanged_CallBackID = array.optString(0);
        RegOnStatusChanged_IsCanCallBack = array.optBoolean(1);
        Log.d(TAG, "Plugin_RegOnStatusChanged");
    }

    /**
     * The status is cached only after all three guards pass, so Plugin_GetCurStatus never returns
     * a status that was not delivered.
     */
    public void NotifyStatusChanged(BluetoothStatus bs){
        if(!RegOnStatusChanged_IsCanCallBack){
            Log.d(TAG, "NotifyStatusChanged1");
            return;
        }
        if(RegOnStatusChanged_Webview == null) {
            Log.d(TAG, "NotifyStatusChanged2");
            return;
        }
        if(RegOnStatusChanged_CallBackID == null || RegOnStatusChanged_CallBackID.isEmpty()){
            Log.d(TAG, "NotifyStatusChanged3");
            return;
        }
        bluetoothStatus = bs;
        Log.d(TAG, "NotifyStatusChanged:"+bs.toJsVar());

        JSUtil.execCallback(RegOnStatusChanged_Webview, RegOnStatusChanged_CallBackID, bs.toJsVar(), JSUtil.OK, true);

    }

    public void Plugin_RegOnNewDataReceived(IWebview pWebview, JSONArray array) {
        RegOnNewDataReceived_Webview = pWebview;
        RegOnNewDataReceived_CallBackID = array.optString(0);
        RegOnNewDataReceived_IsCanCallBack = array.optBoolean(1);
    }

    /**
     * Under the same guards, data that arrives before registration is dropped, not queued.
     */
    public void NotifyNewDataReceived(BluetoothData bluetoothData){
        if(!RegOnNewDataReceived_IsCanCallBack){
            return;
        }
        if(RegOnNewDataReceived_Webview == null) {
            return;
        }
        if(RegOnNewDataReceived_CallBackID == null || RegOnNewDataReceived_CallBackID.isEmpty()){
            return;
        }
        JSUtil.execCallback(RegOnNewDataReceived_Webview, RegOnNewDataReceived_CallBackID, bluetoothData.toJsVar(), JSUtil.OK, true);
    }

    /**
     * Only a first argument that reads "true", ignoring case, selects link-page mode; a missing or
     * different argument selects false.
     */
    public String Plugin_GetCurStatus(IWebview pWebview, JSONArray array) {
        boolean isInLinkPage = false;
        if(array.length()>0){//如果给出了参数
            try {
                String val = array.getString(0);
                if(val!=null && val.equalsIgnoreCase("true")){
                    isInLinkPage = true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        Log.d(TAG, "Plugin_GetCurStatus:isInLinkPage="+isInLinkPage);

        // On the link page a scan always starts if none is running. Elsewhere it starts only when
        // the device that last sent data is now disconnected, and not at all if no data has ever
        // arrived.
        if(isInLinkPage){//在连接页面直接扫描
            checkAndStartDiscovering();
        }else{
            if(lastReceivedDataBluetoothDevice != null){                                    //收到了数据
                int connectionState = bluetoothManager.getConnectionState(lastReceivedDataBluetoothDevice, BluetoothGatt.GATT);
                if(connectionState == BluetoothGatt.STATE_DISCONNECTED){                    //连接已断开
                    checkAndStartDiscovering();
                }
            }
        }
        // It returns the cached status, or code 1 with an empty device name when none has been
        // delivered since the last reset.
        if (bluetoothStatus != null) {
            return JSUtil.wrapJsVar(bluetoothStatus.toJsVar());
        } else {
            return JSUtil.wrapJsVar(new BluetoothStatus(1, "未做任何链接null值").toJsVar());
        }


    }

    /**
     * The device list and the cached status are cleared only when a new scan is actually
     * started... the list is always cleared, and the status is reset only inside the branch,
     * together with the start broadcast, which uses the webview's context.
     */
    public String Plugin_StartDiscovering(IWebview pWebview, JSONArray array) {
        apitorDeviceList.clear();
        if (!bluetoothAdapter.isDiscovering()) {
            bluetoothAdapter.startLeScan(new UUID[]{UUID.fromString(UUID_SERVICE)}, leScanCallback);
            Intent intent = new Intent();
            intent.setAction(STATUS_ACTION);
            intent.putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON);
            /*
             * STATE_ON = 12;
             * STATE_OFF = 10;
             * STATE_TURNING_ON = 11;
             * STATE_TURNING_OFF = 13;
             * STATE_BLE_ON = 15;
             * STATE_BLE_OFF = 14;
             * STATE_BLE_TURNING_ON = 16;
             * STATE_BLE_TURNING_OFF = 17;
             * **/
            pWebview.getContext().sendBroadcast(intent);
            bluetoothStatus = null;
        }
        return JSUtil.wrapJsVar(true);
    }

    /**
     * Unlike Plugin_StartDiscovering, this null-safe variant neither clears the list nor sends the
     * broadcast.
     */
    private void checkAndStartDiscovering(){
        if(bluetoothAdapter != null && !bluetoothAdapter.isDiscovering()){
            bluetoothAdapter.startLeScan(new UUID[]{UUID.fromString(UUID_SERVICE)}, leScanCallback);
        }
    }

    /**
     * The list is cleared and the scan stopped on every path; the result is false only when the
     * adapter is not discovering on an API level below 21.
     */
    public String Plugin_StopDiscovering(IWebview pWebview, JSONArray array) {
        apitorDeviceList.clear();
        boolean isDiscovering = bluetoothAdapter.isDiscovering();
        if (!isDiscovering) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                stopBluetoothDevicesDiscovery();
                return JSUtil.wrapJsVar(false);
            }
            stopBluetoothDevicesDiscovery();

        }else{
            stopBluetoothDevicesDiscovery();
            return JSUtil.wrapJsVar(true);
        }
        return JSUtil.wrapJsVar(true);
    }

    /**
     * array[0] is a hex command string; the result is the queuing result of writeCharacteristic,
     * or false when no characteristic or client exists or the conversion throws.
     */
    public String Plugin_WriteValue(IWebview pWebview, JSONArray array) {
        try {
            String order = array.optString(0);
            if (mWriteCharacteristic != null) {
                mWriteCharacteristic.setValue(HexUtil.hexStringToBytes(order));
                if (bluetoothGatt != null) {
                    return JSUtil.wrapJsVar(bluetoothGatt.writeCharacteristic(mWriteCharacteristic));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return JSUtil.wrapJsVar(false);
    }

    /**
     * Only the scan stops; any GATT connection stays open.
     */
    public String Plugin_Close(IWebview pWebview, JSONArray array) {
        stopBluetoothDevicesDiscovery();
        return JSUtil.wrapJsVar(true);
    }

    /**
     * This uses both the adapter and the context without null checks, so Plugin_Open and onStart
     * must have run.
     */
    private void stopBluetoothDevicesDiscovery() {
        bluetoothAdapter.stopLeScan(leScanCallback);
        Intent intent = new Intent();
        intent.setAction(STATUS_ACTION);
        intent.putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON);
        context.sendBroadcast(intent);
    }

    /**
     * Android runs one GATT operation at a time: while the password write is pending the
     * descriptor write is refused, so it is tried up to 10 times, 500 ms apart. The Bluetooth
     * plug-ins share this.
     */
    static boolean writeDescriptorRetrying(BluetoothGatt gatt, BluetoothGattDescriptor descriptor) {
        // The first attempt is immediate, so the method makes at most 11 calls with up to 5000 ms
        // of sleep; an interrupt only shortens one pause, and the loop goes on.
        boolean isSuccess = gatt.writeDescriptor(descriptor);
        for (int i = 0; i < 10 && !isSuccess; i++) {
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
            }
            isSuccess = gatt.writeDescriptor(descriptor);
        }
        return isSuccess;
    }

    private BluetoothGatt doConnectGatt(BluetoothDevice vBluetoothDevice) {
        // The transport parameter only exists from API 23, where LE is forced. With autoConnect
        // true, Android connects whenever the device becomes available instead of failing fast.
        // The connection it replaces is closed first, so GATT clients never pile up.
        if(bluetoothGatt != null){
            bluetoothGatt.close();
        }
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            return vBluetoothDevice.connectGatt(context,true,bluetoothGattCallback,BluetoothDevice.TRANSPORT_LE);
        }else {
            return vBluetoothDevice.connectGatt(context,true,bluetoothGattCallback);
        }
    }

    public String Plugin_SwitchNextDevice(IWebview pWebview, JSONArray array) {
        Log.d(TAG, "Plugin_SwitchNextDevice");
        // Clearing the cached status makes Plugin_GetCurStatus return code 1 until the new
        // connection reports a status.
        bluetoothStatus = null;
        if(bluetoothDevice == null){
            if(!apitorDeviceList.isEmpty()) {
                // With no current device the first entry is used, the oldest recorded sighting; an
                // empty list returns false without connecting.
                BluetoothDevice vBluetoothDevice = apitorDeviceList.get(0);
                if (vBluetoothDevice != null) {
                    bluetoothDevice = vBluetoothDevice;
                    // The device is marked current here, before its notifications are set up.
                    bluetoothGatt = doConnectGatt(vBluetoothDevice);
                    Log.d(TAG, "Plugin_SwitchNextDevice1");
                    return JSUtil.wrapJsVar(true);
                }else{
                    Log.d(TAG, "Plugin_SwitchNextDevice1..1");
                }
            }else{
                Log.d(TAG, "Plugin_SwitchNextDevice1..2");
            }
            Log.d(TAG, "Plugin_SwitchNextDevice4");
            return JSUtil.wrapJsVar(false);
        }else{
            // Picks the first listed device whose name differs from the current one, the one chosen
            // longest ago. putApitorDevice then moves that device to the end of the list.
            String deviceName = bluetoothDevice.getName();
            BluetoothDevice nextBluetoothDevice = null;
            for(BluetoothDevice bd : apitorDeviceList){
                if(!bd.getName().equalsIgnoreCase(deviceName)){
                    nextBluetoothDevice = bd;
                    break;
                }
            }
            if(nextBluetoothDevice!=null){
                bluetoothDevice = nextBluetoothDevice;
                // The old client is closed and set to null before connecting, so doConnectGatt
                // does not close it a second time.
                if(bluetoothGatt != null){
                    bluetoothGatt.disconnect();
                    bluetoothGatt.close();
                    bluetoothGatt = null;
                }
                bluetoothGatt = doConnectGatt(nextBluetoothDevice);
                // The chosen device is moved to the end, so repeated switches cycle through the
                // names: [A, B, C] with B current picks A and becomes [B, C, A].
                putApitorDevice(bluetoothDevice);
                Log.d(TAG, "Plugin_SwitchNextDevice2");
                return JSUtil.wrapJsVar(true);
            }else{
                // With no other name listed, the same device is reconnected: the old client is
                // disconnected, then doConnectGatt closes it and opens a fresh one for its device,
                // or for bluetoothDevice when no client exists.
                if(bluetoothGatt != null){
                    bluetoothGatt.disconnect();
                }
                bluetoothGatt = doConnectGatt(bluetoothGatt != null ? bluetoothGatt.getDevice() : bluetoothDevice);
                Log.d(TAG, "Plugin_SwitchNextDevice3");
                return JSUtil.wrapJsVar(true);
            }
        }
    }

    /**
     * The status sent to the page; statusCode is 1 when idle, 2 while scanning or reconnecting,
     * and 3 for the connected stages.
     */
    public static class BluetoothStatus{
        public int statusCode;
        public String statusTip;
        public String deviceName;

        public BluetoothStatus(int statusCode, String statusTip){
            this.statusCode = statusCode;
            this.statusTip= statusTip;
            deviceName = "";
        }

        public BluetoothStatus(int statusCode, String statusTip, String deviceName){
            this.statusCode = statusCode;
            this.statusTip= statusTip;
            this.deviceName = deviceName;
        }

        /**
         * A new object is built on each call; a JSONException is printed and whatever was put so
         * far is returned. A null deviceName leaves that key out, since put with null removes the
         * key.
         */
        public JSONObject toJsVar(){
            JSONObject json = new JSONObject();
            try {
                json.put("statusCode", statusCode);
                json.put("statusTip", statusTip);
                json.put("deviceName", deviceName);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return json;
        }
    }

    /**
     * One notification: data is the payload as a hex string from HexUtil, and deviceName is the
     * sender's name as reported by its GATT connection.
     */
    public static class BluetoothData{
        public String data;
        public String deviceName;

        public BluetoothData(String data, String deviceName){
            this.data = data;
            this.deviceName = deviceName;
        }

        public JSONObject toJsVar(){
            JSONObject json = new JSONObject();
            try {
                json.put("data", data);
                json.put("deviceName", deviceName);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return json;
        }
    }
}
