/*
 * Drives one classic Bluetooth link at a time. startScan registers discoveryReceiver, starts
 * discovery and arms scanTimeoutTask. Whichever comes first of discovery finishing, the timeout or
 * stopScan runs finishScan, which undoes all three and reports the list. connect opens an RFCOMM
 * socket on a new thread, which then stays in readLoop until the stream ends. Worker-thread
 * results go through post, so listeners hear them on the main looper in the order they happened.
 */
package bluetooth.classic.connector;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/**
 * 经典蓝牙连接：广播发现设备，RFCOMM socket 在子线程打开并读取
 */
public class ClassicBlueToothConnector implements BlueToothConnector {

    public static final int STATE_NONE = 0;
    public static final int STATE_SCANNING = 1;
    public static final int STATE_CONNECTING = 2;
    public static final int STATE_CONNECTED = 3;

    /**
     * True when the link dropped without disconnect being asked for.
     */
    public static boolean connectionLost = false;
    /**
     * The last state reported through onStateChanged.
     */
    public static int flag = STATE_NONE;

    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    private final Context context;
    private final BluetoothAdapter adapter;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Filled by discoveryReceiver and cleared at each startScan. Listeners get this same list
     * object, not a copy, so it changes under any reference they keep.
     */
    private final List<BluetoothDevice> scannedDevices = new ArrayList<>();
    private ClassicConnectListener listener;

    private UUID uuid = SPP_UUID;
    private long scanPeriod = 12000;
    private int bufferSize = 1024;
    private boolean secure = true;

    private boolean scanning = false;
    /**
     * Written by the connect thread and read by disconnect and write on other threads, hence
     * volatile. It stays null until a socket has connected.
     */
    private volatile BluetoothSocket socket;
    private volatile boolean userDisconnect = false;

    public ClassicBlueToothConnector(Context context) {
        this.context = context;
        this.adapter = BluetoothAdapter.getDefaultAdapter();
    }

    @Override
    public void setListener(ClassicConnectListener listener) {
        this.listener = listener;
    }

    @Override
    public void configure(UUID uuid, Long scanPeriod, Integer bufferSize, Boolean secure) {
        // A null argument keeps the current value, which is the default only if nothing set it
        // before. bufferSize takes effect at the next connect.
        if (uuid != null) this.uuid = uuid;
        if (scanPeriod != null) this.scanPeriod = scanPeriod;
        if (bufferSize != null) this.bufferSize = bufferSize;
        if (secure != null) this.secure = secure;
    }

    @Override
    public boolean isBluetoothEnabled() {
        return adapter != null && adapter.isEnabled();
    }

    @Override
    public void startScan() {
        startScan(scanPeriod);
    }

    @Override
    public void startScan(long timeout) {
        // Stopping first means discoveryReceiver is never registered twice and no earlier timeout
        // stays armed.
        stopScan();
        scannedDevices.clear();
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        context.registerReceiver(discoveryReceiver, filter);
        // scanning must be true before setState, so that onStateChanged reports isClassicScanning
        // as true.
        scanning = true;
        adapter.startDiscovery();
        setState(STATE_SCANNING);
        mainHandler.postDelayed(scanTimeoutTask, timeout);
    }

    @Override
    public void stopScan() {
        if (scanning) {
            adapter.cancelDiscovery();
            finishScan();
        }
    }

    /**
     * Ends a scan once, whether discovery finished, timed out or was stopped.
     */
    private void finishScan() {
        // Makes the three ways a scan can end run this only once, since unregistering a receiver
        // that is not registered throws.
        if (!scanning) {
            return;
        }
        scanning = false;
        mainHandler.removeCallbacks(scanTimeoutTask);
        context.unregisterReceiver(discoveryReceiver);
        setState(STATE_NONE);
        if (listener != null) {
            listener.onScanListUpdated(scannedDevices);
        }
    }

    private final Runnable scanTimeoutTask = new Runnable() {
        @Override
        public void run() {
            stopScan();
        }
    };

