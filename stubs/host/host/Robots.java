// Stand-in for the robots (BLE peripherals) and the radio between them and the phone, on
// Robolectric's Bluetooth shadows. Two robots and one other device advertise service f0ff to every
// running LE scan, one advertisement per tick, each scan hearing them from a different one first.
// A robot accepts a GATT connection, offers write characteristic f001 and notify characteristic
// f002 (descriptor 2902; Apitor-B2's also offers indication), takes the password (its first write)
// and the descriptor write, and answers every later command with a notification of the same bytes.
// Replies arrive on the radio thread, as from a real radio, a write's answer WRITE_MS after it. As
// on Android, the phone's GATT client runs one operation at a time: until a write is answered, it
// refuses another. The phone's BluetoothManager counts a robot as GATT-connected from the moment it
// reports connected until its link is disconnected or closed.
package host;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.shadows.ShadowBluetoothManager;

public class Robots {

    static final UUID SERVICE = UUID.fromString("0000f0ff-0000-1000-8000-00805f9b34fb");
    static final UUID WRITE = UUID.fromString("0000f001-0000-1000-8000-00805f9b34fb");
    static final UUID NOTIFY = UUID.fromString("0000f002-0000-1000-8000-00805f9b34fb");
    static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /** A classic discovery (inquiry) ends by itself after this long. */
    static final long INQUIRY_MS = 2000;
    /** A robot answers a write this long after it goes out. */
    static final long WRITE_MS = 30;

    public static final String[] NAMES = {"Apitor-A1", "Toy-X", "Apitor-B2"};
    public static final int[] RSSI = {-45, -40, -70};
    static final boolean[] INDICATES = {false, false, true};

