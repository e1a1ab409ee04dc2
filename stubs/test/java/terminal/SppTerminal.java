/*
 * Stand-in for the terminal as a classic Bluetooth (SPP) device, through Robolectric's Bluetooth
 * shadows: it answers discovery with ACTION_FOUND (with its RSSI) and ACTION_DISCOVERY_FINISHED as
 * Android sends them, and is the peer of the RFCOMM socket: it reads the SDK's writes from the
 * socket's output and writes its reply frames into the socket's input. Closing the socket ends
 * the link, as a real link ends.
 */
package terminal;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.UUID;

import org.robolectric.shadows.ShadowBluetoothSocket;

public class SppTerminal extends Terminal {

    private static final UUID SPP = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    public final BluetoothDevice device;
    private final short rssi;
    private final BluetoothSocket socket;
    private final OutputStream toSdk;
    private volatile boolean linkEnded = false;

    public SppTerminal(String address, String name, short rssi, int type) throws IOException {
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setType(type);
        this.rssi = rssi;
        socket = device.createRfcommSocketToServiceRecord(SPP);
        final ShadowBluetoothSocket shadow = shadowOf(socket);
        toSdk = shadow.getInputStreamFeeder();
        Thread link = new Thread(new Runnable() {
            @Override
            public void run() {
                serve(shadow.getOutputStreamSink());
            }
        });
        link.setDaemon(true);
        link.start();
        Thread watch = new Thread(new Runnable() {
            @Override
            public void run() {
                watchClose();
            }
        });
        watch.setDaemon(true);
        watch.start();
    }

    private void serve(InputStream fromSdk) {
        byte[] buffer = new byte[1024];
        try {
            int count;
            while ((count = fromSdk.read(buffer)) != -1) {
                for (byte[] reply : receive(Arrays.copyOf(buffer, count))) {
                    toSdk.write(reply);
                    toSdk.flush();
                }
            }
        } catch (IOException e) {
            // the link is gone
        }
    }

    /** Ends the link once the SDK has opened and then closed its socket; gives up after 30 s unopened. */
    private void watchClose() {
        boolean opened = false;
        long end = System.currentTimeMillis() + 30000;
        while (!linkEnded && (opened || System.currentTimeMillis() < end)) {
            if (socket.isConnected()) {
                opened = true;
            } else if (opened) {
                dropLink();
                return;
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /** Answers a running discovery: found with its RSSI, and, if asked, discovery finished. */
    public void answerDiscovery(Context context, boolean finish) {
        if (!BluetoothAdapter.getDefaultAdapter().isDiscovering()) {
            return;
        }
        Intent found = new Intent(BluetoothDevice.ACTION_FOUND);
        found.putExtra(BluetoothDevice.EXTRA_DEVICE, device);
        found.putExtra(BluetoothDevice.EXTRA_RSSI, rssi);
        context.sendBroadcast(found);
        if (finish) {
            context.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        }
    }

    /** The next connect fails. */
    public void refuseConnection() throws IOException {
        shadowOf(socket).setConnectException(new IOException("connection refused"));
        socket.close();
    }

    /** The terminal drops the link unasked. */
    public void dropLink() {
        linkEnded = true;
        try {
            toSdk.close();
        } catch (IOException e) {
            // already closed
        }
    }

    public boolean isLinked() {
        return socket.isConnected();
    }
}
