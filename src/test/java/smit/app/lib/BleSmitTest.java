/*
 * Drives a Smit in BLE mode against a simulated BleTerminal under Robolectric, covering scanning,
 * the start handshake on connect, command exchange, and the different ways a link ends. Each test
 * starts from the reset state that Host.bluetoothOn() sets up and uses a Smit started with
 * communication_mode 0. Every SDK callback lands in one Host.Recorder as a "kind:detail" string.
 * Tests advance the main looper through Recorder.await, Host.waitUntil or idleFor until the event
 * they expect has been recorded.
 */
package smit.app.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.os.Looper;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import terminal.BleTerminal;

@RunWith(RobolectricTestRunner.class)
public class BleSmitTest {

    /**
     * The fake terminal registers under this address, and every found, connected, rssi and
     * disconnect event is expected to carry it.
     */
    private static final String ADDRESS = "00:11:22:33:44:55";
    private BleTerminal terminal;
    private Smit smit;
    /**
     * JUnit builds a new test instance for each test method, so this list never carries events
     * from one test into the next.
     */
    private final Host.Recorder recorder = new Host.Recorder();

    @Before
    public void setUp() {
        // This must run before the terminal and Smit are built, so they are created on an adapter
        // that is already enabled and on freshly reset SDK statics.
        Host.bluetoothOn();
        // The -40 given here is the value the scan's rssi event must report.
        terminal = new BleTerminal(ADDRESS, "MPOS01234567", -40);
        smit = Host.startedSmit("{\"communication_mode\":0}", recorder);
    }

    private void connect() {
        smit.connect(terminal.device);
        recorder.await("connected:");
    }

    @Test
    public void scanFindsTheTerminalWithItsRssiThenFinishes() {
        assertTrue(smit.scan());
        assertEquals("found:" + ADDRESS, recorder.await("found:"));
        assertEquals("rssi:" + ADDRESS + ":-40", recorder.await("rssi:"));
        // The scan is still open at this point, so no finished event exists yet; find checks
        // without advancing the looper.
        assertNull(recorder.find("finished:"));
        // Ten simulated seconds carry the looper past the scan window, which yields one finished
        // event that counts the single device found.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals("finished:1", recorder.await("finished:"));
    }

