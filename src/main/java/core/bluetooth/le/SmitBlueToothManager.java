/*
 * Combines a classic (SSP) connector and a BLE GATT manager behind one singleton that scans,
 * connects, writes and disconnects. useBlueToothType, the mode, picks which transports scan and
 * connect use. connectType records the transport that connect chose, and it steers disconnect,
 * write, isEnable and getFlag. init must come first: it builds both connectors and attaches two
 * listeners that forward their events to a single BleDataCallback. The listeners set the connected
 * flag, which connect and write check, and they drop connection and data events from the transport
 * that connectType does not name.
 */
package core.bluetooth.le;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;

import java.util.ArrayList;
import java.util.List;

import bluetooth.classic.connector.BlueToothConnector;
import bluetooth.classic.connector.BlueToothConnector.ClassicConnectListener;
import bluetooth.classic.connector.ClassicBlueToothConnector;
import smit.sdk.util.HexUtils;

public class SmitBlueToothManager {
    private final String tag = "SmitBlueToothManager";
    /**
     * Created on the first getInstance call and then shared by every caller.
     */
    private static SmitBlueToothManager instance = null;
    /**
     * Only init sets this, and only with a non-null argument, so a later init(null, ...) keeps the
     * earlier callback.
     */
    private BleDataCallback callback;

    private Context mContext;
    private BlueToothConnector mClassicConnector;
    private BleGattManager mBleConnector;
    /**
     * SSP and BLE are values for both useBlueToothType and connectType; AUTO is only a mode.
     */
    public static final int SSP = 1;
    public static final int BLE = 2;
    public static final int AUTO = 0;
    /**
     * Copied from the active connector's connectionLost flag on each disconnect event, and reset
     * to false by connect.
     */
    public boolean isLost = false;
    private int useBlueToothType = AUTO;
    /**
     * Starts at SSP, so the classic connector is used until a BLE connect succeeds in setting BLE.
     */
    private int connectType = SSP;
    private List<BluetoothDevice> mScannedDevices = new ArrayList<BluetoothDevice>();

    private SmitBlueToothManager() {
    }

    public static SmitBlueToothManager getInstance() {
        if (null == instance) {
            instance = new SmitBlueToothManager();
        }
        return instance;
    }

    /**
     * Each call with a non-null context builds a new classic connector and re-initializes the
     * shared BLE manager. connect, disconnect, write, isEnable and stop use the connectors without
     * a null check, so call init with a context before them.
     */
    public void init(final Context context, BleDataCallback callback) {
        if (null != callback) {
            this.callback = callback;
        }
        if (null != context) {
            mContext = context;
            mClassicConnector = new ClassicBlueToothConnector(context);
            mClassicConnector.setListener(classicListener);
            mClassicConnector.configure(null, null, null, null);
            mBleConnector = BleGattManager.getInstance();
            mBleConnector.init(context, mCallback);
        }
    }

    /**
     * Before any BLE connect, this reports the classic connector's state because connectType
     * starts as SSP.
     */
    public boolean isEnable() {
        if (connectType == SSP) {
            return mClassicConnector.isBluetoothEnabled();
        } else {
            return mBleConnector.isBluetoothEnabled();
        }
    }

    /**
     * Reads mContext, so it needs init with a non-null context first.
     */
    private boolean isBleSupported() {
        return mContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }

    /**
     * The no-argument Handler binds to the Looper of the thread that first calls getInstance, and
     * it throws if that thread has none. Delayed scan tasks run on that thread.
     */
    private Handler mHandler = new Handler();

