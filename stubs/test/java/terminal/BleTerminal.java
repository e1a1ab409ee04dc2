/*
 * Stand-in for the terminal as a BLE peripheral, through Robolectric's Bluetooth shadows: it shows
 * up in an LE scan with its RSSI, takes the GATT connection, offers the write (0000ff01-...) and
 * notify (0000ff02-..., with its descriptor) characteristics, puts the written chunks back
 * together and notifies each reply frame in 20-byte chunks.
 */
package terminal;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothStatusCodes;
import android.bluetooth.le.ScanResult;
import android.os.Handler;
import android.os.Looper;

import java.util.Arrays;
import java.util.UUID;

import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.util.ReflectionHelpers;

public class BleTerminal extends Terminal {

    private static final UUID SERVICE = UUID.fromString("0000ff00-0000-1000-8000-00805f9b34fb");
    private static final UUID WRITE = UUID.fromString("0000ff01-0000-1000-8000-00805f9b34fb");
    private static final UUID NOTIFY = UUID.fromString("0000ff02-0000-1000-8000-00805f9b34fb");
    private static final UUID CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    public final BluetoothDevice device;
    private final Handler main = new Handler(Looper.getMainLooper());
    private BluetoothGatt gatt;
    private BluetoothGattCallback app;
    private BluetoothGattCharacteristic notify;
    private boolean descriptorBusy;

    /** Advertises; the adapter must be on. */
    public BleTerminal(String address, String name, int rssi, int type) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        device = adapter.getRemoteDevice(address);
        ShadowBluetoothDevice shadow = shadowOf(device);
        shadow.setName(name);
        shadow.setType(type);
        shadow.setGattConnectionInterceptor(new ShadowBluetoothDevice.BluetoothGattConnectionInterceptor() {
            @Override
            public void onNewGattConnection(BluetoothGatt newGatt) {
                accept(newGatt);
            }
        });
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(device, null, rssi, 0));
    }

    public BleTerminal(String address, String name, int rssi) {
        this(address, name, rssi, BluetoothDevice.DEVICE_TYPE_LE);
    }

    private void accept(BluetoothGatt newGatt) {
        gatt = newGatt;
        final ShadowBluetoothGatt shadow = shadowOf(gatt);
        app = shadow.getGattCallback();
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic write = new BluetoothGattCharacteristic(WRITE,
                BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, BluetoothGattCharacteristic.PERMISSION_WRITE);
        notify = new BluetoothGattCharacteristic(NOTIFY,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        BluetoothGattDescriptor config = new BluetoothGattDescriptor(CONFIG, BluetoothGattDescriptor.PERMISSION_WRITE);
        notify.addDescriptor(config);
        if (descriptorBusy) {
            // A descriptor of no characteristic is one that the shadow never accepts a write for.
            ReflectionHelpers.setField(config, "mCharacteristic", null);
        }
        service.addCharacteristic(write);
        service.addCharacteristic(notify);
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(notify);
        shadow.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                app.onConnectionStateChange(g, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                app.onServicesDiscovered(g, status);
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
                app.onDescriptorWrite(g, descriptor, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
                for (byte[] reply : receive(characteristic.getValue())) {
                    notifyReply(reply);
                }
                app.onCharacteristicWrite(g, characteristic, status);
            }
        });
        main.post(new Runnable() {
            @Override
            public void run() {
                shadow.notifyConnection(device.getAddress());
            }
        });
    }

    private void notifyReply(byte[] frame) {
        for (int i = 0; i < frame.length; i += 20) {
            final byte[] chunk = Arrays.copyOfRange(frame, i, Math.min(frame.length, i + 20));
            main.post(new Runnable() {
                @Override
                public void run() {
                    notify.setValue(chunk);
                    app.onCharacteristicChanged(gatt, notify);
                }
            });
        }
    }

    /** Before connecting: the terminal never accepts the write that turns notifications on. */
    public void refuseNotifications() {
        descriptorBusy = true;
    }

    /** The terminal's link stays busy: no write is accepted. */
    public void refuseWrites() {
        shadowOf(gatt).setWriteCharacteristicResult(BluetoothStatusCodes.ERROR_UNKNOWN);
    }

    /** The terminal drops the link unasked. */
    public void dropLink() {
        shadowOf(gatt).notifyDisconnection(device.getAddress());
    }

    public boolean isLinked() {
        return gatt != null && shadowOf(gatt).isConnected();
    }
}
