/*
 * Acts as the SDK's public entry point: the constructor reads a JSON init string, resolves the
 * communication mode from it and the device model, and stores the chosen Pos backend in pos. Every
 * Pos method then forwards to that backend, disconnect() by way of disconnect(null), so pos must
 * be set before any of them is called. Beyond that it offers Android permission helpers, a fixed
 * version report, two TSK calls that work only with a SmitPosController backend, and a
 * process-wide switch for BLE logging.
 */
package smit.app.lib;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.widget.Toast;

import core.bluetooth.le.BleLog;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import smit.sdk.util.DeviceModel;

public class Smit extends SmitConstant implements Pos {

    private final String sdkVersion = "2.1.2";
    private Context appContext;
    private Pos pos;

    /**
     * Passes null as the init string, so no key is found and every init parameter keeps its
     * default.
     */
    public Smit() {
        this(findApplication(),null);
    }

    /**
     * Gets the process's initial Application by reflection on android.app.AppGlobals; any
     * reflective failure is printed and yields null.
     */
    private static Application findApplication() {
        try {
            return (Application) Class.forName("android.app.AppGlobals").getMethod("getInitialApplication").invoke(null);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }


    public Smit(Context context, String initParam) {
        Log.i("Smit","SDK VERSION: "+sdkVersion + ", Model: " + DeviceModel.getModel());
        appContext = context.getApplicationContext();
        // Defaults are automatic mode, customer id 3 and automatic authentication; each one is
        // replaced only when its key is present in initParam.
        int defaultCommunicationMode = COMMUNICATION_MODE_AUTO;
        int defaultCustomerId = 3;
        int authType = SMIT_AUTH_TYPE_AUTO;
        // Keys are read in order, so if a later getInt throws (for example on a non-numeric
        // customer_id), the values already read are kept and the rest stay at their defaults; a
        // null or malformed string leaves all three defaults.
        try {
            JSONObject jsonObject = new JSONObject(initParam);
            if (jsonObject.has("communication_mode")) {
                defaultCommunicationMode = jsonObject.getInt("communication_mode");
            }
            if (jsonObject.has("customer_id")) {
                defaultCustomerId = jsonObject.getInt("customer_id");
            }
            if (jsonObject.has("authType")) {
                authType = jsonObject.getInt("authType");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // AUTO is resolved from the hardware: on an SM40, SM40A or SM41 it becomes SERIAL_PORT
        // (2), and elsewhere BLUETOOTH (0); a mode given explicitly in initParam skips this step.
        if (defaultCommunicationMode == COMMUNICATION_MODE_AUTO) {
            if (DeviceModel.isSM40() || DeviceModel.isSM40A() || DeviceModel.isSM41()) {
                defaultCommunicationMode = COMMUNICATION_MODE_SERIAL_PORT;
            } else {
                defaultCommunicationMode = COMMUNICATION_MODE_BLUETOOTH;
            }
        }
        // Only an SM40 in serial-port mode gets the backend loaded by class name through its
        // Context constructor. SM40A and SM41 in serial-port mode, and every other case, get a
        // SmitPosController. If the reflective load throws, the error is only printed and pos
        // stays null.
        if (DeviceModel.isSM40() && defaultCommunicationMode == COMMUNICATION_MODE_SERIAL_PORT) {
            try {
                this.pos = (Pos) Class.forName("smit.app.lib.Sm40Pos").getDeclaredConstructor(Context.class).newInstance(this.appContext);
            } catch (Exception e2) {
                e2.printStackTrace();
            }
        } else {
            this.pos = new SmitPosController(this.appContext, defaultCommunicationMode, defaultCustomerId, authType);
        }
    }

    @Override
    public void start() {
        this.pos.start();
    }

    @Override
    public void stop() {
        this.pos.stop();
    }


    /**
     * Builds a fixed JSON report with sdkVersion under both app_lib and bussiness_lib, so readers
     * must use that exact key spelling; a JSONException is only printed, and whatever was built so
     * far is returned.
     */
    public String getVersion() {
        JSONObject versionJson = new JSONObject();
        JSONObject appLibJson = new JSONObject();
        JSONObject businessLibJson = new JSONObject();

        try {
            appLibJson.put("version", sdkVersion);
            appLibJson.put("type", "android");
            appLibJson.put("build_time", "2018-02-09 12:20:13");
            businessLibJson.put("version", sdkVersion);

            versionJson.put("app_lib", appLibJson);
            versionJson.put("bussiness_lib", businessLibJson);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return versionJson.toString();
    }


    @Override
    public void setOnSmitExListener(OnSmitExListener onSmitExListener) {
        pos.setOnSmitExListener(onSmitExListener);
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
    public void setOnSmitListener(OnSmitListener onSmitListener) {
        pos.setOnSmitListener(onSmitListener);
    }

    @Override
    public void connect(String address) {
        pos.connect(address);
    }

    @Override
    public void connect(BluetoothDevice device) {
        pos.connect(device);
    }

    @Override
    public void disconnect(String address) {
        pos.disconnect(address);
    }

    @Override
    public void disconnect() {
        disconnect(null);
    }

    /**
     * Acts only when coarse location is not granted (a check result other than 0,
     * PERMISSION_GRANTED). The request goes out first, and the hint toast follows only if the
     * system says a rationale should be shown; code is returned to the Activity's
     * permission-result callback.
     */
    public void requestBtPermission(Activity mActivity, int code, String openGpsHint) {
        if (ContextCompat.checkSelfPermission(this.appContext, "android.permission.ACCESS_COARSE_LOCATION") != 0) {
            ActivityCompat.requestPermissions(mActivity, new String[]{"android.permission.ACCESS_COARSE_LOCATION"}, code);
            if (ActivityCompat.shouldShowRequestPermissionRationale(mActivity, "android.permission.ACCESS_COARSE_LOCATION")) {
                Toast.makeText(mActivity, openGpsHint, Toast.LENGTH_SHORT).show();
            }
        }
    }

    private static String[] PERMISSIONS_STORAGE = new String[]{"android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE"};

    /**
     * Checks only the write permission but requests read and write together, always with request
     * code 1.
     */
    public void verifyStoragePermissions(Activity activity) {
        if (ActivityCompat.checkSelfPermission(activity, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            ActivityCompat.requestPermissions(activity, PERMISSIONS_STORAGE, 1);
        }
    }

    @Override
    public boolean isConnected() {
        return pos.isConnected();
    }

    @Override
    public boolean isLost() {
        return pos.isLost();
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
    public String xlcardExternalAuth(String random, String cardId, String sn) {
        return pos.xlcardExternalAuth(random, cardId, sn);
    }

    @Override
    public int xlbDeviceAuth(String random, String cardId, String sn, String terminalNo) {
        return pos.xlbDeviceAuth(random, cardId, sn, terminalNo);
    }

    /**
     * Arguments are forwarded by position, so newRandom lands in the parameter Pos names oldKey
     * and terminalNo in cardNo; keep the order in step if either signature changes.
     */
    @Override
    public String xlbSyncAuthKey(String newRandom, String newCardId, String oldRandom, String oldCardId, String terminalNo) {
        return pos.xlbSyncAuthKey(newRandom, newCardId, oldRandom, oldCardId, terminalNo);
    }

    @Override
    public String xlbGetTsk(String random, String cardNo, String sn) {
        return pos.xlbGetTsk(random, cardNo, sn);
    }


    public boolean getConnect() {
        return this.isConnected();
    }

    @Override
    public void updateWorkingKey(String pinKey, String workingKey,String encryptKey) {
        pos.updateWorkingKey(pinKey,workingKey,encryptKey);
    }

    @Override
    public void sendMsgTest(int msgType,String cmd) {
        pos.sendMsgTest(msgType,cmd);
    }

    public interface OnSmitExListener {
        void onUpdateDeviceRssi(BluetoothDevice device,short rssi);
    }

    /**
     * Passed unchanged to the backend by setOnSmitListener; its methods cover command responses,
     * found devices, scan end, connects, disconnects, and errors with a code and message.
     */
    public interface OnSmitListener {
        void onResponse(int i, Object responseData);

        void onFoundDevice(List<BluetoothDevice> deviceList, BluetoothDevice device);

        void onScanFinished(List<BluetoothDevice> deviceList);

        void onDeviceConnected(BluetoothDevice device);

        void onDeviceDisconnect(BluetoothDevice device);

        void onError(int errorCode, String msg);
    }

    @Override
    public void setUseBlueToothType(int useType) {
        pos.setUseBlueToothType(useType);
    }

    /**
     * Acts only when pos is a SmitPosController, Sm40Pos included. When pos is null, the call does
     * nothing.
     */
    public void zhSetTsk(int keyIndex,String tsk){
        if(pos instanceof SmitPosController) {
            ((SmitPosController) pos).setTsk(keyIndex, tsk);
        }
    }

    /**
     * Like zhSetTsk, does nothing unless the backend is a SmitPosController, and returns nothing
     * here.
     */
    public void zhGetTsk(int keyIndex){
        if(pos instanceof SmitPosController) {
            ((SmitPosController) pos).getTsk(keyIndex);
        }
    }

    /**
     * Sets a static flag on BleLog, so logging is switched on for the whole process rather than
     * this instance, and nothing here switches it off.
     */
    public void openLog(){
        BleLog.debug=true;
    }

}
