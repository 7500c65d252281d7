/*
 * Bridges a JavaScript page to one Bluetooth LE peripheral: the page calls the Plugin_ methods,
 * which scan for devices advertising a fixed service, connect to the strongest one, write a hex
 * password, enable notifications and forward each incoming packet to the page as hex text.
 * Progress goes to the page through one registered status callback and data through another, with
 * payloads built by the nested BluetoothStatus and BluetoothData classes. Background threads share
 * the instance fields: a send thread started in onStart drains queued hex commands to the write
 * characteristic, and a timeout thread started on the first scan picks a device once 3 s have
 * passed. A short-lived thread started after each successful service discovery performs the
 * password and descriptor writes. Plugin_Init must run before Plugin_Open, and Plugin_Open before
 * any scan or stop call, because each reads the field the previous one fills.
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

import java.util.Iterator;
import java.util.List;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Plugin_ methods take the calling webview and the JavaScript argument array; those returning
 * String answer at once through JSUtil.wrapJsVar, while the registration methods return nothing
 * and answer later through stored callback IDs.
 */
public class ApitorBluetooth extends StandardFeature {
    private static final String APITOR_NAME = "ApitorTXAA";
    /**
     * HexUtil turns this text into bytes; it is the first value written to the write
     * characteristic after service discovery, before notifications are enabled.
     */
    private static final String APITOR_PASSWORD = "YOUR_DEVICE_PASSWORD_HEX";
    /**
     * Serves as the only filter passed to startLeScan, so devices not advertising this service
     * never reach leScanCallback, and again to look the service up after connecting.
     */
    private static final String UUID_SERVICE = "0000f0ff-0000-1000-8000-00805f9b34fb";
    /**
     * Receives the password and every command taken from queueCmd.
     */
    private static final String UUID_CHARACTERISTIC_WRITE = "0000f001-0000-1000-8000-00805f9b34fb";
    /**
     * Its notifications or indications arrive in onCharacteristicChanged once its client
     * configuration descriptor has been written.
     */
    private static final String UUID_CHARACTERISTIC_READ_NOTIFY = "0000f002-0000-1000-8000-00805f9b34fb";
    private BluetoothManager bluetoothManager = null;
    private BluetoothAdapter bluetoothAdapter = null;
    /**
     * Set by doConnectGatt in dealStopDiscovering; checkAndStartDiscovering disconnects, closes
     * and nulls it before each new scan.
     */
    private BluetoothGatt bluetoothGatt = null;
    private Context context;
    private BluetoothGattCharacteristic mReadNotifyCharacteristic = null;
    /**
     * Filled in onServicesDiscovered; until then the send thread drops every command it polls.
     */
    private BluetoothGattCharacteristic mWriteCharacteristic = null;

    /**
     * leScanCallback adds to this list on the scan thread while the timeout thread iterates it; a
     * copy-on-write list lets that iteration work on a snapshot instead of failing on concurrent
     * change.
     */
    private List<BluetoothEntity> apitorDeviceList = new CopyOnWriteArrayList<BluetoothEntity>();
    /**
     * Assigned only after the notification descriptor write is accepted; cleared when a new scan
     * starts.
     */
    private BluetoothDevice bluetoothDevice = null;
    /**
     * Last status given to NotifyStatusChanged after its registration checks pass;
     * Plugin_GetCurStatus reports it.
     */
    private BluetoothStatus bluetoothStatus = null;

    /**
     * Shared with the timeout thread, which acts only while this is true, measuring elapsed time
     * from beginCheckIsDiscoveringAt.
     */
    private boolean isCheckIsDiscovering = false;
    private long beginCheckIsDiscoveringAt = 0L; //开始checkIsDiscovering的时候
    public final static String TAG = "ApitorBluetooth";


    @Override
    public void onStart(Context pContext, Bundle pSavedInstanceState, String[] pRuntimeArgs) {
        context = pContext;
        // The send thread is created once per instance; its loop has no exit, so it polls every 10
        // ms for the life of the process.
        if (threadSendCmd == null) {
            threadSendCmd = new Thread(runnableSendCmd);
            threadSendCmd.start();
        }
        Log.d(TAG, "onStart");
    }

