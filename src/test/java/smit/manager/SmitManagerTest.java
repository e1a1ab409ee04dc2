/*
 * Robolectric tests for SmitManager against a simulated BleTerminal. Each test builds a fresh
 * singleton, opens the device through opened() and then queues canned replies on the terminal per
 * command code before calling a manager method. The terminal records every request it gets. sent()
 * reads one back as JSON so the fields the manager built can be checked. Each call gets its own
 * Events listener. advance() moves the main looper clock so that timed work such as search ends,
 * connect retries and resent cancels can run. The shared `open` listener also collects lose and
 * error events for the whole link.
 */
package smit.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Looper;

import java.time.Duration;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import smit.app.lib.Host;
import smit.app.lib.TypeConvert;
import smit.manager.common.InputPinParameter;
import smit.manager.common.PBOCOnlineData;
import smit.manager.common.StartPBOCParam;
import terminal.BleTerminal;
import terminal.Terminal;

@RunWith(RobolectricTestRunner.class)
public class SmitManagerTest {

    private static final String ADDRESS = "00:11:22:33:44:77";
    /**
     * Card reply template: waitForCard fills card_tag with %d. Its PAN, tracks, card_seq_No and
     * field_data come back later in the pan, tracks, emv and pboc events and in the cipher
     * requests.
     */
    private static final String CARD = "{\"status\":\"00\",\"card_tag\":%d,\"PAN\":\"6222000011112222\","
            + "\"track2\":\"6222000011112222D2512201\",\"track3\":\"996222000011112222\",\"card_seq_No\":\"001\","
            + "\"field_data\":\"9F2608AABBCCDDEEFF0011\"}";
    private SmitManager manager;
    private BleTerminal terminal;
    /**
     * Given to openDevice, so it also receives the "lose:" and link "error:" events for the whole
     * test.
     */
    private final Events open = new Events();

    @Before
    public void setUp() {
        Host.bluetoothOn();
        // getInstance hands back the static singleton, so clearing it keeps one test's connection
        // and trade state from leaking into the next.
        ReflectionHelpers.setStaticField(SmitManager.class, "smitManager", null);
        manager = SmitManager.getInstance();
        manager.init(Host.app());
    }

    /**
     * Opens with conn type 2, the only type that connects (see
     * openDeviceConnectsOnlyForConnTypeTwo), and waits for "open".
     */
    private void opened() {
        terminal = new BleTerminal(ADDRESS, "MPOS01234567", -40);
        manager.openDevice(2, ADDRESS, open);
        open.await("open");
    }

    /**
     * The index-th request the terminal got with this command code, counting from 0, parsed as
     * JSON.
     */
    private JSONObject sent(int code, int index) throws Exception {
        return new JSONObject(terminal.requests(code).get(index).json);
    }

    private static void advance(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /**
     * The card reply is queued before waitingCard so the terminal answers at once. Amount "1234"
     * and 30000 ms go out as 12.34 and 30, and card_tag 1, 2 and 4 report as card 1, 0 and -2.
     */
    private Events waitForCard(int cardTag) {
        terminal.reply(0xD101, String.format(CARD, cardTag));
        Events card = new Events();
        manager.waitingCard("1234", 30000, card);
        card.await("card:");
        return card;
    }

    /** A PIN entry that the terminal answers with a PIN block. */
    private Events enterPin() {
        // The caller awaits "pin:" itself, so it can also check state before the PIN arrives.
        terminal.reply(0xD10E, "{\"status\":\"00\",\"psw_len\":6,\"pin_block\":\"1122334455667788\"}");
        InputPinParameter parameter = new InputPinParameter();
        parameter.setCardNO("6222000011112222");
        parameter.setTimeout(30000);
        Events pin = new Events();
        manager.inputPin(parameter, pin);
        return pin;
    }

    @Test
    public void searchFindsTheTerminalThenCompletes() {
        terminal = new BleTerminal(ADDRESS, "MPOS01234567", -40);
        Events search = new Events();
        manager.startSearchDev(search, 0, 3000);
        assertEquals("device:" + ADDRESS, search.await("device:"));
        // Three seconds of looper time use up the 3000 ms search, after which "complete" is
        // reported.
        advance(3);
        search.await("complete");

        // A second search stopped at once must leave the LE scanner with no callbacks registered.
        manager.startSearchDev(search, 0, 3000);
        manager.stopSearchDev();
        Host.waitUntil(() -> shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks().isEmpty());
    }

    @Test
    public void checkPermissionRequestsStorageAndLocation() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        manager.checkPermission(activity);
        Host.waitUntil(() -> shadowOf(activity).getLastRequestedPermission() != null);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // The first call asks for at least storage write permission; once that is granted, the
        // second asks only for coarse location.
        assertTrue(Arrays.asList(request.requestedPermissions).contains("android.permission.WRITE_EXTERNAL_STORAGE"));

        shadowOf(Host.app()).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
        manager.checkPermission(activity);
        Host.waitUntil(() -> shadowOf(activity).getLastRequestedPermission() != request);
        assertEquals("[android.permission.ACCESS_COARSE_LOCATION]", Arrays.toString(shadowOf(activity).getLastRequestedPermission().requestedPermissions));
    }

