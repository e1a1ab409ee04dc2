/*
 * Declares the operations that Smit both implements and forwards, one by one, to a backend
 * instance. They cover service start and stop, Bluetooth scanning and connection, command
 * execution by message type, working-key updates and several card and device authentication
 * exchanges.
 */
package smit.app.lib;

import android.bluetooth.BluetoothDevice;

interface Pos {
    void setOnSmitExListener(Smit.OnSmitExListener onSmitExListener);

    void setOnSmitListener(Smit.OnSmitListener onSmitListener);

    void start();

    void stop();

    void exec(final int msgType, final String msgData);

    String execSync(final int msgType, final String msgData);

    boolean scan(final long timeout);

    boolean scan();

    void cancelScan();

    void connect(BluetoothDevice bluetoothDevice);

    void connect(String address);

    void disconnect(String address);

    /**
     * Smit satisfies this no-argument form by calling disconnect(String) with null.
     */
    void disconnect();

    boolean isConnected();

    void updateWorkingKey(String pinKey, String workingKey, String encryptKey);

    void sendMsgTest(int msgType, String msgData);

    boolean isLost();

    void setUseBlueToothType(int type);

    String xlcardExternalAuth(String keyData, String randData, String ksnData);

    int xlbDeviceAuth(String keyData, String randData, String ksnData, String posId);

    String xlbSyncAuthKey(String oldKey, String oldRand, String newKey, String newRand, String cardNo);

    String xlbGetTsk(String keyData, String randData, String posId);
}