    public String Plugin_Init(IWebview pWebview, JSONArray array) {
        return initBluetooth();
    }

    public String initBluetooth() {
        // Fetched once and reused; the result is true even if the system returns no manager.
        if (bluetoothManager == null) {
            bluetoothManager = (BluetoothManager) this.context.getSystemService(Context.BLUETOOTH_SERVICE);
        }
        return JSUtil.wrapJsVar(true);
    }

    public String Plugin_Open(IWebview pWebview, JSONArray array) {
        return openBluetooth();
    }

    public String openBluetooth() {
        if (bluetoothAdapter == null) {
            // Reads bluetoothManager, so Plugin_Init must have run first.
            bluetoothAdapter = bluetoothManager.getAdapter();
        }
        if (bluetoothAdapter == null) {
            return JSUtil.wrapJsVar(false);
        }
        // enable() only starts turning the adapter on and returns true when that request is
        // accepted; the adapter becomes usable asynchronously.
        return JSUtil.wrapJsVar(bluetoothAdapter.enable()); //是否真的成功了
    }

    public String Plugin_IsEnable(IWebview pWebview, JSONArray array) {
        // Stays false until Plugin_Open has fetched the adapter, even if Bluetooth is already on.
        return JSUtil.wrapJsVar(bluetoothAdapter != null && bluetoothAdapter.isEnabled());
    }

    public String Plugin_IsInit(IWebview pWebview, JSONArray array) {
        return JSUtil.wrapJsVar(bluetoothManager != null);
    }

    /**
     * Status callback registration; the three fields must all be usable before NotifyStatusChanged
     * sends or stores anything.
     */
    private IWebview RegOnStatusChanged_Webview = null;
    private String RegOnStatusChanged_CallBackID = "";
    private boolean RegOnStatusChanged_IsCanCallBack = false;

    public void Plugin_RegOnStatusChanged(IWebview pWebview, JSONArray array) {
        RegOnStatusChanged_Webview = pWebview;
        // Argument 0 is the callback ID and argument 1 enables callbacks; optBoolean yields false
        // when argument 1 is missing, so status pushes stay off unless the page passes true.
        RegOnStatusChanged_CallBackID = array.optString(0);
        RegOnStatusChanged_IsCanCallBack = array.optBoolean(1);
        Log.d(TAG, "Plugin_RegOnStatusChanged");
    }

    private boolean isDisableNotify = false;

    /**
     * Checks the registration, stores the status, then pushes it unless pushes are suppressed;
     * anyway forces a push through that suppression.
     */
    public void NotifyStatusChanged(BluetoothStatus bs, boolean anyway, boolean notifyReceiveData) {
        if (!this.RegOnStatusChanged_IsCanCallBack) {
            Log.d(TAG, "NotifyStatusChanged1");
            return;
        }
        if (this.RegOnStatusChanged_Webview == null) {
            Log.d(TAG, "NotifyStatusChanged2");
            return;
        }
        if (this.RegOnStatusChanged_CallBackID == null || this.RegOnStatusChanged_CallBackID.isEmpty()) {
            Log.d(TAG, "NotifyStatusChanged3");
            return;
        }

        // Stored only after the registration checks, so without a registered callback
        // Plugin_GetCurStatus never sees newer statuses.
        this.bluetoothStatus = bs;

        // While a scan is in its first 3 s, isDisableNotify is true and only calls with anyway set
        // reach the page, though each status is still stored above.
        if (this.isDisableNotify && !anyway) {
            return;
        }
        Log.d(TAG, "NotifyStatusChanged:"+bs.toJsVar());
        // The final true keeps the JavaScript callback alive so it can fire repeatedly.
        JSUtil.execCallback(this.RegOnStatusChanged_Webview, this.RegOnStatusChanged_CallBackID, bs.toJsVar(), JSUtil.OK, true);

    }