    private final BroadcastReceiver discoveryReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (BluetoothDevice.ACTION_FOUND.equals(intent.getAction())) {
                BluetoothDevice found = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                short rssi = intent.getShortExtra(BluetoothDevice.EXTRA_RSSI, Short.MIN_VALUE);
                // A device found again is not added twice, but both callbacks still fire for it.
                if (!scannedDevices.contains(found)) {
                    scannedDevices.add(found);
                }
                if (listener != null) {
                    listener.onDeviceScanned(scannedDevices, found, rssi, null);
                    listener.onSignalStrength(found, rssi);
                }
            } else {
                finishScan();
            }
        }
    };

    @Override
    public void connect(final BluetoothDevice device) {
        userDisconnect = false;
        setState(STATE_CONNECTING);
        new Thread(new Runnable() {
            @Override
            public void run() {
                BluetoothSocket opened;
                try {
                    // Any scan in progress then ends through the ACTION_DISCOVERY_FINISHED
                    // broadcast reaching discoveryReceiver.
                    adapter.cancelDiscovery();
                    opened = secure ? device.createRfcommSocketToServiceRecord(uuid)
                            : device.createInsecureRfcommSocketToServiceRecord(uuid);
                    opened.connect();
                } catch (IOException e) {
                    e.printStackTrace();
                    post(STATE_NONE, new Runnable() {
                        @Override
                        public void run() {
                            listener.onSocketException();
                        }
                    });
                    return;
                }
                // socket is set only after connect succeeds, so disconnect and write never see a
                // socket that is still connecting.
                socket = opened;
                post(STATE_CONNECTED, new Runnable() {
                    @Override
                    public void run() {
                        listener.onConnectResult(device);
                    }
                });
                readLoop(opened, device);
            }
        }).start();
    }

    private void readLoop(BluetoothSocket opened, final BluetoothDevice device) {
        // One read returns at most bufferSize bytes, so a longer message can arrive split over
        // several onPacketReceived calls.
        byte[] buffer = new byte[bufferSize];
        try {
            InputStream in = opened.getInputStream();
            int count;
            while ((count = in.read(buffer)) != -1) {
                // Copied because the next read overwrites buffer before the main looper runs the
                // event; a 5-byte read gives a 5-byte array.
                final byte[] data = Arrays.copyOf(buffer, count);
                post(STATE_CONNECTED, new Runnable() {
                    @Override
                    public void run() {
                        listener.onPacketReceived(data, device);
                    }
                });
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        closeSocket(opened);
        // A loop whose socket a later connect has replaced ends quietly, so only the current link
        // clears socket and reports onDisconnected.
        if (socket != opened) {
            return;
        }
        socket = null;
        // disconnect sets userDisconnect before closing the socket, so a user close gives false
        // and a remote drop gives true.
        connectionLost = !userDisconnect;
        post(STATE_NONE, new Runnable() {
            @Override
            public void run() {
                listener.onDisconnected(device);
            }
        });
    }

    @Override
    public void disconnect(String address) {
        userDisconnect = true;
        if (socket != null) {
            closeSocket(socket);
        }
    }

    @Override
    public void write(byte[] data, String address) {
        try {
            socket.getOutputStream().write(data);
            socket.getOutputStream().flush();
        } catch (IOException e) {
            e.printStackTrace();
            post(flag, new Runnable() {
                @Override
                public void run() {
                    listener.onSocketException();
                }
            });
        }
    }

    @Override
    public void release() {
        stopScan();
        disconnect(null);
    }

    private void closeSocket(BluetoothSocket s) {
        try {
            s.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * isClassicConnecting is true only for STATE_CONNECTING; callers must set scanning before
     * calling.
     */
    private void setState(int state) {
        flag = state;
        if (listener != null) {
            listener.onStateChanged(state, scanning, state == STATE_CONNECTING, scannedDevices);
        }
    }

    /**
     * Runs an event on the main looper, after reporting the state it leaves the connector in.
     */
    private void post(final int state, final Runnable event) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // A state already reported is not repeated, for example STATE_CONNECTED on every
                // packet received.
                if (flag != state) {
                    setState(state);
                }
                if (listener != null) {
                    event.run();
                }
            }
        });
    }
}
