/*
 * Shared Robolectric fixture for the SDK tests. bluetoothOn enables the shadowed adapter and LE
 * feature and resets the SDK's static instances and flags, so each test starts from the same
 * state. startedSmit builds a BLE-mode Smit that reports to a Recorder. waitUntil and
 * Recorder.await repeatedly idle the main looper until an observed condition holds, and fail after
 * ten seconds of wall-clock time.
 */
package smit.app.lib;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.pm.PackageManager;
import android.os.Looper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import bluetooth.classic.connector.ClassicBlueToothConnector;
import core.bluetooth.le.BleGattManager;
import core.bluetooth.le.SmitBlueToothManager;
import smit.sdk.transport.frame.FrameDispatcher;

/**
 * The phone's side under Robolectric: a Bluetooth host with the SDK's singletons reset, and a
 * listener that records what the SDK reports.
 */
public final class Host {

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Bluetooth on, LE supported, and the SDK's singletons as after a fresh start. */
    public static void bluetoothOn() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        // Static fields outlive a single test in the same JVM, so the cached instances are cleared
        // here together with the connector flags below.
        ReflectionHelpers.setStaticField(SmitBlueToothManager.class, "instance", null);
        ReflectionHelpers.setStaticField(BleGattManager.class, "instance", null);
        ReflectionHelpers.setStaticField(FrameDispatcher.class, "instance", null);
        ClassicBlueToothConnector.connectionLost = false;
        ClassicBlueToothConnector.flag = ClassicBlueToothConnector.STATE_NONE;
        // currentCommand is static, so a value left by an earlier test is cleared here.
        SmitPosController.currentCommand = 0;
    }

    /** A started Smit in BLE mode that reports to the recorder. */
    public static Smit startedSmit(String initParam, Recorder recorder) {
        Smit smit = new Smit(app(), initParam);
        smit.start();
        smit.setUseBlueToothType(SmitBlueToothManager.BLE);
        // Both listener slots get the same recorder, so plain and extended callbacks end up in one
        // ordered event list.
        smit.setOnSmitListener(recorder);
        smit.setOnSmitExListener(recorder);
        return smit;
    }

    /** Runs the main looper until the condition holds, for at most 10 s. */
    public static void waitUntil(Condition condition) {
        // The deadline is measured in real time, not looper time, because the work being waited on
        // can also run on other threads.
        long end = System.currentTimeMillis() + 10000;
        // The condition is checked before idling, so a condition that already holds returns
        // without running the looper at all.
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                // fail throws an AssertionError, which ends the loop.
                fail("timed out");
            }
            // idle runs only the main-looper tasks due now; the short sleep then gives other
            // threads time to post their results.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                // An interrupt is rethrown unchecked so that Condition and callers need no throws
                // clause.
                throw new RuntimeException(e);
            }
        }
    }

    public interface Condition {
        boolean holds();
    }

    /** Records each event as "kind:detail". */
    public static class Recorder implements Smit.OnSmitListener, Smit.OnSmitExListener {
        /**
         * A copy-on-write list lets callbacks add events from other threads while find iterates,
         * without a ConcurrentModificationException.
         */
        public final List<String> events = new CopyOnWriteArrayList<>();

        @Override
        public void onResponse(int code, Object data) {
            events.add("response:" + code + ":" + data);
        }

        @Override
        public void onFoundDevice(List<BluetoothDevice> devices, BluetoothDevice device) {
            events.add("found:" + device.getAddress());
        }

        @Override
        public void onScanFinished(List<BluetoothDevice> devices) {
            events.add("finished:" + devices.size());
        }

        @Override
        public void onDeviceConnected(BluetoothDevice device) {
            // A null device is recorded as "connected:null" instead of throwing.
            events.add("connected:" + (device == null ? null : device.getAddress()));
        }

        @Override
        public void onDeviceDisconnect(BluetoothDevice device) {
            events.add("disconnect:" + (device == null ? null : device.getAddress()));
        }

        @Override
        public void onError(int code, String msg) {
            events.add("error:" + code + ":" + msg);
        }

        @Override
        public void onUpdateDeviceRssi(BluetoothDevice device, short rssi) {
            events.add("rssi:" + device.getAddress() + ":" + rssi);
        }

        /** Waits for the first event that starts with the prefix and returns it. */
        public String await(final String prefix) {
            waitUntil(new Condition() {
                @Override
                public boolean holds() {
                    return find(prefix) != null;
                }
            });
            // The result is the first matching event in the list, which can be one recorded before
            // this call, because events are never cleared here.
            return find(prefix);
        }

        /**
         * This scans the recorded events without running the looper and returns the earliest one
         * with the prefix, or null if none matches.
         */
        public String find(String prefix) {
            for (String event : events) {
                if (event.startsWith(prefix)) {
                    return event;
                }
            }
            return null;
        }
    }
}
