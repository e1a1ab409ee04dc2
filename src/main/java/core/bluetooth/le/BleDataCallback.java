/*
 * Declares the events a raw-byte BLE client receives: scan hits with their advertisement record,
 * scan list updates, incoming packets, device ready or lost, state summaries, signal strength as a
 * short, and error codes with messages.
 */
package core.bluetooth.le;

import android.bluetooth.BluetoothDevice;

import java.util.List;

/**
 * BLE 接收数据回调方法
 */
public interface BleDataCallback {

	void onDeviceScanned(List<BluetoothDevice> devices, BluetoothDevice currentDevice, int rssi, byte[] scanRecord);

	void onScanListUpdated(List<BluetoothDevice> devices);

	void onPacketReceived(byte[] data, BluetoothDevice device);

	void onDeviceReady(BluetoothDevice device);

	void onDeviceLost(BluetoothDevice device);

	void onStateChanged(int code, boolean hasBle, boolean scanning, List<BluetoothDevice> devices);

	void onSignalStrength(BluetoothDevice device, short rssi);

	void onErrorMessage(int code, String message);

}
