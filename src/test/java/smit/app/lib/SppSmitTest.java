/*
 * Robolectric tests that drive Smit over the classic serial link (SSP) against a simulated
 * SppTerminal, plus a few BleTerminal cases. Smit reports each callback to a Host.Recorder as a
 * string such as "found:<address>" or "response:<code>:<json>". await returns the entry with a
 * given prefix once it has arrived. find returns it or null at once, so find is the check that
 * something has not happened. setUp turns Bluetooth on and starts Smit in SSP mode before every
 * test, and the AUTO and BLE tests switch the type themselves before connecting.
 */
package smit.app.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Looper;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import core.bluetooth.le.SmitBlueToothManager;
import terminal.BleTerminal;
import terminal.SppTerminal;

@RunWith(RobolectricTestRunner.class)
public class SppSmitTest {

    private static final String ADDRESS = "00:11:22:33:44:66";
    private final Host.Recorder recorder = new Host.Recorder();
    private Smit smit;

    @Before
    public void setUp() {
        Host.bluetoothOn();
        // Smit is started with its config and the recorder first, and only then given a Bluetooth
        // type, so each test begins in SSP mode unless it calls setUseBlueToothType again.
        smit = Host.startedSmit("{\"communication_mode\":0}", recorder);
        smit.setUseBlueToothType(SmitBlueToothManager.SSP);
    }

    /**
     * Every simulated terminal shares the fixed address and an RSSI of -55, so events can be
     * compared as exact strings; the caller picks classic or dual device type.
     */
    private SppTerminal terminal(int type) throws Exception {
        return new SppTerminal(ADDRESS, "MPOS76543210", (short) -55, type);
    }