    @Test
    public void cancelScanStopsTheScan() {
        smit.scan();
        smit.cancelScan();
        recorder.await("finished:");
        // Once cancelled, no scan callback may remain registered with the shadowed LE scanner.
        assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks().isEmpty());
    }

    @Test
    public void connectByDeviceEndsTheStartHandshake() {
        connect();
        assertEquals("connected:" + ADDRESS, recorder.find("connected:"));
        // Connecting sends exactly one 0x0001 request to the terminal before connected is
        // reported.
        assertEquals(1, terminal.requests(0x0001).size());
        assertTrue(smit.isConnected());
    }

    @Test
    public void connectByAddress() {
        smit.connect(ADDRESS);
        assertEquals("connected:" + ADDRESS, recorder.await("connected:"));
    }

    @Test
    public void failedStartReplyIsAnAuthError() {
        // A reply of status 01 to the 0x0001 start request makes the connect end in error -3, with
        // no connected event and no live link.
        terminal.reply(0x0001, "{\"status\":\"01\"}");
        smit.connect(terminal.device);
        recorder.await("error:-3");
        assertNull(recorder.find("connected:"));
        assertFalse(smit.isConnected());
    }

    @Test
    public void secondConnectWhileTheFirstRunsIsRefused() {
        smit.connect(terminal.device);
        smit.connect(terminal.device);
        // The second call is refused at once: find, which does not run the looper, already sees
        // code -1 with {status:02}, and the first connect still completes afterwards.
        assertEquals("response:-1:{status:02}", recorder.find("response:"));
        recorder.await("connected:");
    }

    @Test
    public void execReplyReachesOnResponseUnderItsCode() {
        connect();
        terminal.reply(0x2000, "{\"status\":\"00\",\"random\":\"0102030405060708\"}");
        smit.exec(0x2000, "{\"num\":8}");
        // 0x2000 is 8192, so the reply is reported under the command's own code, and the request
        // body reaches the terminal unchanged.
        assertEquals("response:8192:{\"status\":\"00\",\"random\":\"0102030405060708\"}", recorder.await("response:8192"));
        assertEquals("{\"num\":8}", terminal.requests(0x2000).get(0).json);
    }

    @Test
    public void twoCommandsInOneLooperTurnBothGoOutAndBothRepliesAreReported() {
        connect();
        terminal.reply(0x2000, "{\"status\":\"00\",\"random\":\"01020304\"}");
        terminal.reply(0x2002, "{\"status\":\"00\",\"sn\":\"SN1\"}");
        smit.exec(0x2000, "{\"num\":4}");
        smit.exec(0x2002, null);
        Host.waitUntil(new Host.Condition() {
            @Override
            public boolean holds() {
                // Three events means connected plus one response for each of the two commands.
                return recorder.events.size() >= 3;
            }
        });
        // The extra 500 ms lets any duplicate request or surplus event show up before the exact
        // counts and the full list are compared.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(1, terminal.requests(0x2000).size());
        assertEquals(1, terminal.requests(0x2002).size());
        // Both replies are expected under 8194 (0x2002), which is the code of the command issued
        // last.
        assertEquals("[connected:" + ADDRESS + ", response:8194:{\"status\":\"00\",\"random\":\"01020304\"}, "
                + "response:8194:{\"status\":\"00\",\"sn\":\"SN1\"}]", recorder.events.toString());
    }

    @Test
    public void execWithABadParamNeverReachesTheTerminal() {
        connect();
        // "{}" has no num, so the call is answered with status 07 "param error" and nothing is
        // sent to the terminal.
        smit.exec(0x2000, "{}");
        assertEquals("response:8192:{\"status\":\"07\",\"msg\":\"param error\"}", recorder.await("response:8192"));
        assertTrue(terminal.requests(0x2000).isEmpty());
    }

    @Test
    public void execBeforeConnectingIsNotConnected() {
        smit.exec(0x2000, "{\"num\":8}");
        // With no link, exec is answered with status 08 instead of being sent.
        assertTrue(recorder.await("response:").contains("\"status\":\"08\""));
    }

    @Test
    public void disconnect() {
        connect();
        smit.disconnect();
        assertEquals("disconnect:" + ADDRESS, recorder.await("disconnect:"));
        assertFalse(smit.isConnected());
        // A disconnect requested by the app leaves isLost false, while a link dropped by the
        // terminal sets it to true, as the next test shows.
        assertFalse(smit.isLost());
    }

    @Test
    public void linkDroppedByTheTerminalIsLost() {
        connect();
        terminal.dropLink();
        recorder.await("disconnect:");
        assertTrue(smit.isLost());
        assertFalse(smit.isConnected());
    }

    @Test
    public void linkDroppedWhileAWriteOrTheNotificationSetupIsRetriedCrashesNothing() {
        final List<Throwable> crashes = new CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        // Errors thrown on SDK threads would not fail the test by themselves, so a default handler
        // collects them for the final check.
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable error) {
                crashes.add(error);
            }
        });
        try {
            connect();
            // With writes refused, the exec stays in its retry loop while the link is dropped
            // under it.
            terminal.refuseWrites();
            smit.exec(0x2000, "{\"num\":8}");
            shadowOf(Looper.getMainLooper()).idle();
            terminal.dropLink();
            recorder.await("disconnect:");

            final BleTerminal busy = new BleTerminal("00:11:22:33:44:77", "MPOS01234568", -40);
            // A second terminal refuses the notification setup, and its link is dropped only after
            // it is up, so that setup is still being retried at that moment.
            busy.refuseNotifications();
            smit.connect(busy.device);
            Host.waitUntil(new Host.Condition() {
                @Override
                public boolean holds() {
                    return busy.isLinked();
                }
            });
            busy.dropLink();
            // Here the connect must end in error -1, and no thread may have crashed in either
            // scenario.
            assertTrue(recorder.await("error:").startsWith("error:-1:"));
            assertEquals("[]", crashes.toString());
        } finally {
            // The previous handler is restored even when an assertion fails, so the other tests
            // are unaffected.
            Thread.setDefaultUncaughtExceptionHandler(previous);
        }
    }

    @Test
    public void stopReleasesTheLink() {
        connect();
        smit.stop();
        recorder.await("disconnect:");
        // stop must report a disconnect and also release the terminal's link.
        assertFalse(terminal.isLinked());
    }
}
