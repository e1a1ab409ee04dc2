/*
 * Holds the state BleGattManager shares through public fields: context, manager and adapter from
 * init, the current device and gatt, discovered services and characteristics, and the scan results
 * list. The write and notify characteristics are those found during service discovery whose UUIDs
 * equal WRITE_UUID and NOTIFY_UUID.
 */
package core.bluetooth.le;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.Context;

import java.util.List;

/**
 * BLE 通信管理类基类
 */
public abstract class BleManagerBase {

	public Context             context;
	public BluetoothGatt       gatt;
	public BluetoothManager    bluetoothManager;
	public BluetoothAdapter    bluetoothAdapter;

	public BluetoothDevice device;

	public final String WRITE_UUID = "0000ff01-0000-1000-8000-00805f9b34fb";
	public final String NOTIFY_UUID = "0000ff02-0000-1000-8000-00805f9b34fb";

	public List<BluetoothGattService> services;
	public List<BluetoothGattCharacteristic> characteristics;

	public BluetoothGattCharacteristic writeCharacteristic;
	public BluetoothGattCharacteristic notifyCharacteristic;

	/**
	 * Stays null until init creates it; later init calls clear and reuse it.
	 */
	public List<BluetoothDevice> devices = null;

}
