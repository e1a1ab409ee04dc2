/*
 * Walks one payment through SmitManager in a fixed order: search, open, device info, wait for
 * card, PAN, PIN and MAC, then close. Every App callback appends a line to done. Each manager call
 * waits for its callback's text before the next call starts, so the steps never overlap.
 */
package example;

import android.bluetooth.BluetoothDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import smit.app.lib.Host;
import smit.app.lib.TypeConvert;
import smit.manager.SmitManager;
import smit.manager.common.InputPinParameter;
import smit.manager.common.MPosDeviceInfo;
import smit.manager.impl.CalcMacListener;
import smit.manager.impl.DeviceSearchListener;
import smit.manager.impl.GetDeviceInfoListener;
import smit.manager.impl.GetPANListener;
import smit.manager.impl.InputPinListener;
import smit.manager.impl.OpenDeviceListener;
import smit.manager.impl.WaitingCardListener;
import terminal.BleTerminal;

/**
 * The README's example: an app pays through SmitManager, under Robolectric, against the terminal
 * stand-in with the replies a terminal would give.
 */
@RunWith(RobolectricTestRunner.class)
public class PaymentExample {

    /**
     * The log every step waits on. It only grows, so each awaited text must not already occur in
     * it, or that wait passes at once.
     */
    private final StringBuilder done = new StringBuilder();

    private void print(String result) {
        System.out.println(result);
        done.append(result).append('\n');
    }

    private void waitFor(final String step) {
        Host.waitUntil(() -> done.indexOf(step) >= 0);
    }

    /**
     * One object serves as every listener, so a single onError covers all steps; a failure prints
     * "error" and the awaited text never appears.
     */
    private class App implements DeviceSearchListener, OpenDeviceListener, GetDeviceInfoListener,
            WaitingCardListener, GetPANListener, InputPinListener, CalcMacListener {
        public void discoverOneDevice(BluetoothDevice device) { print("found " + device.getName()); }
        public void discoverComplete() { print("search complete"); }
        public void openSucc() { print("opened"); }
        public void onLoseConnect(int type, BluetoothDevice device) { print("closed (" + type + ")"); }
        public void OnGetDeviceInfoSucc(MPosDeviceInfo info) { print("device sn " + info.getDevice_sn()); }
        public void onWaitingCardSucc(int cardType) { print("card type " + cardType); }
        public void onGetPANSucc(String pan) { print("PAN " + pan); }
        public void onInputPinSucc(byte[] pinBlock) { print("PIN block " + TypeConvert.bytesToHexString(pinBlock)); }
        public void onCalcMacSucc(byte[] mac) { print("MAC " + TypeConvert.bytesToHexString(mac)); }
        public void onLoadPinKeySucc() { }
        public void onError(int code, String message) { print("error " + code + ": " + message); }
    }

    @Test
    public void pay() {
        Host.bluetoothOn();
        // openDevice below must get this same address.
        BleTerminal terminal = new BleTerminal("00:11:22:33:44:55", "MPOS01234567", -40);
        // Codes are plain ints, so decimal and hex literals mix freely. All four replies are set
        // before the manager sends anything.
        terminal.reply(8747, "{\"status\":\"00\",\"sn\":\"SN1\",\"device_sn\":\"SMIT0123456789ABCDEF\",\"KeyPad\":\"1\"}");
        terminal.reply(0xD101, "{\"status\":\"00\",\"card_tag\":1,\"PAN\":\"6222000011112222\",\"track2\":\"6222000011112222D2512\"}");
        terminal.reply(0xD10E, "{\"status\":\"00\",\"psw_len\":6,\"pin_block\":\"1122334455667788\"}");
        terminal.reply(8759, "{\"status\":\"00\",\"MAC\":\"A1B2C3D4E5F60718\"}");

        App app = new App();
        SmitManager manager = SmitManager.getInstance();
        manager.init(Host.app());
        manager.startSearchDev(app, 0, 1000);
        waitFor("found");
        // The search is stopped by hand, and discoverComplete's line must appear before the device
        // is opened.
        manager.stopSearchDev();
        waitFor("search complete");
        manager.openDevice(2, "00:11:22:33:44:55", app);
        waitFor("opened");
        manager.getDeviceInfo(app);
        waitFor("device sn");
        manager.waitingCard("1234", 30000, app);
        waitFor("card type");
        manager.getPANPlain(app);
        waitFor("PAN");
        InputPinParameter pin = new InputPinParameter();
        // The card number matches the PAN in the 0xD101 reply.
        pin.setCardNO("6222000011112222");
        pin.setTimeout(30000);
        manager.inputPin(pin, app);
        waitFor("PIN block");
        manager.calculateMac("payment".getBytes(), app);
        waitFor("MAC");
        // Only onLoseConnect prints "closed", so this wait ends the test once the link is reported
        // gone.
        manager.closeDevice();
        waitFor("closed");
    }
}
