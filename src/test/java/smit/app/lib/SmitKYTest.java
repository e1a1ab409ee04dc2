/*
 * Tests SmitKY, which wraps a Smit reached through getSmit and reports through OnSmitKYListener.
 * The tests run over BLE against a terminal named AB08CDEFGHIJ. They cover which scanned names are
 * reported, the device-info request on connect, the mapping of exec codes to commands, working-key
 * updates, and errors passed on from the Smit. Setup mirrors the BLE tests: reset Host state, then
 * start, then choose BLE.
 */
package smit.app.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import core.bluetooth.le.SmitBlueToothManager;
import terminal.BleTerminal;

@RunWith(RobolectricTestRunner.class)
public class SmitKYTest {

    /**
     * Adds no methods, because Recorder's methods already satisfy OnSmitKYListener; one object
     * collects both kinds of event.
     */
    private static class KYRecorder extends Host.Recorder implements SmitKY.OnSmitKYListener {
    }

    private final KYRecorder recorder = new KYRecorder();
    private BleTerminal terminal;
    private SmitKY smitKY;

    @Before
    public void setUp() {
        Host.bluetoothOn();
        terminal = new BleTerminal("00:11:22:33:44:55", "AB08CDEFGHIJ", -40);
        smitKY = new SmitKY(Host.app());
        smitKY.setOnSmitKYListener(recorder);
        smitKY.start();
        // BLE mode is chosen on the wrapped Smit after start.
        smitKY.getSmit().setUseBlueToothType(SmitBlueToothManager.BLE);
    }

    private void connect() {
        smitKY.connect(terminal.device);
        recorder.await("connected:");
    }

    @Test
    public void scanReportsOnlyTerminalsWithTheirNameRule() {
        // Two more terminals with other names are advertised, but only the first terminal may be
        // reported.
        new BleTerminal("00:11:22:33:44:66", "AB09CDEFGHIJ", -50);
        new BleTerminal("00:11:22:33:44:77", "AB01CDEF", -60);
        assertTrue(smitKY.scan());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals("finished:1", recorder.await("finished:"));
        assertEquals("[found:00:11:22:33:44:55, finished:1]", recorder.events.toString());
    }

    @Test
    public void connectAsksForTheDeviceInfoAtOnce() {
        // The 8747 reply is queued before connecting because SmitKY sends that request as soon as
        // the link is up.
        terminal.reply(8747, "{\"status\":\"00\",\"sn\":\"SN1\"}");
        connect();
        assertEquals("response:8747:{\"status\":\"00\",\"sn\":\"SN1\"}", recorder.await("response:8747"));
        assertTrue(smitKY.isConnected());
    }

    @Test
    public void execMapsAppVersionToItsCommand() {
        connect();
        // exec with 16399 goes to the terminal as command 8787, and the reply comes back under
        // 8787.
        smitKY.exec(16399, null);
        recorder.await("response:8787");
        assertEquals(1, terminal.requests(8787).size());
    }

    @Test
    public void updateWKeySendsTheWorkingKey() throws Exception {
        connect();
        // Arguments map to JSON fields: 18 becomes key_type, 1 becomes tmk_index, then wkey and
        // wkey_checksum, all sent in one 8760 request.
        smitKY.updateWKey(18, 1, "00112233445566778899AABBCCDDEEFF", "01020304");
        recorder.await("response:8760");
        JSONObject sent = new JSONObject(terminal.requests(8760).get(0).json);
        assertEquals("00112233445566778899AABBCCDDEEFF", sent.getString("wkey"));
        assertEquals("01020304", sent.getString("wkey_checksum"));
        assertEquals(1, sent.getInt("tmk_index"));
        assertEquals(18, sent.getInt("key_type"));
    }

    @Test
    public void errorsArePassedOn() {
        terminal.reply(0x0001, "{\"status\":\"01\"}");
        smitKY.connect(terminal.device);
        // The Smit's -3 error from a failed start reply reaches the SmitKY listener unchanged.
        assertTrue(recorder.await("error:").startsWith("error:-3:"));
        assertNull(recorder.find("connected:"));
    }

    @Test
    public void getVersion() throws Exception {
        assertEquals("2.1.2", new JSONObject(smitKY.getVersion()).getJSONObject("app_lib").getString("version"));
    }
}