    @Test
    public void openDeviceConnectsOnlyForConnTypeTwo() {
        terminal = new BleTerminal(ADDRESS, "MPOS01234567", -40);
        // Conn type 1 does not connect: ten idle passes leave the terminal unlinked.
        manager.openDevice(1, ADDRESS, open);
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertFalse(terminal.isLinked());
        manager.openDevice(2, ADDRESS, open);
        open.await("open");
        // The open for type 2 sends one request with command 1.
        assertEquals(1, terminal.requests(1).size());
    }

    @Test
    public void failedConnectRetriesWithinThirtySecondsThenFails() {
        // No terminal answers at this address. The device is only marked LE, so every connect is a
        // GATT attempt that never completes.
        shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS)).setType(BluetoothDevice.DEVICE_TYPE_LE);
        manager.openDevice(2, ADDRESS, open);
        shadowOf(Looper.getMainLooper()).idle();
        advance(16);
        assertNull(open.find("error:"));
        // After 16 s two GATT attempts have been made and no error reported, since the 30 s window
        // is still open.
        assertEquals(2, shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS)).getBluetoothGatts().size());
        // The window is measured on the wall clock: move the open 30 s into the past.
        ReflectionHelpers.setField(manager, "startTime", System.currentTimeMillis() - 30001);
        advance(16);
        // The next attempt finds more than 30 s gone (30001 ms before now) and gives up with -5.
        assertTrue(open.await("error:").startsWith("error:-5:"));
    }

    @Test
    public void breakOpenProcessReportsAnInterruptedOpen() {
        opened();
        manager.breakOpenProcess();
        // Breaking an open that already succeeded is still reported on the open listener, with
        // code 3.
        assertTrue(open.await("error:").startsWith("error:3:"));
    }

    @Test
    public void closeDeviceLosesTheConnectionAsAsked() {
        opened();
        manager.closeDevice();
        // closeDevice reports lose type 1; a dropped link reports type 2, as the next test shows.
        open.await("lose:1");
    }

    @Test
    public void lostLinkFailsAMacInProgress() {
        opened();
        // NO_REPLY keeps the MAC request unanswered. The wait makes sure the request went out
        // before the link is dropped, so the MAC fails with -5 after the loss.
        terminal.reply(8759, Terminal.NO_REPLY);
        Events mac = new Events();
        manager.calculateMac(new byte[]{1, 2, 3}, mac);
        Host.waitUntil(() -> terminal.requests(8759).size() == 1);
        terminal.dropLink();
        open.await("lose:2");
        assertTrue(mac.await("error:").startsWith("error:-5:"));
    }

    @Test
    public void getDeviceInfo() {
        opened();
        // Replies are used in order: the first call succeeds, the second gets status 01 and fails
        // with -3.
        terminal.reply(8747, "{\"status\":\"00\",\"sn\":\"SN1\",\"device_sn\":\"ABCD0123456789ABCDEFXY\",\"KeyPad\":\"1\"}",
                "{\"status\":\"01\"}");
        Events info = new Events();
        manager.getDeviceInfo(info);
        // device_sn is cut down: from "ABCD0123456789ABCDEFXY" the first 4 and last 2 characters
        // go, leaving the 16 in "0123456789ABCDEF".
        assertEquals("info:SN1,0123456789ABCDEF,1", info.await("info:"));
        manager.getDeviceInfo(info);
        assertTrue(info.await("error:").startsWith("error:-3:"));
    }

    @Test
    public void keysGoOutWithTheirTypeAndReportToTheirOwnListener() throws Exception {
        opened();
        // A 20-byte key: the first 16 bytes go out as wkey and the last 4 as wkey_checksum
        // "01020304".
        byte[] key = TypeConvert.hexStringToBytes("00112233445566778899AABBCCDDEEFF01020304");
        Events pin = new Events(), mac = new Events(), track = new Events(), main = new Events();
        manager.loadPinKey((byte) 1, key, pin);
        pin.await("loaded");
        // PIN, MAC and track keys all use command 8760, with key_type 0x12 (18), 0x13 and 0x11. A
        // main key uses 8807 and sends only the first 16 bytes with its index.
        assertEquals("{\"tmk_index\":1,\"wkey_checksum\":\"01020304\",\"wkey\":\"00112233445566778899AABBCCDDEEFF\",\"key_type\":18}", sent(8760, 0).toString());
        terminal.reply(8760, "{\"status\":\"05\"}");
        manager.loadMacKey((byte) 1, key, mac);
        // The terminal status "05" is read as hex and becomes error code 5 on the MAC listener.
        assertTrue(mac.await("error:").startsWith("error:5:"));
        assertEquals(0x13, sent(8760, 1).getInt("key_type"));
        terminal.reply(8760, "{\"status\":\"00\"}");
        manager.loadTrackKey((byte) 1, key, track);
        track.await("loaded");
        assertEquals(0x11, sent(8760, 2).getInt("key_type"));
        manager.loadMainKey((byte) 2, key, main);
        main.await("loaded");
        assertEquals("{\"index\":2,\"mainKey\":\"00112233445566778899AABBCCDDEEFF\"}", sent(8807, 0).toString());
        // Each listener got exactly one event, so no result went to another listener.
        assertTrue(pin.events.size() == 1 && track.events.size() == 1 && main.events.size() == 1);

        manager.loadMainKey((byte) 2, new byte[16], main);
        // find, not await: these errors are reported before the call returns, with nothing sent to
        // the terminal first.
        assertTrue(main.find("error:").startsWith("error:-5:"));
        manager.loadPinKey((byte) 2, new byte[16], pin);
        assertTrue(pin.find("error:").startsWith("error:-5:"));
    }

    @Test
    public void addAidMergesAKnownAidIntoItsTemplate() throws Exception {
        opened();
        // The manager's stored AID template, read by reflection to build the expected data.
        String template = ReflectionHelpers.getField(manager, "aid1");
        Events aid = new Events();
        manager.addAid(TypeConvert.hexStringToBytes("9F0607A00000000310109F1B0400002710EE0101AA"), aid);
        aid.await("added");
        // The input carries tags 9F06, 9F1B and EE. Its 9F1B value 00002710 replaces the
        // template's 000186A0, and the EE tag is added at the end.
        String expected = template.replace("9F1B04000186A0", "9F1B0400002710") + "EE0101AA";
        assertEquals(expected, sent(8772, 0).getString("aid_data"));
        assertEquals(2, sent(8772, 0).getInt("operate"));

        Events pubKey = new Events();
        manager.addPubKey(new byte[]{(byte) 0xA0, 0x01}, pubKey);
        pubKey.await("added");
        // The public key bytes go out as the hex string "A001".
        assertEquals("A001", sent(8771, 0).getString("pubkey_data"));
    }

    @Test
    public void waitingCardReportsTheCardType() throws Exception {
        opened();
        assertEquals("card:1", waitForCard(1).find("card:"));
        JSONObject trade = sent(0xD101, 0);
        // Amount "1234" becomes 12.34, and the 30000 ms timeout becomes 30.
        assertEquals(12.34, trade.getDouble("amount"), 0);
        assertEquals(1, trade.getInt("trade_type"));
        assertEquals(30, trade.getInt("timeout"));
        assertEquals("card:0", waitForCard(2).find("card:"));
        assertEquals("card:-2", waitForCard(4).find("card:"));

        Events balance = new Events();
        manager.waitingCard("0", 30000, balance);
        // Amount "0" is refused with code 7.
        assertTrue(balance.await("error:").startsWith("error:7:"));
        waitForCard(1);
        Events pin = enterPin();
        pin.await("pin:");
        advance(1);
        // After a normal card and PIN, no cancel (0xDB08) follows within a second.
        assertTrue(terminal.requests(0xDB08).isEmpty());
    }

    @Test
    public void fallbackCardCancelsThenFails() {
        opened();
        terminal.reply(0xD101, "{\"status\":\"58\",\"card_tag\":1}");
        Events card = new Events();
        manager.waitingCard("1234", 30000, card);
        // Status "58" reports error 0 and sends exactly one cancel.
        assertTrue(card.await("error:").startsWith("error:0:"));
        assertEquals(1, terminal.requests(0xDB08).size());
    }

    @Test
    public void cardTimeoutIsReportedOnce() {
        opened();
        terminal.reply(0xD101, "{\"status\":\"92\"}");
        Events card = new Events();
        manager.waitingCard("1234", 30000, card);
        // Status "92" is hex, so the code is 0x92 = 146. One cancel follows, and a second later
        // the listener still holds only that single event.
        assertTrue(card.await("error:").startsWith("error:146:"));
        Host.waitUntil(() -> terminal.requests(0xDB08).size() == 1);
        advance(1);
        assertEquals(1, card.events.size());
    }

    @Test
    public void panAndTrackCiphersComeFromTheCard() throws Exception {
        opened();
        waitForCard(1);
        Events pan = new Events();
        manager.getPANPlain(pan);
        assertEquals("pan:6222000011112222", pan.await("pan:"));

        // One cipher request per track, answered in order. Each track is padded with 'f' to 32
        // characters: track 2 has 24 plus 8, track 3 has 18 plus 14.
        terminal.reply(20499, "{\"status\":\"00\",\"encrypt_data\":\"E2\"}", "{\"status\":\"00\",\"encrypt_data\":\"E3\"}");
        Events tracks = new Events();
        manager.getTrackDataCipher(tracks);
        assertEquals("tracks:E2,E3", tracks.await("tracks:"));
        assertEquals("6222000011112222D2512201ffffffff", sent(20499, 0).getString("cryptData"));
        assertEquals("996222000011112222ffffffffffffff", sent(20499, 1).getString("cryptData"));

        // A card with no track3 gives just one cipher request, and track3 is reported as null.
        terminal.reply(0xD101, "{\"status\":\"00\",\"card_tag\":1,\"PAN\":\"6013820045671234\","
                + "\"track2\":\"6013820045671234D2609201\",\"card_seq_No\":\"0004\",\"field_data\":\"\"}");
        Events card = new Events();
        manager.waitingCard("1234", 30000, card);
        card.await("card:");
        terminal.reply(20499, "{\"status\":\"00\",\"encrypt_data\":\"F2\"}");
        Events track2Only = new Events();
        manager.getTrackDataCipher(track2Only);
        assertEquals("tracks:F2,null", track2Only.await("tracks:"));

        waitForCard(2);
        terminal.reply(20499, "{\"status\":\"00\",\"encrypt_data\":\"C2\"}", "{\"status\":\"00\",\"encrypt_data\":\"C3\"}");
        Events chipTracks = new Events();
        manager.getTrackDataCipher(chipTracks);
        // A chip card (tag 2) gives both track ciphers too, and no PIN entry is asked for on the
        // way.
        assertEquals("tracks:C2,C3", chipTracks.await("tracks:"));
        assertTrue(terminal.requests(0xD10E).isEmpty());
    }

    @Test
    public void inputPinAndCalculateMac() throws Exception {
        opened();
        InputPinParameter parameter = new InputPinParameter();
        parameter.setCardNO("6222000011112222");
        parameter.setTimeout(30000);
        // Three replies used in turn: a PIN block, then psw_len 0, reported as "FFFFFFFFFFFFFFFF",
        // then status "92" = 146.
        terminal.reply(0xD10E, "{\"status\":\"00\",\"psw_len\":6,\"pin_block\":\"1122334455667788\"}",
                "{\"status\":\"00\",\"psw_len\":0}", "{\"status\":\"92\"}");
        Events pin = new Events();
        manager.inputPin(parameter, pin);
        assertEquals("pin:1122334455667788", pin.await("pin:"));
        // The request holds the card number as pan and the timeout in seconds, 30000 ms becoming
        // 30.
        assertEquals("{\"pan\":\"6222000011112222\",\"timeout\":30}", sent(0xD10E, 0).toString());
        // Clearing the events lets the next await find this call's entry rather than the last one.
        pin.events.clear();
        manager.inputPin(parameter, pin);
        assertEquals("pin:FFFFFFFFFFFFFFFF", pin.await("pin:"));
        pin.events.clear();
        manager.inputPin(parameter, pin);
        assertTrue(pin.await("error:").startsWith("error:146:"));

        terminal.reply(8759, "{\"status\":\"00\",\"MAC\":\"A1B2C3D4\"}");
        Events mac = new Events();
        manager.calculateMac(new byte[]{1, 2, 3}, mac);
        assertEquals("mac:A1B2C3D4", mac.await("mac:"));
        // The MAC input goes out as the hex string "010203".
        assertEquals("010203", sent(8759, 0).getString("block_data"));
    }

    @Test
    public void pbocRunsFromTheCardToTheOnlineReply() throws Exception {
        opened();
        waitForCard(2);
        terminal.reply(20499, "{\"status\":\"00\",\"encrypt_data\":\"E2E2\"}");
        terminal.reply(0xD10E, "{\"status\":\"00\",\"psw_len\":6,\"pin_block\":\"1122334455667788\"}");
        Events emv = new Events(), pboc = new Events();
        manager.startPBOC(new StartPBOCParam(), emv, pboc);
        // startPBOC on a chip card sends one track 2 cipher and a PIN entry. The EMV listener gets
        // the PAN, the cipher and card_seq_No, and the PBOC listener gets the PIN block and the
        // card's field_data.
        assertEquals("emv:6222000011112222,E2E2,001", emv.await("emv:"));
        assertEquals("pboc:1122334455667788,9F2608AABBCCDDEEFF0011", pboc.await("pboc:"));
        // The PIN entry inside PBOC goes out with a 20 s timeout.
        assertEquals(20, sent(0xD10E, 0).getInt("timeout"));

        PBOCOnlineData online = new PBOCOnlineData();
        online.setAuthRespCode(new byte[]{0x00});
        online.setOnlineData(TypeConvert.hexStringToBytes("8A023030"));
        Events result = new Events();
        manager.onlineDataProcess(online, result);
        // Auth code 0x00 with online data 8A023030 is approved, and the data is echoed back as the
        // auth result.
        assertEquals("online:APPROVE,8A023030", result.await("online:"));
        terminal.reply(8776, "{\"status\":\"8a\"}");
        manager.onlineDataProcess(online, result);
        // Status "8a" from command 8776 gives error 0x8A = 138.
        assertTrue(result.await("error:").startsWith("error:138:"));
        result.events.clear();
        online.setAuthRespCode(new byte[]{0x05});
        manager.onlineDataProcess(online, result);
        // A non-zero auth code fails at once with that code, 0x05 giving 5.
        assertTrue(result.find("error:").startsWith("error:5:"));
        result.events.clear();
        online.setAuthRespCode(new byte[]{0x00});
        online.setOnlineData(TypeConvert.hexStringToBytes("9F2608AABBCCDDEEFF0011"));
        manager.onlineDataProcess(online, result);
        // This online data is refused at once with -5.
        assertTrue(result.find("error:").startsWith("error:-5:"));
    }

    @Test
    public void pbocRefusesAMagneticCard() {
        opened();
        waitForCard(1);
        Events emv = new Events();
        manager.startPBOC(new StartPBOCParam(), emv, new Events());
        // A magnetic card (tag 1) makes startPBOC fail at once with -2.
        assertTrue(emv.find("error:").startsWith("error:-2:"));

        waitForCard(2);
        terminal.reply(20499, "{\"status\":\"01\"}");
        Events chipEmv = new Events(), pboc = new Events();
        manager.startPBOC(new StartPBOCParam(), chipEmv, pboc);
        // A failed cipher (status 01) fails the EMV listener with 1. A later PIN entry goes only
        // to its own listener, and the PBOC listener stays empty.
        assertTrue(chipEmv.await("error:").startsWith("error:1:"));
        Events pin = enterPin();
        assertEquals("pin:1122334455667788", pin.await("pin:"));
        assertTrue(pboc.events.isEmpty());
    }

    @Test
    public void pbocStopAndCancelTradeResentUntilAnswered() {
        opened();
        Events stop = new Events();
        manager.PBOCStop(stop);
        stop.await("stopped");

        // NO_REPLY leaves the cancel unanswered, so the manager keeps resending it.
        terminal.reply(0xDB08, Terminal.NO_REPLY);
        Events pan = new Events();
        manager.getPANPlain(pan);
        manager.cancelTrade();
        advance(3);
        // At least three cancels in 3 s, and the PAN request has not failed yet.
        assertTrue(terminal.requests(0xDB08).size() >= 3);
        assertNull(pan.find("error:"));
        terminal.reply(0xDB08, "{\"status\":\"00\"}");
        advance(3);
        // Once the cancel is answered the pending PAN request fails with -1.
        assertTrue(pan.await("error:").startsWith("error:-1:"));
        int sentCancels = terminal.requests(0xDB08).size();
        advance(10);
        // After the answer no more cancels are sent, even 10 s later.
        assertEquals(sentCancels, terminal.requests(0xDB08).size());
    }
}
