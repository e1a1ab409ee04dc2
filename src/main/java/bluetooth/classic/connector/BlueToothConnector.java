/*
 * Declares the classic Bluetooth link an app drives: set a listener, optionally configure, scan
 * for devices, connect to one, exchange bytes and release. Every result comes back through
 * ClassicConnectListener, and ClassicBlueToothConnector is the implementation in this package.
 */
package bluetooth.classic.connector;

import android.bluetooth.BluetoothDevice;

import java.util.List;
import java.util.UUID;

/**
 * 经典蓝牙(SPP)连接器
 */
public interface BlueToothConnector {

    /**
     * 经典蓝牙回调，都在主线程
     */
    interface ClassicConnectListener {

        /**
         * deviceList is every device seen so far in the current scan, device included.
         * ClassicBlueToothConnector passes its live list and a null scanRecord.
         */
        void onDeviceScanned(List<BluetoothDevice> deviceList, BluetoothDevice device, int rssi, byte[] scanRecord);

        void onScanListUpdated(List<BluetoothDevice> deviceList);

        void onPacketReceived(byte[] data, BluetoothDevice device);

        /**
         * The device once its socket is open.
         */
        void onConnectResult(BluetoothDevice device);

        void onDisconnected(BluetoothDevice device);

        /**
         * flag is one of ClassicBlueToothConnector's STATE_ constants.
         */
        void onStateChanged(int flag, boolean isClassicScanning, boolean isClassicConnecting, List<BluetoothDevice> scannedDevices);

        void onSignalStrength(BluetoothDevice currentDevice, short rssi);

        /**
         * The socket could not be opened or written.
         */
        void onSocketException();
    }

    void setListener(ClassicConnectListener listener);

    /**
     * A null setting keeps its default: the SPP UUID, a 12 s scan, a 1024-byte read buffer and a
     * secure socket.
     */
    void configure(UUID uuid, Long scanPeriod, Integer bufferSize, Boolean secure);

    boolean isBluetoothEnabled();

    void startScan();

    void startScan(long timeout);

    void stopScan();

    void connect(BluetoothDevice device);

    void disconnect(String address);

    void write(byte[] data, String address);

    void release();
}