    private final BluetoothAdapter adapter;
    public final List<BluetoothDevice> devices = new ArrayList<>();
    private final List<byte[]> adverts = new ArrayList<>();
    private final Map<Object, Integer> scans = new HashMap<>();
    private int scanCount = 0;
    private long inquiryStartedAt = 0;
    final ScheduledExecutorService radio = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread thread = new Thread(r, "radio");
        thread.setDaemon(true);
        return thread;
    });

    Robots(BluetoothAdapter adapter) {
        this.adapter = adapter;
        for (int i = 0; i < NAMES.length; i++) {
            BluetoothDevice device = ShadowBluetoothDevice.newInstance("00:11:22:33:44:0" + i);
            shadowOf(device).setName(NAMES[i]);
            boolean indicates = INDICATES[i];
            shadowOf(device).setGattConnectionInterceptor(gatt -> accept(gatt, device.getAddress(), indicates));
            devices.add(device);
            adverts.add(advert(NAMES[i]));
        }
        radio.scheduleWithFixedDelay(this::tick, 100, 100, TimeUnit.MILLISECONDS);
    }

    void shutdown() {
        radio.shutdownNow();
    }

    /** Flags, the complete list of 16-bit services (f0ff) and the complete local name. */
    private static byte[] advert(String name) {
        byte[] nameBytes = name.getBytes(StandardCharsets.UTF_8);
        byte[] record = new byte[9 + nameBytes.length];
        System.arraycopy(new byte[]{2, 0x01, 0x06, 3, 0x03, (byte) 0xff, (byte) 0xf0, (byte) (nameBytes.length + 1), 0x09}, 0, record, 0, 9);
        System.arraycopy(nameBytes, 0, record, 9, nameBytes.length);
        return record;
    }

    private void tick() {
        try {
            if (adapter.isDiscovering()) {
                if (inquiryStartedAt == 0) {
                    inquiryStartedAt = System.currentTimeMillis();
                } else if (System.currentTimeMillis() - inquiryStartedAt > INQUIRY_MS) {
                    adapter.cancelDiscovery();
                    inquiryStartedAt = 0;
                }
            }
            List<Object> active = new ArrayList<>(shadowOf(adapter).getLeScanCallbacks());
            ShadowBluetoothLeScanner scanner = shadowOf(adapter.getBluetoothLeScanner());
            for (ShadowBluetoothLeScanner.ScanParams params : scanner.getActiveScans()) {
                active.add(params);
            }
            scans.keySet().retainAll(active);
            for (Object scan : active) {
                Integer next = scans.get(scan);
                int i = (next == null ? scanCount++ : next) % devices.size();
                scans.put(scan, i + 1);
                if (scan instanceof BluetoothAdapter.LeScanCallback) {
                    ((BluetoothAdapter.LeScanCallback) scan).onLeScan(devices.get(i), RSSI[i], adverts.get(i));
                } else {
                    ShadowBluetoothLeScanner.ScanParams params = (ShadowBluetoothLeScanner.ScanParams) scan;
                    ScanResult result = new ScanResult(devices.get(i), ScanRecord.parseFromBytes(adverts.get(i)), RSSI[i], System.nanoTime());
                    boolean matches = params.scanFilters().isEmpty();
                    for (ScanFilter filter : params.scanFilters()) {
                        matches |= filter.matches(result);
                    }
                    if (matches) {
                        params.scanCallback().onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
                    }
                }
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
    }

    /** A robot takes a new GATT connection and reports it connected shortly after. */
    private void accept(BluetoothGatt gatt, String address, boolean indicates) {
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic write = new BluetoothGattCharacteristic(WRITE,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
        BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(NOTIFY,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY | (indicates ? BluetoothGattCharacteristic.PROPERTY_INDICATE : 0),
                BluetoothGattCharacteristic.PERMISSION_READ);
        notify.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(write);
        service.addCharacteristic(notify);
        ShadowBluetoothGatt shadowGatt = shadowOf(gatt);
        shadowGatt.addDiscoverableService(service);
        shadowGatt.allowCharacteristicNotification(notify);
        shadowGatt.setGattCallback(new Link(shadowGatt.getGattCallback(), notify));
        radio.schedule(() -> shadowGatt.notifyConnection(address), 50, TimeUnit.MILLISECONDS);
    }

    /** Between the phone's GATT client and one robot: what the phone hears arrives on the radio thread. */
    private class Link extends BluetoothGattCallback {
        private final BluetoothGattCallback app;
        private final BluetoothGattCharacteristic notify;
        private boolean passwordTaken = false;
        private boolean notifying = false;
        /** A write has gone out and is not yet answered. */
        volatile boolean pending = false;

        Link(BluetoothGattCallback app, BluetoothGattCharacteristic notify) {
            this.app = app;
            this.notify = notify;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            hear(() -> app.onConnectionStateChange(gatt, status, newState));
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            hear(() -> app.onServicesDiscovered(gatt, status));
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            byte[] command = characteristic.getValue().clone();
            boolean echo = passwordTaken && notifying;
            passwordTaken = true;
            answer(() -> {
                app.onCharacteristicWrite(gatt, characteristic, status);
                if (echo) {
                    notify.setValue(command);
                    app.onCharacteristicChanged(gatt, notify, command);
                }
            });
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            notifying = !Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
            answer(() -> app.onDescriptorWrite(gatt, descriptor, status));
        }

        /** The answer to a write: it comes WRITE_MS later, and the next write may go out then. */
        private void answer(Runnable message) {
            pending = true;
            if (!radio.isShutdown()) {
                radio.schedule(() -> {
                    pending = false;
                    message.run();
                }, WRITE_MS, TimeUnit.MILLISECONDS);
            }
        }

        /** Nothing is heard once this radio is switched off (the next set-up has its own). */
        private void hear(Runnable message) {
            if (!radio.isShutdown()) {
                radio.execute(message);
            }
        }
    }

    /** The phone's GATT client (set in robolectric.properties): it refuses a write while the last one is unanswered. */
    @Implements(BluetoothGatt.class)
    public static class Gatt extends ShadowBluetoothGatt {
        @Implementation
        @Override
        protected synchronized boolean writeCharacteristic(BluetoothGattCharacteristic characteristic) {
            return !busy() && super.writeCharacteristic(characteristic);
        }

        @Implementation
        @Override
        protected synchronized boolean writeDescriptor(BluetoothGattDescriptor descriptor) {
            return !busy() && super.writeDescriptor(descriptor);
        }

        private boolean busy() {
            return getGattCallback() instanceof Link && ((Link) getGattCallback()).pending;
        }
    }

    /** The phone's BluetoothManager (set in robolectric.properties): a robot's GATT state is that of its links. */
    @Implements(BluetoothManager.class)
    public static class Manager extends ShadowBluetoothManager {
        @Implementation
        @Override
        protected List<BluetoothDevice> getDevicesMatchingConnectionStates(int profile, int[] states) {
            List<BluetoothDevice> matching = new ArrayList<>(super.getDevicesMatchingConnectionStates(profile, states));
            if (profile != BluetoothProfile.GATT || Device.robots == null) {
                return matching;
            }
            for (BluetoothDevice device : Device.robots.devices) {
                boolean connected = false;
                for (BluetoothGatt gatt : shadowOf(device).getBluetoothGatts()) {
                    connected |= shadowOf(gatt).isConnected();
                }
                int state = connected ? BluetoothProfile.STATE_CONNECTED : BluetoothProfile.STATE_DISCONNECTED;
                if (Arrays.stream(states).anyMatch(s -> s == state)) {
                    matching.add(device);
                }
            }
            return matching;
        }
    }
}
