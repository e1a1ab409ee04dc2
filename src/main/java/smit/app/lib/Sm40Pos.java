package smit.app.lib;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

/**
 * The SM40's Pos: the serial-port controller with Smit's defaults (customer id 3, auth type AUTO).
 * Smit loads it by name.
 */
class Sm40Pos implements Pos {

    private final Pos pos;

    Sm40Pos(Context context) {
        pos = new SmitPosController(context, SmitConstant.COMMUNICATION_MODE_SERIAL_PORT, 3, SmitConstant.SMIT_AUTH_TYPE_AUTO);
    }

    @Override
    public void setOnSmitExListener(Smit.OnSmitExListener onSmitExListener) {
        pos.setOnSmitExListener(onSmitExListener);
    }

    @Override
    public void setOnSmitListener(Smit.OnSmitListener onSmitListener) {
        pos.setOnSmitListener(onSmitListener);
    }

    @Override
    public void start() {
        pos.start();
    }

    @Override
    public void stop() {
        pos.stop();
    }

    @Override
    public void exec(int msgType, String msgData) {
        pos.exec(msgType, msgData);
    }

    @Override
    public String execSync(int msgType, String msgData) {
        return pos.execSync(msgType, msgData);
    }

    @Override
    public boolean scan(long timeout) {
        return pos.scan(timeout);
    }

    @Override
    public boolean scan() {
        return pos.scan();
    }

    @Override
    public void cancelScan() {
        pos.cancelScan();
    }

    @Override
    public void connect(BluetoothDevice bluetoothDevice) {
        pos.connect(bluetoothDevice);
    }

    @Override
    public void connect(String address) {
        pos.connect(address);
    }

    @Override
    public void disconnect(String address) {
        pos.disconnect(address);
    }

    @Override
    public void disconnect() {
        pos.disconnect();
    }

    @Override
    public boolean isConnected() {
        return pos.isConnected();
    }

    @Override
    public void updateWorkingKey(String key, String keyIdx, String checkCode) {
        pos.updateWorkingKey(key, keyIdx, checkCode);
    }

    @Override
    public void sendMsgTest(int msgType, String msgData) {
        pos.sendMsgTest(msgType, msgData);
    }

    @Override
    public boolean isLost() {
        return pos.isLost();
    }

    @Override
    public void setUseBlueToothType(int type) {
        pos.setUseBlueToothType(type);
    }

    @Override
    public String xlcardExternalAuth(String keyData, String randData, String ksnData) {
        return pos.xlcardExternalAuth(keyData, randData, ksnData);
    }

    @Override
    public int xlbDeviceAuth(String keyData, String randData, String ksnData, String posId) {
        return pos.xlbDeviceAuth(keyData, randData, ksnData, posId);
    }

    @Override
    public String xlbSyncAuthKey(String oldKey, String oldRand, String newKey, String newRand, String cardNo) {
        return pos.xlbSyncAuthKey(oldKey, oldRand, newKey, newRand, cardNo);
    }

    @Override
    public String xlbGetTsk(String keyData, String randData, String posId) {
        return pos.xlbGetTsk(keyData, randData, posId);
    }
}