    /**
     * Some tests expect nothing at all to happen, so no await can end them. This runs the main
     * looper 20 times with 5 ms sleeps in between, about 100 ms in all, so that work posted from
     * other threads can reach the looper before the absence is checked.
     */
    private void idle() {
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    @Test
    public void scanFindsTheTerminalThroughDiscovery() throws Exception {
        SppTerminal terminal = terminal(BluetoothDevice.DEVICE_TYPE_CLASSIC);
        assertTrue(smit.scan());
        // With true the terminal's answer ends discovery as well, so "finished:1" arrives without
        // any timeout; the false case in the next test leaves discovery running.
        terminal.answerDiscovery(Host.app(), true);
        assertEquals("found:" + ADDRESS, recorder.await("found:"));
        assertEquals("rssi:" + ADDRESS + ":-55", recorder.await("rssi:"));
        assertEquals("finished:1", recorder.await("finished:"));
    }

    @Test
    public void scanWithATimeoutEndsDiscovery() throws Exception {
        SppTerminal terminal = terminal(BluetoothDevice.DEVICE_TYPE_CLASSIC);
        // A 5000 ms scan: discovery must stay open after the device is found until the looper
        // clock has moved 5 s on.
        smit.scan(5000);
        terminal.answerDiscovery(Host.app(), false);
        recorder.await("found:");
        assertNull(recorder.find("finished:"));
        // Moving the main looper clock 5 s fires the scan timeout, which reports finished and
        // stops adapter discovery.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals("finished:1", recorder.await("finished:"));
        assertFalse(BluetoothAdapter.getDefaultAdapter().isDiscovering());
    }

    @Test
    public void connectExecAndDisconnect() throws Exception {
        SppTerminal terminal = terminal(BluetoothDevice.DEVICE_TYPE_CLASSIC);
        smit.connect(terminal.device);
        assertEquals("connected:" + ADDRESS, recorder.await("connected:"));
        // Connecting itself sends exactly one request with command 0x0001 to the terminal.
        assertEquals(1, terminal.requests(0x0001).size());

        // The reply is queued before exec so the terminal can answer at once. The response event
        // carries the code in decimal: 0x2253 is 8192 + 512 + 80 + 3 = 8787.
        terminal.reply(0x2253, "{\"status\":\"00\",\"app_version\":\"1.2\",\"hw_version\":\"2\"}");
        smit.exec(0x2253, null);
        assertEquals("response:8787:{\"status\":\"00\",\"app_version\":\"1.2\",\"hw_version\":\"2\"}", recorder.await("response:8787"));

        smit.disconnect();
        assertEquals("disconnect:" + ADDRESS, recorder.await("disconnect:"));
        // A disconnect that the app asked for does not count as lost, unlike the dropped socket in
        // the next test.
        assertFalse(smit.isLost());
    }

    @Test
    public void socketDroppedUnaskedIsLost() throws Exception {
        SppTerminal terminal = terminal(BluetoothDevice.DEVICE_TYPE_CLASSIC);
        smit.connect(terminal.device);
        recorder.await("connected:");
        terminal.dropLink();
        recorder.await("disconnect:");
        assertTrue(smit.isLost());
    }

    @Test
    public void socketThatFailsToConnectIsAnError() throws Exception {
        SppTerminal terminal = terminal(BluetoothDevice.DEVICE_TYPE_CLASSIC);
        terminal.refuseConnection();
        smit.connect(terminal.device);
        // A refused socket is reported as an error with code -1, and no connected event follows.
        assertTrue(recorder.await("error:").startsWith("error:-1:"));
        assertNull(recorder.find("connected:"));
    }

    @Test
    public void autoSendsClassicAndDualDevicesOverSpp() throws Exception {
        smit.setUseBlueToothType(SmitBlueToothManager.AUTO);
        SppTerminal terminal = terminal(BluetoothDevice.DEVICE_TYPE_DUAL);
        smit.connect(terminal.device);
        recorder.await("connected:");
        assertTrue(terminal.isLinked());
        // In AUTO mode a dual-type device goes over SPP, so no GATT client is ever opened on it.
        assertTrue(shadowOf(terminal.device).getBluetoothGatts().isEmpty());
    }

    @Test
    public void autoSendsLeDevicesOverGatt() {
        smit.setUseBlueToothType(SmitBlueToothManager.AUTO);
        BleTerminal terminal = new BleTerminal(ADDRESS, "MPOS76543210", -40);
        smit.connect(terminal.device);
        recorder.await("connected:");
        assertTrue(terminal.isLinked());
    }

    @Test
    public void autoScanStartsNoClassicScanAfterAConnect() {
        smit.setUseBlueToothType(SmitBlueToothManager.AUTO);
        BleTerminal terminal = new BleTerminal(ADDRESS, "MPOS76543210", -40);
        smit.scan();
        recorder.await("found:");
        smit.connect(terminal.device);
        recorder.await("connected:");
        // Three seconds of looper time after the connect give any delayed classic scan the chance
        // to start; adapter discovery must still be off.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertFalse(BluetoothAdapter.getDefaultAdapter().isDiscovering());
    }

    @Test
    public void bleTypeIssuesNoConnectForAClassicDevice() throws Exception {
        smit.setUseBlueToothType(SmitBlueToothManager.BLE);
        SppTerminal terminal = terminal(BluetoothDevice.DEVICE_TYPE_CLASSIC);
        smit.connect(terminal.device);
        // BLE mode with a classic device: nothing should link or open GATT, so the test idles
        // instead of awaiting.
        idle();
        assertFalse(terminal.isLinked());
        assertTrue(shadowOf(terminal.device).getBluetoothGatts().isEmpty());
        assertNull(recorder.find("connected:"));
    }

    @Test
    public void sspTypeIssuesNoConnectForAnLeDevice() {
        // The type is still SSP from setUp, so an LE device gets neither a GATT client nor a
        // serial request.
        BleTerminal terminal = new BleTerminal(ADDRESS, "MPOS76543210", -40);
        smit.connect(terminal.device);
        idle();
        assertTrue(shadowOf(terminal.device).getBluetoothGatts().isEmpty());
        assertTrue(terminal.requests.isEmpty());
        assertNull(recorder.find("connected:"));
    }
}
