/*
 * Checks Smit calls that need no terminal link: the permission requests it makes on an Activity,
 * turning the SDK log on, and the no-argument constructor. Each test gets a fresh Activity and a
 * Smit in communication_mode 0.
 */
package smit.app.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import core.bluetooth.le.BleLog;
import core.bluetooth.le.SmitBlueToothManager;
import terminal.BleTerminal;

@RunWith(RobolectricTestRunner.class)
public class SmitCallsTest {

    private static final String LOCATION = "android.permission.ACCESS_COARSE_LOCATION";
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final Smit smit = new Smit(Host.app(), "{\"communication_mode\":0}");

    @Test
    public void requestBtPermissionAsksForLocationOnlyWhenNotGranted() {
        smit.requestBtPermission(activity, 7, "hint");
        // While location is not granted, the request carries the caller's code 7 and asks only for
        // coarse location.
        assertEquals(7, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertEquals("[" + LOCATION + "]", Arrays.toString(shadowOf(activity).getLastRequestedPermission().requestedPermissions));

        Activity granted = Robolectric.buildActivity(Activity.class).setup().get();
        // Permission is granted on the application, and with it granted no request is made at all.
        shadowOf(Host.app()).grantPermissions(LOCATION);
        smit.requestBtPermission(granted, 7, "hint");
        assertNull(shadowOf(granted).getLastRequestedPermission());
    }

    @Test
    public void verifyStoragePermissionsAsksForStorage() {
        smit.verifyStoragePermissions(activity);
        assertEquals("[android.permission.READ_EXTERNAL_STORAGE, android.permission.WRITE_EXTERNAL_STORAGE]",
                Arrays.toString(shadowOf(activity).getLastRequestedPermission().requestedPermissions));
    }

    @Test
    public void openLogTurnsOnTheSdkLog() {
        // BleLog.debug is static, so it is forced off first and again at the end; the final reset
        // is skipped if an assertion fails.
        BleLog.debug = false;
        smit.isConnected();
        assertTrue(ShadowLog.getLogsForTag("DefaultPos").isEmpty());
        smit.openLog();
        smit.isConnected();
        // After openLog, isConnected writes this exact message under the DefaultPos tag.
        assertEquals("getConnect = false", ShadowLog.getLogsForTag("DefaultPos").get(0).msg);
        BleLog.debug = false;
    }

    @Test
    public void smitWithoutArgumentsStartsInBluetoothMode() {
        // The no-argument Smit still needs Bluetooth enabled and the SDK statics reset, and it
        // still connects once BLE is chosen.
        Host.bluetoothOn();
        BleTerminal terminal = new BleTerminal("00:11:22:33:44:55", "MPOS01234567", -40);
        Host.Recorder recorder = new Host.Recorder();
        Smit plain = new Smit();
        plain.setOnSmitListener(recorder);
        plain.start();
        plain.setUseBlueToothType(SmitBlueToothManager.BLE);
        plain.connect(terminal.device);
        recorder.await("connected:");
    }
}
