package smit.app.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import terminal.BleTerminal;
import terminal.Terminal;

@RunWith(RobolectricTestRunner.class)
public class BleCommandRulesTest {

    private static final String TRADE = "{\"trade_id\":\"1\",\"trade_time\":\"20261216120000\",\"amount\":12.34,\"timeout\":30,\"trade_type\":1}";
    private final Host.Recorder recorder = new Host.Recorder();
    private BleTerminal terminal;

    private Smit connected(int customerId) {
        Host.bluetoothOn();
        terminal = new BleTerminal("00:11:22:33:44:55", "MPOS01234567", -40);
        Smit smit = Host.startedSmit("{\"communication_mode\":0,\"customer_id\":" + customerId + "}", recorder);
        smit.connect(terminal.device);
        recorder.await("connected:");
        return smit;
    }

    private List<String> responses(int code) {
        List<String> found = new ArrayList<>();
        for (String event : recorder.events) {
            if (event.startsWith("response:" + code + ":")) {
                found.add(event.substring(("response:" + code + ":").length()));
            }
        }
        return found;
    }

    private List<Integer> requestCodes() {
        List<Integer> codes = new ArrayList<>();
        for (Terminal.Request request : terminal.requests) {
            codes.add(request.code);
        }
        return codes;
    }

    private String execSync(final Smit smit, final int code, final String param) throws Exception {
        final String[] result = new String[1];
        Thread worker = new Thread(new Runnable() {
            @Override
            public void run() {
                result[0] = smit.execSync(code, param);
            }
        });
        worker.start();
        final Thread running = worker;
        Host.waitUntil(new Host.Condition() {
            @Override
            public boolean holds() {
                return !running.isAlive();
            }
        });
        return result[0];
    }

    @Test
    public void execSyncReturnsTheReply() throws Exception {
        Smit smit = connected(3);
        terminal.reply(0x2000, "{\"status\":\"00\",\"random\":\"01020304\"}");
        assertEquals("{\"status\":\"00\",\"random\":\"01020304\"}", execSync(smit, 0x2000, "{\"num\":4}"));
    }

    @Test
    public void execSyncTimesOutAfterTheParamTimeoutPlusFiveSeconds() throws Exception {
        Smit smit = connected(3);
        terminal.reply(0xD10E, Terminal.NO_REPLY);
        long start = System.currentTimeMillis();
        String result = execSync(smit, 0x2234, "{\"pan\":\"6222000011112222\",\"timeout\":1}");
        long waited = System.currentTimeMillis() - start;
        assertEquals("{\"status\":\"03\",\"msg\":\"time out\"}", result);
        assertTrue(waited >= 6000 && waited < 10000);
    }