    /**
     * Clears the previous results first. In AUTO mode with BLE available, the BLE scan starts now,
     * and startClassicScanTask starts the classic scan 2000 ms later.
     */
    public void scan() {
        mScannedDevices.clear();

        switch (useBlueToothType) {
            case AUTO:
                // The BLE path needs the LE system feature and an SDK above JELLY_BEAN_MR2 (API
                // 18). Without both, AUTO falls back to a classic scan alone.
                if (isBleSupported() && android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    //蓝牙扫描
                    if (mBleConnector != null && mBleConnector.isBluetoothEnabled()) {
                        mBleConnector.scanIfEnabled();
                    }
                    // Posted even when BLE is disabled. The task checks the classic adapter again
                    // when it runs.
                    mHandler.postDelayed(startClassicScanTask, 2000);
                } else {
                    if (mClassicConnector != null && mClassicConnector.isBluetoothEnabled()) {
                        mClassicConnector.startScan();
                    }
                }
                break;
            case SSP:
                if (mClassicConnector != null && mClassicConnector.isBluetoothEnabled()) {
                    mClassicConnector.startScan();
                }
                break;
            case BLE:
                // With no BLE support, BLE mode does nothing here; it does not fall back to
                // classic.
                if (isBleSupported() && android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    //蓝牙扫描
                    if (mBleConnector != null && mBleConnector.isBluetoothEnabled()) {
                        mBleConnector.scanIfEnabled();
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Stores the timeout for startTimedClassicScanTask. The BLE branches only pass it to
     * setScanPeriod.
     */
    public void scan(long scanTimeout) {
        mScannedDevices.clear();
        // Set before the post below, because startTimedClassicScanTask reads it only when it runs.
        mScanTimeout = scanTimeout;
        switch (useBlueToothType) {
            case AUTO://SSP+BLE
                if (isBleSupported() && android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    //蓝牙扫描
                    if (mBleConnector != null && mBleConnector.isBluetoothEnabled()) {
                        mBleConnector.setScanPeriod(scanTimeout);
                    }
                    mHandler.postDelayed(startTimedClassicScanTask, 2000);
                } else {
                    if (mClassicConnector != null && mClassicConnector.isBluetoothEnabled()) {
                        // Without BLE, AUTO starts the classic scan at once with the timeout, with
                        // no 2000 ms delay.
                        mClassicConnector.startScan(scanTimeout);
                    }
                }
                break;
            case SSP:
                if (mClassicConnector != null && mClassicConnector.isBluetoothEnabled()) {
                    mClassicConnector.startScan(scanTimeout);
                }
                break;
            case BLE:
                if (isBleSupported() && android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    //蓝牙扫描
                    if (mBleConnector != null && mBleConnector.isBluetoothEnabled()) {
                        mBleConnector.setScanPeriod(scanTimeout);
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Stops both transports regardless of mode, so it is safe to call before any scan, and drops
     * the classic scan that AUTO mode would start 2000 ms after scan.
     */
    public void cancelScan() {
        // Both tasks are removed because either scan overload may have posted one.
        mHandler.removeCallbacks(startClassicScanTask);
        mHandler.removeCallbacks(startTimedClassicScanTask);
        if (mClassicConnector != null) {
            mClassicConnector.stopScan();
        }
        if (mBleConnector != null) {
            mBleConnector.stopScan();
        }
    }

    /**
     * Turns the adapter on if it is off, then returns early if already connected. Otherwise it
     * picks a transport from the mode and device type and sets connectType to match. For example,
     * in AUTO mode a DUAL device goes to classic and sets SSP. An LE device goes to BLE only when
     * LE is supported; if not, nothing is connected and connectType keeps its old value.
     */
    public void connect(BluetoothDevice device, boolean isCache) {
        if (!BluetoothAdapter.getDefaultAdapter().isEnabled()) {
            // BluetoothAdapter.enable only starts the switch-on and returns at once, so the
            // adapter may still be off when the connect below runs.
            BluetoothAdapter.getDefaultAdapter().enable();
        }
        if (connected) {
            return;
        }
        // Stops any scan, including a classic scan still pending in AUTO mode, before connecting.
        cancelScan();
        // Clears both transports' loss flags and isLost, so the next disconnect reports only on
        // this connection.
        ClassicBlueToothConnector.connectionLost = false;
        mBleConnector.connectionLost = false;
        isLost = false;
        switch (useBlueToothType) {
            case AUTO://SSP+BLE
                switch (device.getType()) {
                    case BluetoothDevice.DEVICE_TYPE_UNKNOWN:
                        mClassicConnector.connect(device);
                        connectType = SSP;
                        break;
                    case BluetoothDevice.DEVICE_TYPE_CLASSIC:
                        mClassicConnector.connect(device);
                        connectType = SSP;
                        break;
                    case BluetoothDevice.DEVICE_TYPE_LE:
                        if (isBleSupported()) {
                            mBleConnector.connect(device, isCache);
                            connectType = BLE;
                        }
                        break;
                    case BluetoothDevice.DEVICE_TYPE_DUAL:
                        mClassicConnector.connect(device);
                        connectType = SSP;
                        break;
                    default:
                        break;
                }
                break;
            case SSP:
                // SSP mode skips LE devices; every other type, including UNKNOWN, connects over
                // classic.
                switch (device.getType()) {
                    case BluetoothDevice.DEVICE_TYPE_CLASSIC:
                        mClassicConnector.connect(device);
                        connectType = SSP;
                        break;
                    case BluetoothDevice.DEVICE_TYPE_LE:
                        break;
                    case BluetoothDevice.DEVICE_TYPE_DUAL:
                        mClassicConnector.connect(device);
                        connectType = SSP;
                        break;
                    default:
                        mClassicConnector.connect(device);
                        connectType = SSP;
                        break;
                }
                break;
            case BLE:
                // BLE mode connects only LE devices; classic, dual and unknown devices are
                // ignored.
                switch (device.getType()) {
                    case BluetoothDevice.DEVICE_TYPE_CLASSIC:
                        break;
                    case BluetoothDevice.DEVICE_TYPE_LE:
                        if (isBleSupported()) {
                            mBleConnector.connect(device, isCache);
                            connectType = BLE;
                        }
                        break;
                    case BluetoothDevice.DEVICE_TYPE_DUAL:
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Only the classic path uses the address; BLE disconnects its single connection.
     */
    public void disconnect(String connectDeviceAddress) {
        switch (connectType) {
            case SSP:
                mClassicConnector.disconnect(connectDeviceAddress);
                break;
            case BLE:
                mBleConnector.disconnect();
                break;
            default:
                break;
        }
    }

    /**
     * Data is dropped silently until a listener has set connected. The BLE path ignores the
     * address.
     */
    public void write(byte[] data, String connectDeviceAddress) {
        if (!connected) {
            return;
        }
        switch (connectType) {
            case SSP:
                mClassicConnector.write(data, connectDeviceAddress);
                break;
            case BLE:
                mBleConnector.sendData(data);
                break;
            default:
                break;
        }
    }

    /**
     * Affects only later scan and connect calls; connectType stays as it is until the next
     * connect.
     */
    public void setUseBlueToothType(int blueToothType) {
        useBlueToothType = blueToothType;
    }

    public int getConnectType() {
        return connectType;
    }

    /**
     * Cancels scans and releases both connectors, so init is needed again before reuse.
     */
    public void stop() {
        cancelScan();
        mClassicConnector.release();
        mBleConnector.release();
    }

    /**
     * Relays classic-connector events. Scan and signal events always pass through; packet, connect
     * and disconnect events pass only while connectType is SSP.
     */
    private ClassicConnectListener classicListener = new ClassicConnectListener() {

        @Override
        public void onDeviceScanned(List<BluetoothDevice> deviceList,
                      BluetoothDevice device, int rssi, byte[] scanRecord) {
            if (null != callback) {
                callback.onDeviceScanned(deviceList,device,rssi,scanRecord);
            }
        }

        @Override
        public void onScanListUpdated(List<BluetoothDevice> deviceList) {
            if (null != callback) {
                callback.onScanListUpdated(deviceList);
            }
        }

        @Override
        public void onPacketReceived(byte[] data, BluetoothDevice device) {
            if (connectType == SSP) {
                callback.onPacketReceived(data,device);
            }
        }

        @Override
        public void onConnectResult(BluetoothDevice device) {
            if (connectType == SSP) {
                // A null device means the connection failed: connected becomes false and the
                // callback gets error -1.
                connected = null != device;
                if (null != device) {
                    if (null != callback) {
                        callback.onDeviceReady(device);
                    }
                } else {
                    if (null != callback) {
                        callback.onErrorMessage(-1, "socket exception");
                    }
                }
            }
        }

        @Override
        public void onDisconnected(BluetoothDevice device) {
            if (connectType == SSP) {
                connected = false;
                // Takes the loss flag, then clears it so the next disconnect starts from false.
                isLost = ClassicBlueToothConnector.connectionLost;
                ClassicBlueToothConnector.connectionLost = false;
                if (null != callback) {
                    callback.onDeviceLost(device);
                }
            }
        }

        @Override
        public void onStateChanged(int flag, boolean isClassicScanning, boolean isClassicConnecting, List<BluetoothDevice> scannedDevices) {
            if (null != callback) {
                callback.onStateChanged(flag, isClassicScanning, isClassicConnecting, scannedDevices);
            }
        }

        @Override
        public void onSignalStrength(BluetoothDevice currentDevice, short rssi) {
            if (null != callback) {
                callback.onSignalStrength(currentDevice, rssi);
            }
        }

        @Override
        public void onSocketException() {
            if (null != callback) {
                callback.onErrorMessage(-1, "socket exception");
            }
        }

    };
    /**
     * Relays BLE manager events, mapping them onto the same callback methods the classic listener
     * uses. Connect, disconnect and data events pass only while connectType is BLE.
     */
    private BleCallback mCallback = new BleCallback() {
        @Override
        public void onDeviceFound(List<BluetoothDevice> scannedDevices,
                      BluetoothDevice leDevice, int rssi) {
            if (null != callback) {
                callback.onDeviceScanned(scannedDevices,leDevice,rssi,null);
                // Each found device is also reported as a signal reading. The rssi int is cast to
                // short, which keeps its low 16 bits; a typical value such as -60 is unchanged.
                callback.onSignalStrength(leDevice, (short) rssi);
            }
        }

        @Override
        public void onDevicesUpdated(List<BluetoothDevice> scannedDevices) {
            if (null != callback) {
                callback.onScanListUpdated(scannedDevices);
            }
        }

        @Override
        public void onDeviceDisconnected(BluetoothDevice connectedDevice) {
            if (connectType == BLE) {
                connected = false;
                isLost = mBleConnector.connectionLost;
                mBleConnector.connectionLost = false;

                if (null != callback) {
                    callback.onDeviceLost(connectedDevice);
                }
            }
        }

        @Override
        public void onDataReceived(String data, BluetoothDevice connectedDevice) {
            if (connectType == BLE) {
                if (null != callback) {
                    // BLE data arrives as a hex string and is turned into bytes by
                    // HexUtils.fromHex, so the callback gets bytes from either transport.
                    callback.onPacketReceived(HexUtils.fromHex(data),connectedDevice);
                }
            }
        }

        @Override
        public void onDataWritten(String data) {
            LogUtil.debug(tag, "onWriteRespond: " + data);
            // An empty response is reported as a failed write with code -2, whatever the value of
            // connectType.
            if (data.equals("")) {
                if (null != callback) {
                    callback.onErrorMessage(-2, "写入失败");
                }
            }
        }

        @Override
        public void onDeviceConnected(BluetoothDevice connectedDevice) {
            if (connectType == BLE) {

                // Only a non-null device sets connected; a null device clears it and reports error
                // -1.
                if (null != connectedDevice) {
                    connected = true;
                    if (null != callback) {
                        callback.onDeviceReady(connectedDevice);
                    }
                } else {
                    connected = false;
                    if (null != callback) {
                        callback.onErrorMessage(-1, "连接失败");
                    }
                }
            }
        }

        @Override
        public void onRssiRead(BluetoothDevice device, int rssi) {
            if (null != callback) {
                callback.onSignalStrength(device, (short) rssi);
            }
        }

        // The notify-ready result is ignored.
        @Override
        public void onNotifyReady(boolean isOk) {
        }

    };

    /**
     * Posted by scan() in AUTO mode. It re-checks the connector because Bluetooth may have been
     * turned off during the 2000 ms delay.
     */
    private Runnable startClassicScanTask = new Runnable() {
        @Override
        public void run() {
            if (mClassicConnector != null && mClassicConnector.isBluetoothEnabled()) {
                mClassicConnector.startScan();
            }
        }
    };
    /**
     * Posted by scan(long). Since it reads mScanTimeout when it runs, a second scan(long) within
     * 2000 ms changes the timeout this run uses.
     */
    private Runnable startTimedClassicScanTask = new Runnable() {
        @Override
        public void run() {
            if (mClassicConnector != null && mClassicConnector.isBluetoothEnabled()) {
                mClassicConnector.startScan(mScanTimeout);
            }
        }
    };

    /**
     * Read by startTimedClassicScanTask, which scan(long) posts right after setting this.
     */
    private long mScanTimeout = 10000;
    /**
     * Written only by the listeners when connect or disconnect events arrive. It starts false, so
     * write drops data until the first successful connect event.
     */
    private boolean connected = false;

    /**
     * Returns the classic connector's static flag while connectType is SSP, otherwise 0.
     */
    public int getFlag() {
        if (connectType == SSP) {
            return ClassicBlueToothConnector.flag;
        } else {
            return 0;
        }
    }
}
