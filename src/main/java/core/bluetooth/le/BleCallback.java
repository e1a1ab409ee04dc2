package core.bluetooth.le;

import android.bluetooth.BluetoothDevice;

import java.util.List;

/**
 * BLE 回调接口
 */

public interface BleCallback {

	/**
	 * 发现新设备回调方法
	 */
	void onDeviceFound(List<BluetoothDevice> devices, BluetoothDevice device, int rssi);

	/**
	 * 发现列表更新回调方法
	 */
	void onDevicesUpdated(List<BluetoothDevice> devices);

	/**
	 * 设备连接回调方法
	 */
	void onDeviceConnected(BluetoothDevice device);

	/**
	 * 服务发现结果回调方法
	 */
	void onNotifyReady(boolean isOk);

	/**
	 * 数据发送回调方法
	 */
	void onDataWritten(String str);

	/**
	 * 接收数据回调方法
	 */
	void onDataReceived(String data, final BluetoothDevice device);

	/**
	 * 读取Rssi回调方法
	 */
	void onRssiRead(BluetoothDevice device, int rssi);

	/**
	 * 断开回调方法
	 */
	void onDeviceDisconnected(BluetoothDevice device);
}