    private IWebview RegOnNewDataReceived_Webview = null;
    private String RegOnNewDataReceived_CallBackID = "";
    private boolean RegOnNewDataReceived_IsCanCallBack = false;

    public void Plugin_RegOnNewDataReceived(IWebview pWebview, JSONArray array) {
        RegOnNewDataReceived_Webview = pWebview;
        // Same argument layout as the status registration: callback ID first, enabling boolean
        // second.
        RegOnNewDataReceived_CallBackID = array.optString(0);
        RegOnNewDataReceived_IsCanCallBack = array.optBoolean(1);
        Log.d(TAG, "Plugin_RegOnNewDataReceived");
    }

    public void NotifyNewDataReceived(BluetoothData bluetoothData) {
        if (!this.RegOnNewDataReceived_IsCanCallBack) {
            return;
        }
        if (this.RegOnNewDataReceived_Webview == null) {
            return;
        }
        if (this.RegOnNewDataReceived_CallBackID == null || this.RegOnNewDataReceived_CallBackID.isEmpty()) {
            return;
        }
        // Sends a JSON object with the hex data and device name, keeping the callback for later
        // packets.
        JSUtil.execCallback(this.RegOnNewDataReceived_Webview, this.RegOnNewDataReceived_CallBackID, bluetoothData.toJsVar(), JSUtil.OK, true);
        Log.d(TAG, "NotifyNewDataReceived");
    }

    public String Plugin_GetCurStatus(IWebview pWebview, JSONArray array) {
        if (this.bluetoothStatus != null) {
            return JSUtil.wrapJsVar(this.bluetoothStatus.toJsVar());
        } else {
            // Default status with code 1 and an empty device name when nothing has been stored,
            // including right after each scan start, which clears the stored status.
            return JSUtil.wrapJsVar(new BluetoothStatus(1, "未做任何链接null值").toJsVar());
        }
    }

    /**
     * 逻辑
     * 打开蓝牙——》开始/切换设备——》【发现服务/链接失败/重新连接/搜索失败】——》提示链接
     */
    private boolean isAtBluetoothLinkPage = false;
    /**
     * Broadcast action sent with EXTRA_STATE set to STATE_ON both when a scan starts with a
     * context and each time the LE scan is stopped.
     */
    String STATUS_ACTION = "cn.veltatra.bluetooth.sendsearch";

    public String Plugin_StartDiscovering(IWebview pWebview, JSONArray array) {
        Log.d(TAG, "Plugin_StartDiscovering,atTime=" + System.currentTimeMillis());
        // Setting the link-page flag makes timeouts and disconnections restart scanning instead of
        // reporting code 4.
        isAtBluetoothLinkPage = true;
        checkAndStartDiscovering(pWebview.getContext());
        Log.d(TAG, "Plugin_StartDiscovering,atTime=" + System.currentTimeMillis());
        return JSUtil.wrapJsVar(true);
    }

    /**
     * 切换下一个设备
     */
    public String Plugin_SwitchNextDevice(IWebview pWebview, JSONArray array) {
        // Runs the same reset, scan and strongest-signal selection as Plugin_StartDiscovering;
        // nothing excludes the previous device, so the same device can be chosen again.
        Log.d(TAG, "Plugin_SwitchNextDevice1,atTime=" + System.currentTimeMillis());
        isAtBluetoothLinkPage = true;
        checkAndStartDiscovering(pWebview.getContext());

        Log.d(TAG, "Plugin_SwitchNextDevice2,atTime=" + System.currentTimeMillis());
        return JSUtil.wrapJsVar(false);
    }