    @Test
    public void unansweredCommandsAreResentUnlessTheyWaitOnTheCustomer() {
        Smit smit = connected(3);
        terminal.reply(0x2000, Terminal.NO_REPLY, "{\"status\":\"00\"}");
        smit.exec(0x2000, "{\"num\":4}");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        recorder.await("response:8192");
        assertEquals(2, terminal.requests(0x2000).size());

        terminal.reply(0xD101, Terminal.NO_REPLY);
        smit.exec(0x2263, TRADE);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9));
        assertEquals(1, terminal.requests(0xD101).size());
        assertNull(recorder.find("error:"));
        assertTrue(smit.isConnected());
    }

    /** A file whose record holds the versions at the places RecordVerifier reads. */
    private static String firmware(String appVersion, String hwVersion) {
        StringBuilder info = new StringBuilder("1d0086");
        while (info.length() < 268) {
            info.append("00");
        }
        info.replace(26, 34, hwVersion).replace(148, 156, appVersion);
        StringBuilder file = new StringBuilder();
        while (file.length() < 512) {
            file.append("00");
        }
        return file.append(info).toString();
    }

    private static String update(String file) throws Exception {
        return new JSONObject().put("file_name", "APP").put("file", file).put("fw_devicename", "MPOS")
                .put("fw_swversion", "0a0b0c0d").put("fw_hwversion", "01020304").put("update_type", 1).toString();
    }

    @Test
    public void firmwareUpdateResendsUntilScheduleHundredAndParksOtherCommands() throws Exception {
        Smit smit = connected(3);
        terminal.reply(0x4010, "{\"status\":\"00\",\"schedule\":\"50\"}", "{\"status\":\"00\",\"schedule\":\"100\"}");
        smit.exec(0x4010, update(firmware("0a0b0c0d", "01020304")));
        smit.exec(0x2253, null);
        Host.waitUntil(new Host.Condition() {
            @Override
            public boolean holds() {
                return terminal.requests(0x4010).size() == 3 && responses(0x4011).size() == 3;
            }
        });
        assertEquals("[1, 16400, 8787, 16400, 16400]", requestCodes().toString());
        assertEquals("{\"status\":\"00\",\"schedule\":\"50\"}", responses(0x4011).get(0));
        assertEquals("{\"status\":\"00\",\"schedule\":\"100\"}", responses(0x4011).get(1));
        assertEquals(1, responses(0x2253).size());
    }

    @Test
    public void firmwareWithoutTheVersionsInItsRecordIsRefused() throws Exception {
        Smit smit = connected(3);
        smit.exec(0x4010, update(firmware("0a0b0c0e", "01020304")));
        assertEquals("{\"status\":\"07\",\"msg\":\"appversion or hwversion no exist in the list\"}", responses(0x4010).get(0));
        assertTrue(terminal.requests(0x4010).isEmpty());
    }

    private static String fileUpdate(byte[] contents) throws Exception {
        File file = File.createTempFile("firmware", ".bin");
        file.deleteOnExit();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(contents);
        }
        return new JSONObject().put("filename", file.getPath()).put("fw_devicename", "MPOS")
                .put("fw_swversion", "1.0").put("fw_hwversion", "2.0").toString();
    }

    @Test
    public void customerSixSendsTheFileContentsOnlyForASmitFile() throws Exception {
        Smit smit = connected(6);
        smit.exec(0x4010, fileUpdate("NOTSMIT!".getBytes("UTF-8")));
        assertEquals("{\"status\":\"07\",\"msg\":\"file data error\"}", responses(0x4010).get(0));

        smit.exec(0x4010, fileUpdate("SMITMPOS\u0001".getBytes("UTF-8")));
        Host.waitUntil(new Host.Condition() {
            @Override
            public boolean holds() {
                return terminal.requests(0x4010).size() == 1;
            }
        });
        JSONObject sent = new JSONObject(terminal.requests(0x4010).get(0).json);
        assertEquals("APP", sent.getString("file_name"));
        assertEquals("534d49544d504f5301", sent.getString("file"));
    }

    @Test
    public void customerNineUpdatesTheThreeWorkingKeysInTurn() throws Exception {
        Smit smit = connected(9);
        terminal.reply(0x2238, "{\"status\":\"00\",\"key_type\":17}", "{\"status\":\"00\",\"key_type\":18}", "{\"status\":\"00\",\"key_type\":19}");
        String key = "00112233445566778899AABBCCDDEEFF12345678";
        smit.updateWorkingKey(key.replace('0', '1'), key, key.replace('0', '3'));
        Host.waitUntil(new Host.Condition() {
            @Override
            public boolean holds() {
                return !responses(0x2238).isEmpty();
            }
        });
        List<Terminal.Request> sent = terminal.requests(0x2238);
        assertEquals(3, sent.size());
        assertEquals(0x11, new JSONObject(sent.get(0).json).getInt("key_type"));
        assertEquals(key.substring(0, 32), new JSONObject(sent.get(0).json).getString("wkey"));
        assertEquals(0x12, new JSONObject(sent.get(1).json).getInt("key_type"));
        assertEquals(key.replace('0', '3').substring(32), new JSONObject(sent.get(1).json).getString("wkey_checksum"));
        assertEquals(0x13, new JSONObject(sent.get(2).json).getInt("key_type"));
        assertEquals("[{\"status\":\"00\",\"key_type\":19}]", responses(0x2238).toString());

        smit.updateWorkingKey(key, key, "00");
        assertTrue(recorder.events.get(recorder.events.size() - 1).contains("\"status\":\"07\""));
    }

    @Test
    public void sendMsgTestGetsTheRawReplyThenExecUsesTheBridgeAgain() {
        Smit smit = connected(3);
        terminal.reply(0x2253, "{\"status\":\"00\"}");
        smit.sendMsgTest(0x2253, "020000012253");
        assertEquals("response:8787:02000F022253" + "7B22737461747573223A223030227D", recorder.await("response:8787"));
        assertEquals(1, terminal.requests(0x2253).size());

        smit.exec(0x2000, "{\"num\":4}");
        assertEquals("response:8192:{\"status\":\"00\"}", recorder.await("response:8192"));
        assertEquals("{\"num\":4}", terminal.requests(0x2000).get(0).json);
    }

    @Test
    public void m1BlockCommandsGoOutAsNfcCommandsForTheAuthenticatedBlock() throws Exception {
        Smit smit = connected(3);
        terminal.reply(0x222A, "{\"status\":\"05\"}", "{\"status\":\"00\",\"data\":\"AB\"}");
        smit.exec(0x6101, "{\"block\":4,\"key\":\"FFFFFFFFFFFF\"}");
        assertEquals("response:24833:{\"status\":\"01\"}", recorder.await("response:24833"));
        assertEquals("0004FFFFFFFFFFFF00000000", new JSONObject(terminal.requests(0x222A).get(0).json).getString("data"));

        smit.exec(0x6103, "{\"block\":4,\"data\":\"0102\"}");
        recorder.await("response:24835");
        assertEquals("0104FFFFFFFFFFFF000000000102", new JSONObject(terminal.requests(0x222A).get(1).json).getString("data"));

        smit.exec(0x6102, "{\"block\":5}");
        assertEquals("response:24834:{\"status\":\"01\"}", recorder.await("response:24834"));
        assertEquals(2, terminal.requests(0x222A).size());
    }

    @Test
    public void aSecondTradeBeforeTheFirstReplyIsNotSent() {
        Smit smit = connected(3);
        smit.exec(0x2263, TRADE);
        smit.exec(0x2263, TRADE);
        recorder.await("response:8803");
        assertEquals(1, terminal.requests(0xD101).size());
    }
}
