/*
 * Holds a BluetoothDevice together with an int rssi value in two public fields.
 */
package cn.veltatra.plugins;

import android.bluetooth.BluetoothDevice;

public class BluetoothEntity {
    public BluetoothDevice bluetoothDevice;
    public int rssi;
}