    /**
     * 告诉Native是否处于连接页面，若处于，则自动连接；若否，则不自动连接
     */
    public String Plugin_SetIsAtBluetoothLinkPage(IWebview pWebview, JSONArray array) {
        // A missing argument or one that is neither a boolean nor the text "true" or "false"
        // clears the flag.
        if (array.length() > 0) {
            try {
                isAtBluetoothLinkPage = array.getBoolean(0);
            } catch (JSONException e) {
                isAtBluetoothLinkPage = false;
            }
        } else {
            isAtBluetoothLinkPage = false;
        }
        Log.d(TAG, "Plugin_SetIsAtBluetoothLinkPage,isAtBluetoothLinkPage=" + isAtBluetoothLinkPage);
        return JSUtil.wrapJsVar(false);
    }

    /**
     * Resets connection state and starts both an LE scan and classic discovery; the timeout thread
     * later picks a device from what the scan found.
     */
    private void checkAndStartDiscovering(Context context) {
        Log.d(TAG, "checkAndStartDiscovering,atTime=" + System.currentTimeMillis());
        isDisableNotify = true;
        // Sent with anyway set so the page sees code 2 even though isDisableNotify was just set.
        NotifyStatusChanged(new BluetoothStatus(2, "设备正在链接中", ""), true, false);

        // The old connection is disconnected and closed before a new one can be made; otherwise
        // its callbacks could keep arriving alongside the new one.
        if (bluetoothGatt != null) {
            bluetoothGatt.disconnect();
            bluetoothGatt.close();
            bluetoothGatt = null;
        }
        if (bluetoothDevice != null) {
            bluetoothDevice = null;
        }
        bluetoothStatus = null;
        // Devices from earlier scans are dropped so only advertisements from this scan compete on
        // signal strength.
        this.apitorDeviceList.clear();//清空

        //然后去发现Server服务
        isCheckIsDiscovering = true;
        // Restarts the 3 s window; calls from dealStopDiscovering and the disconnect callback also
        // pass through here, so each retry gets a fresh window.
        beginCheckIsDiscoveringAt = System.currentTimeMillis();
        // Only the first scan creates the timeout thread; later scans reuse it by resetting the
        // flag and start time.
        if (threadCheckIsDiscovering == null) {
            threadCheckIsDiscovering = new Thread(checkIsDiscovering);
            threadCheckIsDiscovering.start();
        }

        UUID[] uuids = new UUID[1];
        uuids[0] = UUID.fromString(UUID_SERVICE);
        // Reads bluetoothAdapter, so Plugin_Open must have run first; the callback fires once per
        // received advertisement, so one device can be reported many times.
        this.bluetoothAdapter.startLeScan(uuids, leScanCallback); //会很多次

        // Classic discovery runs alongside the LE scan; dealStopDiscovering waits for it to finish
        // before deciding that nothing was found.
        this.bluetoothAdapter.startDiscovery();

        // Callers that restart scanning from callbacks pass null, so only scans started from the
        // page send this broadcast.
        if (context != null) {
            Intent intent = new Intent();
            intent.setAction(STATUS_ACTION);
            intent.putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON);
            context.sendBroadcast(intent);
        }

        // Clears the status stored by the code 2 notice above, so Plugin_GetCurStatus reports the
        // default until a later status is stored.
        this.bluetoothStatus = null;
    }

    private Thread threadCheckIsDiscovering = null;
    /**
     * Timeout loop: once per second, while a scan is being watched and more than 3000 ms have
     * passed, it lifts notice suppression and calls dealStopDiscovering, repeating each second
     * until that method clears isCheckIsDiscovering.
     */
    private Runnable checkIsDiscovering = new Runnable() {
        @Override
        public void run() {

            while (true) {
                if (isCheckIsDiscovering) {
                    bluetoothAdapter.isDiscovering();
                    long timeDiff = System.currentTimeMillis() - beginCheckIsDiscoveringAt;
                    // With checks about a second apart, a scan started at 0 ms is typically first
                    // handled on the check at about 4000 ms, since 3000 is not greater than 3000.
                    if (timeDiff > 3000) {
                        Log.d(TAG, "已经超时发现服务了");
                        isDisableNotify = false;
                        dealStopDiscovering();
                    }
                }

                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

        }

    };

    /**
     * Decides what a timed-out scan leads to: retry, a code 4 report, or a connection to the
     * strongest device found.
     */
    private void dealStopDiscovering() {

        if (apitorDeviceList.isEmpty()) {
            // With no device found but classic discovery still running, nothing happens and the
            // next one-second check tries again.
            if (!bluetoothAdapter.isDiscovering()) {

                if (isAtBluetoothLinkPage) {
                    NotifyStatusChanged(new BluetoothStatus(2, "设备开始链接,已超时，已停止服务发现，但是在 蓝牙拦截页面，需重新启动链接", ""), false, false);
                    isCheckIsDiscovering = true;
                    // isDisableNotify is already false here, so this code 2 notice reached the
                    // page; the restart sets it true again and resets the 3 s window.
                    checkAndStartDiscovering(null);
                } else {
                    NotifyStatusChanged(new BluetoothStatus(4, "设备开始链接,已超时，但是服务还在发现中", ""), false, false);
                    // Clearing the flag stops the timeout thread from acting until the next scan.
                    isCheckIsDiscovering = false;
                }
            }
        } else {
            // Picks the highest rssi, the strongest signal since values are negative dBm: with -80
            // and -55 listed, -55 wins; on a tie the earlier entry stays because the comparison is
            // strict.
            BluetoothEntity maxBluetoothEntity = null;
            for (Iterator<BluetoothEntity> it = apitorDeviceList.iterator(); it.hasNext(); ) {
                BluetoothEntity be = it.next();
                if (maxBluetoothEntity == null) {
                    maxBluetoothEntity = be;
                } else {
                    if (maxBluetoothEntity.rssi < be.rssi) {
                        maxBluetoothEntity = be;
                    }
                }
            }
            // The LE scan is stopped before connecting; classic discovery is not cancelled here.
            this.stopBluetoothDevicesDiscovery();
            bluetoothGatt = doConnectGatt(maxBluetoothEntity.bluetoothDevice);
            // Stops the timeout thread's checks so it does not connect a second time on its next
            // tick.
            isCheckIsDiscovering = false;
        }
    }

    /**
     * 告诉Native需要停止服务发现的方法
     */
    public String Plugin_StopDiscovering(IWebview pWebview, JSONArray array) {
        // Dropping the found devices means a timeout check still pending finds an empty list and
        // does not connect.
        apitorDeviceList.clear();
        // While classic discovery is still running, it is cancelled and the LE scan stopped too.
        // Below API 21 it returns false and leaves the LE scan running.
        if (!bluetoothAdapter.isDiscovering()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                stopBluetoothDevicesDiscovery();
                return JSUtil.wrapJsVar(true);
            } else {
                return JSUtil.wrapJsVar(false);
            }
        } else {
            bluetoothAdapter.cancelDiscovery();
            stopBluetoothDevicesDiscovery();
            return JSUtil.wrapJsVar(true);
        }
    }
    //10毫秒处理一次
    Queue<String> queueCmd = new ConcurrentLinkedQueue<String>();

    /**
     * Only enqueues the hex text, so true means queued rather than written; the send thread writes
     * commands in arrival order.
     */
    public String Plugin_WriteValue(IWebview pWebview, JSONArray array) {
        try {
            String cmd = array.optString(0);
            queueCmd.offer(cmd);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return JSUtil.wrapJsVar(true);
    }

    private Thread threadSendCmd = null;
    /**
     * Single consumer of queueCmd, so commands are written one at a time in FIFO order.
     */
    private Runnable runnableSendCmd = new Runnable() {
        @Override
        public void run() {
            while (true) {
                try {
                    // poll returns null on an empty queue, which skips straight to the 10 ms
                    // sleep.
                    String cmdString = queueCmd.poll();
                    // A polled command is discarded if no write characteristic exists yet. Android
                    // runs one GATT operation at a time, so a write refused while the last one is
                    // pending is tried again, up to 10 times, 50 ms apart.
                    if (cmdString != null && mWriteCharacteristic != null) {
                        mWriteCharacteristic.setValue(HexUtil.hexStringToBytes(cmdString));
                        for (int i = 0; i < 10 && bluetoothGatt != null && !bluetoothGatt.writeCharacteristic(mWriteCharacteristic); i++) {
                            Thread.sleep(50);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                try {
                    // Keeps the loop from spinning while the queue is empty; at most one command
                    // is taken per pass.
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    };

    /**
     * Writes directly on the calling thread without queueing or retry, returning whether Android
     * accepted the write; any missing piece or exception yields false.
     */
    public String Plugin_WriteValue_Old(IWebview pWebview, JSONArray array) {
        try {
            String mvalue = array.optString(0);
            if (mWriteCharacteristic != null) {
                mWriteCharacteristic.setValue(HexUtil.hexStringToBytes(mvalue));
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
     * 停止蓝牙连接
     */
    public String Plugin_Close(IWebview pWebview, JSONArray array) {
        // Stops the LE scan and sends the stop broadcast, then disconnects without closing the
        // GATT object, which stays in bluetoothGatt.
        stopBluetoothDevicesDiscovery();
        try {
            if(bluetoothGatt != null){
                // The disconnect reaches onConnectionStateChange; if the link-page flag is still
                // set, that callback starts a new scan.
                bluetoothGatt.disconnect();
            }
        } catch (Exception ex) {
        }
        return JSUtil.wrapJsVar(true);
    }

    /**
     * Stops only the LE scan and announces it with the STATUS_ACTION broadcast; it uses the
     * context saved in onStart.
     */
    private void stopBluetoothDevicesDiscovery() {
        this.bluetoothAdapter.stopLeScan(leScanCallback);
        Intent intent = new Intent();
        intent.setAction(STATUS_ACTION);
        intent.putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON);
        this.context.sendBroadcast(intent);
    }

    /**
     * 连接
     *
     * @param device 信号最强的Apitor设备
     */
    private BluetoothGatt doConnectGatt(BluetoothDevice device) {
        BluetoothGatt ret = null;
        // From API 23 the LE transport is requested explicitly so dual-mode devices are not
        // reached over classic Bluetooth; autoConnect true makes Android wait for the device to
        // appear instead of giving up after a short timeout.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            ret = device.connectGatt(this.context, true, bluetoothGattCallback, BluetoothDevice.TRANSPORT_LE);
        } else {
            ret = device.connectGatt(this.context, true, bluetoothGattCallback);
        }
        return ret;
    }


    /**
     * Keeps devices whose name contains the keyword checked by isApitorDevice; devices without a
     * name in the scan result are ignored.
     */
    BluetoothAdapter.LeScanCallback leScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            String devicename = device.getName();
            if (devicename == null) {
                return;
            }
            if (isApitorDevice(devicename)) {
                BluetoothEntity tmp = new BluetoothEntity();
                tmp.bluetoothDevice = device;
                tmp.rssi = rssi;
                // Each advertisement adds a new entry, so the same device may appear many times
                // with different rssi values; dealStopDiscovering's maximum handles that.
                apitorDeviceList.add(tmp);
                Log.d(TAG, "发现Apitor目标设备：" + devicename + " " + device.getAddress() + ",rssi=" + rssi);
            } else {
                Log.d(TAG, "发现非Apitor设备：" + devicename + " " + device.getAddress() + ",rssi=" + rssi);
            }
        }
    };

    /**
     * Drives the link after connect: state change, service discovery, the unlock and notification
     * setup, then incoming data.
     */
    BluetoothGattCallback bluetoothGattCallback = new BluetoothGattCallback() {
        public void onConnectionStateChange(final BluetoothGatt gatt, int status, final int newState) {
            super.onConnectionStateChange(gatt, status, newState);
            final String deviceName = gatt.getDevice().getName();
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                Log.d(TAG,"链接上设备");
                // Code 3 marks a live connection; service discovery follows.
                NotifyStatusChanged(new BluetoothStatus(3, "设备已链接，开始发现服务", deviceName), false, false);
                // 连接成功后,扫描服务
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) { //没链接上·或者断开信号
                Log.d(TAG,"断开设备");
                // On the link page a disconnect starts a fresh scan, which also closes the current
                // GATT object; elsewhere only code 4 is reported and the autoConnect connection
                // stays open.
                if (isAtBluetoothLinkPage) {
                    NotifyStatusChanged(new BluetoothStatus(2, "设备已经断开，目前处于自动重新链接中", deviceName), false, false);
                    checkAndStartDiscovering(null);
                } else {
                    NotifyStatusChanged(new BluetoothStatus(4, "设备已经断开，当然，设备会自动尝试链接中",deviceName), false, false);
                }
            }
        }

        // On success this looks up both characteristics and, if both exist, hands the unlock and
        // notification setup to a new thread so the callback thread is not blocked by its sleeps.
        public void onServicesDiscovered(final BluetoothGatt gatt, int status) {
            super.onServicesDiscovered(gatt, status);
            if (status == BluetoothGatt.GATT_SUCCESS) {
                Log.d(TAG,"服务发现成功");
                NotifyStatusChanged(new BluetoothStatus(3, "设备已链接，已经发现了服务，开始验证密码", gatt.getDevice().getName()), false, false);
                BluetoothGattService service = gatt.getService(UUID.fromString(UUID_SERVICE));
                if (service != null) {
                    mReadNotifyCharacteristic = service.getCharacteristic(UUID.fromString(UUID_CHARACTERISTIC_READ_NOTIFY));
                    mWriteCharacteristic = service.getCharacteristic(UUID.fromString(UUID_CHARACTERISTIC_WRITE));
                    // Missing service or either characteristic ends setup silently; the connection
                    // stays up without notifications.
                    if (mWriteCharacteristic != null && mReadNotifyCharacteristic != null) {
                        //发送读写通知
                        Log.w(TAG,"发送数据");
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // Short pause after discovery before the first write.
                                    Thread.sleep(500);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                                boolean isNotifyFinishSuccess = false;
                                final String deviceName = gatt.getDevice().getName();
                                mWriteCharacteristic.setValue(HexUtil.hexStringToBytes(APITOR_PASSWORD));
                                // true only means Android queued the write, not that the device
                                // accepted the password; the status sent below is pushed on that
                                // basis.
                                if (gatt.writeCharacteristic(mWriteCharacteristic)) {
                                    Log.d(TAG, "密码发送成功");
                                    NotifyStatusChanged(new BluetoothStatus(3, "密码验证成功", deviceName), false, false);

                                    // Enables local delivery to the callback; the device only
                                    // starts sending after the descriptor below is written.
                                    boolean isEnableNotification = gatt.setCharacteristicNotification(mReadNotifyCharacteristic, true);
                                    BluetoothGattDescriptor clientConfig = mReadNotifyCharacteristic.getDescriptor(UUID
                                            .fromString("00002902-0000-1000-8000-00805f9b34fb"));
                                    // The descriptor is the standard Client Characteristic
                                    // Configuration descriptor (0x2902); without it, or if local
                                    // enabling failed, setup ends with no further notice.
                                    if (isEnableNotification && clientConfig != null) {
                                        // Indication is chosen whenever the characteristic allows
                                        // it, even if it also allows notification.
                                        boolean isEnableIndication = (mReadNotifyCharacteristic.getProperties() &
                                                BluetoothGattCharacteristic.PROPERTY_INDICATE) == BluetoothGattCharacteristic.PROPERTY_INDICATE;
                                        // Either way the descriptor write below emits the final
                                        // "link complete" notice and sets bluetoothDevice.
                                        if (isEnableIndication) {
                                            clientConfig.setValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
                                        } else {
                                            clientConfig.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                                        }
                                        isNotifyFinishSuccess = false;
                                        // The password write may still be pending, and Android
                                        // refuses a new GATT operation until it completes, so the
                                        // descriptor write is retried up to 10 times; each attempt
                                        // is followed by a 500 ms sleep, so success on the third
                                        // try returns after about 1.5 s.
                                        for (int i = 0; i < 10 && !isNotifyFinishSuccess; i++) {
                                            isNotifyFinishSuccess = gatt.writeDescriptor(clientConfig);
                                            try {
                                                Thread.sleep(500);
                                            } catch (Exception e) {
                                            }
                                        }
                                        if (!isNotifyFinishSuccess) {
                                            Log.d(TAG, "通知写入失败");
                                        } else {
                                            Log.d(TAG, "通知写入成功");
                                            NotifyStatusChanged(new BluetoothStatus(3, "数据通知成功，已经完成链接", deviceName), false, false);
                                            // Marks the link as complete only after the descriptor
                                            // write was accepted.
                                            ApitorBluetooth.this.bluetoothDevice = gatt.getDevice();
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
                Log.w(TAG,"服务发现失败");
                Log.w(TAG, " --------- onServicesDiscovered received: " + status);
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicRead(gatt, characteristic, status);
            // Only logged; reads are never started in the code shown, so incoming data arrives
            // through onCharacteristicChanged instead.
            Log.d(TAG, "读取数据 onCharacteristicRead:" + HexUtil.bytesToHexString(characteristic.getValue()));
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicWrite(gatt, characteristic, status);
            // Logs each completed write, including the password and queued commands.
            Log.d(TAG, "写入指令 onCharacteristicWrite:" + HexUtil.bytesToHexString(characteristic.getValue()));
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            Log.d(TAG, "读取到数据 onCharacteristicChanged");
            super.onCharacteristicChanged(gatt, characteristic);
            // The value is read at once on the callback thread before further packets can replace
            // it.
            final byte[] data = characteristic.getValue();
            final String deviceName = gatt.getDevice().getName();
            // On the link page each packet also pushes a code 3 status, letting the page see that
            // data is flowing.
            if (isAtBluetoothLinkPage) { //处于连接页面时同时推送状态
                NotifyStatusChanged(new BluetoothStatus(3, "有数据", deviceName), false, true);
            }
            // Data is always pushed as uppercase or lowercase hex exactly as HexUtil formats it,
            // paired with the device name.
            NotifyNewDataReceived(new BluetoothData(HexUtil.bytesToHexString(data), deviceName));
        }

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

    public boolean isApitorDevice(String deviceName) {
        // Case-sensitive substring match; the caller has already rejected a null name.
        if (deviceName.contains("Apitor")) { //包含Apitor关键字，都是Apitor设备
            return true;
        } else {
            return false;
        }
    }

    /**
     * 蓝牙推送消息
     */
    public static class BluetoothData {
        public String data = "";
        public String deviceName = "";

        public BluetoothData(String data, String deviceName) {
            this.data = data;
            this.deviceName = deviceName;
        }

        /**
         * Builds the data callback payload with keys data and deviceName.
         */
        public JSONObject toJsVar() {
            JSONObject jsVarResult = new JSONObject();
            try {
                jsVarResult.put("data", this.data);
                jsVarResult.put("deviceName", this.deviceName);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return jsVarResult;
        }
    }

    /**
     * 蓝牙连接状态
     */
    public static class BluetoothStatus {
        /**
         * Codes used here: 1 before any connection, 2 while scanning or reconnecting, 3 for
         * connected stages and incoming data, 4 for a disconnect or timeout off the link page.
         */
        public int statusCode = 1; //1:默认还没做任何链接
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

        /**
         * Builds the status payload with keys statusCode, statusTip and deviceName; statusTip is
         * text for display only and the page should branch on statusCode.
         */
        public JSONObject toJsVar() {
            JSONObject jsVarResult = new JSONObject();
            try {
                jsVarResult.put("statusCode", this.statusCode);
                jsVarResult.put("statusTip", this.statusTip);
                jsVarResult.put("deviceName", this.deviceName);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return jsVarResult;
        }
    }
}
