/*
 * Drives a card-reader device over Bluetooth LE or a serial UART by hosting a JavaScript bridge
 * page in an off-screen BridgeWebView. exec and execSync check and reshape JSON parameters, then
 * pass a command JSON to the page's "Exec" handler. The page answers through webListener, either
 * with hex frames to write to the device or with JSON results for the caller. Device bytes flow
 * the other way, from the Bluetooth frame receiver or the UART callback into the page's
 * "MsgFromJava" handler, unless sendMsgTest has switched on raw mode. The shared fields
 * currentCommand, responseReceived and lastResult match each reply to the command that caused it,
 * so one command at a time is the expected use. start() must run first, because it creates the
 * bridge, loads the page and sends Init; the last group of methods computes MACs, keys and RSA
 * results locally without the device.
 */
package smit.app.lib;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.github.lzyzsd.jsbridge.BridgeWebView;

import core.bluetooth.le.BleDataCallback;
import core.bluetooth.le.BleLog;
import core.bluetooth.le.SmitBlueToothManager;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.math.BigInteger;
import java.security.interfaces.RSAPrivateKey;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import smit.sdk.jsbridge.WebViewBridge;
import smit.sdk.transport.frame.FrameDispatcher;
import smit.sdk.transport.frame.FrameParser;
import smit.sdk.transport.frame.FrameReceiver;
import smit.sdk.uart.UartClient;
import smit.sdk.util.DESUtils;
import smit.sdk.util.FileUtils;
import smit.sdk.util.HexUtils;
import smit.sdk.util.MessageBuilder;
import smit.sdk.util.RecordVerifier;
import smit.sdk.util.ResponseParser;
import smit.sdk.util.RsaUtils;
import smit.sdk.util.StringHexUtils;
import smit.sdk.util.TripleDesUtils;

/**
 * Package-private implementation of Pos, built with a communication mode, a device model and a
 * connect type; most state below is mutable and is touched both by caller threads and by runnables
 * posted to the main looper.
 */
class SmitPosController implements Pos {
    private String tag = "DefaultPos";
    private Context context;
    /**
     * execSync builds its command JSON here, and the posted Runnable reads this field when it runs
     * on the main thread, not the value that was current at posting time.
     */
    private String execResult = "";
    private BridgeWebView webView;
    /**
     * Set when a READ_ALL_CARD command is handed to the page; while it is true, further
     * READ_ALL_CARD requests are not sent, and it clears on any JSON reply or on a serial
     * "timeout" or "0" reply.
     */
    private boolean tradeSent = false;
    /**
     * Volatile because the main-thread reply runnables write it while execSync polls it from the
     * calling thread; execSync returns whatever it holds when polling stops.
     */
    private volatile String lastResult = "";
    /**
     * Set only by firmware-update validation: 2 when the file header check fails, otherwise the
     * non-zero result of RecordVerifier; exec turns 1 and 2 into specific messages and resets it
     * to 0.
     */
    private int errorCode = 0;
    private BluetoothDevice connectedDevice = null;
    /**
     * Compared against SmitConstant.COMMUNICATION_MODE_BLUETOOTH and
     * COMMUNICATION_MODE_SERIAL_PORT everywhere to choose the transport; start() sets up nothing
     * for any other value.
     */
    private int mode = -1;
    /**
     * Device model number: 4 adds the Buzzer and LED handlers, 6 switches firmware updates to a
     * file-path form, and 9 enables chained work-key loading and skips the firmware record check.
     */
    private int posType = -1;
    private int subType = 0;
    /**
     * Remembered from the last NFC_SET_TYPE parameters and used to fill card_type in NFC power-on
     * and in the M1 commands that exec rewrites; stays 0 until a set-type command has been
     * validated.
     */
    private int cardType = 0;
    /**
     * block and blockKey come from the last M1 key-auth parameters; the read and write commands
     * are refused unless their own block number equals this one.
     */
    private int block = 0;
    private String blockKey = "";
    private int readBlock = 0;
    private int writeBlock = 0;
    private String writeData = "";
    /**
     * Stored by updateWorkingKey and sent later by sendNextKey as the second and third keys of the
     * chain.
     */
    private String pinKey = "";
    private String encryptKey = "";
    private boolean bluetoothInitialized = false;
    /**
     * Static and public, so every instance shares it; replies, timeouts and raw frames are all
     * reported under this code, which makes it the link between a request and its answer.
     */
    public static int currentCommand = 0;
    /**
     * Default wait for execSync, in milliseconds, for commands that carry no timeout of their own.
     */
    private int execTimeoutMs = 10000;
    /**
     * When false, exec and execSync only log and send nothing.
     */
    private boolean serialReady = true;
    /**
     * Cleared by execSync before polling and set by any reply runnable or by the timeout branch;
     * volatile so the polling thread sees the main thread's write.
     */
    private volatile boolean responseReceived = false;
    /**
     * Bound to the main looper; bridge calls from execSync, device writes requested by the page
     * and reply handling are posted here.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());
    private WebViewBridge jsBridge;
    private Smit.OnSmitListener smitListener;
    private UartClient serialPort;
    /**
     * The last JSON from the page that carried both schedule and status; re-sent as an
     * UPDATE_SCHEDULE response whenever the page emits firmware-loading text with a count.
     */
    private String lastFwResponse = "";
    private FrameParser frameParser;
    /**
     * Both versions are filled from a firmware-info reply or from an update's fw_swversion and
     * fw_hwversion, and RecordVerifier checks update files against them.
     */
    private String appVersion = "";
    private String hwVersion = "";
    /**
     * True once a device may take commands: after a successful Start reply, after onDeviceReady
     * when the manager flag is -1, or straight away in serial mode; exec answers status 08 while
     * it is false.
     */
    private boolean connected = false;
    /**
     * Set by sendMsgTest so replies bypass the page and go to the listener untouched; exec,
     * execSync, start, updateWorkingKey and sendNextKey clear it again.
     */
    private boolean rawMode = false;
    /**
     * Gates the writes the page asks for; a hex frame from the page is dropped while this is
     * false.
     */
    private boolean deviceReady = false;
    /**
     * Set when a Start reply in Bluetooth mode has a status other than "0"; onDeviceLost then
     * reports error -3 instead of a disconnect, and the next Start reply resets it.
     */
    private boolean authFailed = false;
    private SmitBlueToothManager bluetoothManager;
    private Smit.OnSmitExListener exListener;

    /**
     * exListener only receives RSSI updates, forwarded from onSignalStrength.
     */
    @Override
    public void setOnSmitExListener(Smit.OnSmitExListener listener) {
        exListener = listener;
    }


    @Override
    public void setOnSmitListener(Smit.OnSmitListener listener) {
        smitListener = listener;
    }


    // 构造函数
    SmitPosController(Context context, int deviceType, int deviceModel, int connectType) {
        // deviceType becomes the transport mode, deviceModel the posType and connectType the
        // subType, which goes into the Init auth JSON.
        this.context = context;
        mode = deviceType;
        posType = deviceModel;
        subType = connectType;
    }

    @Override
    public void start() {
        rawMode = false;
        jsBridge = new WebViewBridge();
        // The jsBridge object is created for every mode, but the page, handlers and transport are
        // only set up for Bluetooth and serial.
        if (mode == SmitConstant.COMMUNICATION_MODE_BLUETOOTH || mode == SmitConstant.COMMUNICATION_MODE_SERIAL_PORT) {
            jsBridge.setCallback(webListener);
            webView = new BridgeWebView(context);
            // The page must be loaded before Init is sent and before the handlers the page calls
            // back into are registered.
            jsBridge.loadBridgePage(webView, context);

            // Init carries an auth JSON built from the fixed value 2, posType and subType.
            sendInit();

            // These are the handler names the page may call; webListener receives their data.
            jsBridge.registerHandler("MsgToJava");
            jsBridge.registerHandler("LOG");
            // Only model 4 gets the Buzzer and LED handlers; in serial mode webListener repeats
            // buzzer data three times before sending it.
            if (posType == 4) {
                Log.e(tag, "start: 蜂鸣器");
                jsBridge.registerHandler("Buzzer");
                jsBridge.registerHandler("SM41LED");
            }


            if (mode == SmitConstant.COMMUNICATION_MODE_BLUETOOTH) {
                // bluetoothInitialized keeps the manager callbacks from being registered twice
                // when start() runs again on the same instance.
                if (!bluetoothInitialized)
                    initBluetooth();

                // Raw BLE packets go into frameParser, which feeds the singleton dispatcher; the
                // receiver added here hands each complete frame to bleDataListener.
                FrameDispatcher frameDispatcher = FrameDispatcher.getInstance();
                frameParser = new FrameParser(frameDispatcher);

                FrameReceiver frameReceiver = new FrameReceiver();
                frameDispatcher.addReceiver(frameReceiver);
                frameReceiver.setListener(bleDataListener);
            } else if (mode == SmitConstant.COMMUNICATION_MODE_SERIAL_PORT) {
                Log.d(tag, "串口通信");
                // Serial mode counts as connected and ready at once, without waiting for the Start
                // reply; in webListener a serial Start reply never marks auth as failed.
                connected = true;
                deviceReady = true;
                authFailed = false;
                serialPort = new UartClient();
                serialPort.connect(context);
                serialPort.setCallback(serialListener);
                // startSerial sets currentCommand to SR_START, so the next JSON reply from the
                // page is treated as the Start result.
                startSerial();
            }
        }
    }

    @Override
    public void stop() {
        // Serial mode always disconnects the UART; Bluetooth stops the manager only when
        // isConnected() reports true.
        if (mode == SmitConstant.COMMUNICATION_MODE_SERIAL_PORT)
            serialPort.disconnect(context);
        else if (mode == SmitConstant.COMMUNICATION_MODE_BLUETOOTH) {
            if (isConnected())
                bluetoothManager.stop();
        }
    }

    /**
     * queuedParams and queuedCodes are parallel lists: entry i of queuedParams is a one-key map
     * from queuedCodes[i] to the params given for it. They hold commands that arrive during a
     * looping firmware update.
     */
    private List<Map<Integer, String>> queuedParams = new LinkedList<>();
    private List<Integer> queuedCodes = new LinkedList<>();
    /**
     * Cancel codes that arrive while the firmware update itself is the pending command; they are
     * sent before any queued ordinary command.
     */
    private List<Integer> queuedAckCodes = new LinkedList<>();
    /**
     * The code actually sent by the last exec, after any M1 rewrite; 0 when nothing is pending.
     */
    private int lastCommand = 0;


    /**
     * True from the moment exec sends a command until a JSON reply arrives or clearQueueTask runs;
     * it only affects queuing while updatePending is also true.
     */
    private boolean execPending = false;

    @Override
    public void exec(int cmdCode, String params) {
        rawMode = false;
        // While a looping update is running and a command is still pending, anything other than
        // the two cancel codes is queued instead of sent. Each queuing call posts clearQueueTask
        // 500 ms ahead; a JSON reply that arrives first removes every pending copy, otherwise the
        // queue is dropped.
        if (execPending && updatePending && cmdCode != SmitConstant.MSG_TYPE_EX_TM_CANCEL_RESET && cmdCode != SmitConstant.MSG_TYPE_MPOS_CANCEL_TRADE) {
            Map<Integer, String> items = new HashMap<>();
            items.put(cmdCode, params);
            queuedParams.add(items);
            queuedCodes.add(cmdCode);
            mainHandler.postDelayed(clearQueueTask, 500);
            return;
        } else if (execPending && updatePending && lastCommand == SmitConstant.MSG_TYPE_UPDATE_FIRMWARE && (cmdCode == SmitConstant.MSG_TYPE_EX_TM_CANCEL_RESET || cmdCode == SmitConstant.MSG_TYPE_MPOS_CANCEL_TRADE)) {
            queuedAckCodes.add(cmdCode);
            mainHandler.postDelayed(clearQueueTask, 500);
            return;
        }
        // currentCommand changes only when connected, so the status 08 reply below is reported
        // under the previous command's code.
        if (connected)
            currentCommand = cmdCode;
        if (serialReady) {
            if (connected) {
                // NFC power-on without parameters gets a card_type from the last NFC_SET_TYPE, so
                // that it passes validation, which requires that key.
                if (cmdCode == SmitConstant.MSG_TYPE_EX_NFC_POWER_ON) {
                    if (params == null) {
                        JSONObject j = new JSONObject();
                        try {
                            j.put("card_type", cardType);
                            params = j.toString();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
                // validateParams also records state that the steps below depend on: cardType, the
                // M1 block fields, errorCode, and for firmware updates updatePending and
                // pendingUpdateJson.
                if (validateParams(cmdCode, params)) {
                    // On model 6 the caller passes a file path; by this point validation has
                    // already checked the file's 8-byte header, and here the path is replaced by
                    // the file contents under the fixed file name "APP".
                    if (posType == 6) { //封装固件文件参数
                        if (cmdCode == SmitConstant.MSG_TYPE_UPDATE_FIRMWARE) {
                            try {
                                JSONObject jobj = new JSONObject(params);
                                JSONObject j = new JSONObject();
                                j.put("file_name", "APP");
                                j.put("file", FileUtils.readFile(jobj.getString("filename")));
                                j.put("fw_devicename", jobj.getString("fw_devicename"));
                                j.put("fw_swversion", jobj.getString("fw_swversion"));
                                j.put("fw_hwversion", jobj.getString("fw_hwversion"));
                                params = j.toString();
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    // M1 key auth is sent to the device as an NFC communication command whose data
                    // is "00", the hex form of block, the key and "00000000". currentCommand keeps
                    // the M1 code, so webListener can reduce the reply to a bare status.
                    if (cmdCode == SmitConstant.MSG_TYPE_EX_M1_CARD_KEY_AUTH) {
                        String sstr = "00" + TypeConvert.intToHexString(block, true) + blockKey + "00000000";
                        cmdCode = SmitConstant.MSG_TYPE_EX_NFC_COMMUNICATION;
                        JSONObject json = new JSONObject();
                        try {
                            json.put("card_type", cardType);
                            json.put("data", sstr);
                            params = json.toString();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    // A block read is only sent when its block matches the block of the last key
                    // auth; otherwise it answers status 01 without contacting the device. Its data
                    // string has the same form as the key-auth one.
                    if (cmdCode == SmitConstant.MSG_TYPE_EX_READ_M1_CARD_BLOCK) {
                        if (readBlock != block) {
                            smitListener.onResponse(currentCommand, "{\"status\":\"01\"}");
                            return;
                        }
                        String sstr = "00" + TypeConvert.intToHexString(block, true) + blockKey + "00000000";
                        cmdCode = SmitConstant.MSG_TYPE_EX_NFC_COMMUNICATION;
                        JSONObject json = new JSONObject();
                        try {
                            json.put("card_type", cardType);
                            json.put("data", sstr);
                            params = json.toString();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    // A block write has the same block check; its data string starts with "01"
                    // instead of "00" and carries writeData at the end.
                    if (cmdCode == SmitConstant.MSG_TYPE_EX_WRITE_M1_CARD_BLOCK) {
                        if (writeBlock != block) {
                            smitListener.onResponse(currentCommand, "{\"status\":\"01\"}");
                            return;
                        }
                        String sstr = "01" + TypeConvert.intToHexString(block, true) + blockKey + "00000000" + writeData;
                        cmdCode = SmitConstant.MSG_TYPE_EX_NFC_COMMUNICATION;
                        JSONObject json = new JSONObject();
                        try {
                            json.put("card_type", cardType);
                            json.put("data", sstr);
                            params = json.toString();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    // Marks the command as in flight for the queuing logic and for clearQueueTask;
                    // lastCommand records the rewritten code, such as NFC communication for the M1
                    // commands.
                    execPending = true;
                    lastCommand = cmdCode;
                    String msgJson = new MessageBuilder().buildCmdJson(cmdCode, params);
                    try {
                        // A second READ_ALL_CARD while tradeSent is still true is not sent to the
                        // page.
                        if (cmdCode == SmitConstant.MSG_TYPE_READ_ALL_CARD) {
                            if (!tradeSent) {
                                tradeSent = true;
                                jsBridge.callHandler("Exec", msgJson);
                            }
                        } else
                            jsBridge.callHandler("Exec", msgJson);
                    } catch (Exception e) {
                        // If start() has not run, jsBridge is null; the resulting exception is
                        // caught here and only logged.
                        Log.w(tag, "请先初始化");
                    }
                } else {
                    // A rejected firmware-update request ends the looping update, so the error
                    // reply below does not restart it.
                    if (updatePending && cmdCode == SmitConstant.MSG_TYPE_UPDATE_FIRMWARE) {
                        updatePending = false;
                    }

                    // errorCode selects the message: 2 for a bad file header, 1 for versions
                    // missing from the record list; any other value keeps the generic param error,
                    // and the code is reset after use.
                    String ret = "{\"status\":\"07\",\"msg\":\"param error\"}";
                    if (errorCode == 2) {
                        ret = "{\"status\":\"07\",\"msg\":\"file data error\"}";
                        errorCode = 0;
                    } else if (errorCode == 1) {
                        ret = "{\"status\":\"07\",\"msg\":\"appversion or hwversion no exist in the list\"}";
                        errorCode = 0;
                    }
                    try {
                        smitListener.onResponse(currentCommand, ret);
                        // When the rejected command was something else and an update is still
                        // looping over Bluetooth, the update is resent after the error reply so
                        // the loop continues.
                        if (updatePending && mode == SmitConstant.COMMUNICATION_MODE_BLUETOOTH) {
                            exec(SmitConstant.MSG_TYPE_UPDATE_FIRMWARE, pendingUpdateJson);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } else {
                // Not connected: the listener gets status 08 and nothing is sent.
                smitListener.onResponse(currentCommand, "{\"status\":\"08\",\"msg\":\"device not connect!\"}");
            }
        } else {
            BleLog.debug("TAG", "open uart error1");
        }
    }


    @Override
    public String execSync(int cmdCode, String params) {
        // Blocks the calling thread by polling every 50 ms until a reply runnable sets
        // responseReceived or the timeout passes. Both the Exec call and the reply handling run on
        // the main looper, so calling this on the main thread keeps them from running until the
        // loop times out.
        rawMode = false;
        // Unlike exec, this sets currentCommand whether or not a device is connected, and it never
        // queues behind a looping update.
        currentCommand = cmdCode;
        if (serialReady) {
            if (validateParams(cmdCode, params)) {
                String msgJson = new MessageBuilder().buildCmdJson(cmdCode, params);
                execResult = msgJson;
                try {
                    // The bridge is driven from the main thread, so the Exec call is posted rather
                    // than made here.
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            jsBridge.callHandler("Exec", execResult);
                        }
                    });
                } catch (Exception e) {
                    BleLog.debug(tag, "请先初始化");
                }
                int timeout;
                // These two commands carry their own timeout in seconds; getTimeout adds a
                // 5-second margin, so a timeout of 60 gives a wait of 65000 ms.
                if (cmdCode == SmitConstant.MSG_TYPE_READ_ALL_CARD || cmdCode == SmitConstant.MSG_TYPE_EX_PW_INPUT_SYMMETRIC) {   //参数中自带超时时长的命令
                    timeout = getTimeout(params);
                } else {
                    timeout = execTimeoutMs;
                }

                // Cleared here, after the Exec call was posted, and then polled; when the time
                // runs out the loop stores a status 03 result and sets the flag itself, so the
                // next check ends the loop.
                responseReceived = false;
                long currentTime = System.currentTimeMillis();
                while (true) {
                    if (responseReceived)
                        break;
                    if ((System.currentTimeMillis() - currentTime) > timeout) {
                        responseReceived = true;
                        lastResult = "{\"status\":\"03\",\"msg\":\"time out\"}";
                    }
                    try {
                        Thread.sleep(50);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } else {
                // Invalid parameters do not wait: lastResult is set so the returned string matches
                // what the listener is given.
                String ret = "{\"status\":\"07\",\"msg\":\"param error\"}";
                try {
                    responseReceived = true;
                    lastResult = ret;
                    smitListener.onResponse(currentCommand, ret);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else {
            BleLog.debug("TAG", "open uart error1");
        }
        // When serialReady is false nothing is sent, and the previous lastResult is returned.
        return lastResult;
    }

    /**
     * 发送Start命令
     */
    private void startSerial() {
        // Sets the current command to SR_START so webListener treats the next JSON reply as the
        // Start handshake result.
        currentCommand = SmitConstant.MSG_TYPE_EX_SR_START;
        jsBridge.callHandler("Start", "");
    }

    /**
     * 发送初始化命令
     */
    private void sendInit() {
        // The Init payload is built from the fixed value 2, posType and subType.
        String authJson = MessageBuilder.buildAuthJson(2, posType, subType);
        jsBridge.callHandler("Init", authJson);
    }

    private void initBluetooth() {
        // The flag is set before the manager is initialized, so start() will not register the
        // callbacks a second time.
        bluetoothInitialized = true;
        bluetoothManager = SmitBlueToothManager.getInstance();
        bluetoothManager.init(context, new BleDataCallback() {
            @Override
            public void onStateChanged(int type, boolean statue, boolean state, List<BluetoothDevice> scanedDevices) {

            }

            // Scan results are only forwarded when a listener is set; the rssi and raw scan record
            // are not passed on.
            @Override
            public void onDeviceScanned(List<BluetoothDevice> devices, BluetoothDevice device, int rssi, byte[] scanResult) {

                if (smitListener != null) {
                    smitListener.onFoundDevice(devices, device);
                }
            }

            @Override
            public void onScanListUpdated(List<BluetoothDevice> devices) {
                if (smitListener != null) {
                    smitListener.onScanFinished(devices);
                }
            }

            // Each packet is logged as hex and fed to frameParser; complete frames come back
            // through bleDataListener.
            @Override
            public void onPacketReceived(byte[] data, BluetoothDevice device) {
                String valueHex = HexUtils.toHex(data);
                BleLog.debug(tag, "get data :         " + valueHex);
                frameParser.parse(data, null);
            }

            // Nothing happens without a listener. A manager flag of -1 reports the connection at
            // once; any other flag first runs the Start handshake, and the connection is then
            // reported by webListener only after a successful Start reply. If getFlag throws, the
            // device is treated as connected directly.
            @Override
            public void onDeviceReady(BluetoothDevice device) {
                if (smitListener != null) {
                    connectedDevice = device;
                    deviceReady = true;
                    if (mode == SmitConstant.COMMUNICATION_MODE_BLUETOOTH) {
                        try {
                            if (bluetoothManager.getFlag() == -1) {
                                connected = true;
                                smitListener.onDeviceConnected(device);
                            } else {
                                startSerial();
                            }
                        } catch (Exception e) {
                            connected = true;
                            smitListener.onDeviceConnected(device);
                        }
                    }
                }
            }

            // Resets every piece of connection, update and queue state, so a later connection
            // starts clean. authFailed is left unchanged here and picks between error -3 and a
            // plain disconnect.
            @Override
            public void onDeviceLost(BluetoothDevice device) {
                if (smitListener != null) {
                    connectPending = false;
                    connected = false;
                    deviceReady = false;
                    connectedDevice = null;
                    updatePending = false;
                    pendingUpdateJson = "";
                    execPending = false;
                    lastCommand = 0;
                    queuedParams.clear();
                    queuedCodes.clear();
                    queuedAckCodes.clear();
                    if (!authFailed)
                        smitListener.onDeviceDisconnect(device);
                    else
                        smitListener.onError(-3, "认证失败");
                }
            }

            // Clearing connectPending lets the caller try connect again after a reported error.
            @Override
            public void onErrorMessage(int code, String msg) {
                connectPending = false;
                if (smitListener != null) {
                    smitListener.onError(code, msg);
                }
            }

            @Override
            public void onSignalStrength(BluetoothDevice device, short rssi) {
                if (exListener != null) {
                    exListener.onUpdateDeviceRssi(device, rssi);
                }
            }
        });
    }


    /**
     * Handles everything the page sends back: firmware-loading text, non-JSON strings that are hex
     * frames for the device, and JSON replies for the caller.
     */
    private WebViewBridge.DataCallback webListener = new WebViewBridge.DataCallback() {
        @Override
        public void onData(String data) {
            MessageBuilder mb = new MessageBuilder();
            // Loading text with a count is answered by replaying the last stored schedule JSON as
            // an UPDATE_SCHEDULE response, so the caller sees the most recent progress again.
            if (data.contains("[updateFirmwareLoading]") && data.contains("count")) {
                smitListener.onResponse(SmitConstant.MSG_TYPE_UPDATE_SCHEDULE, lastFwResponse);
            } else if (!mb.isJson(data)) {
                // For model 4 in serial mode, buzzer data is concatenated three times and written
                // to the UART directly, without the deviceReady check.
                if (data.contains("Buzzer") && posType == 4 && mode == SmitConstant.COMMUNICATION_MODE_SERIAL_PORT) { //sm41音频播放---串口模式
                    final String buzzerData = data + data + data;
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            serialPort.sendData(buzzerData);
                        }
                    });
                } else {
                    // Any other non-JSON string is a hex frame for the device: over Bluetooth it
                    // is turned into bytes and written to the connected device's address, over
                    // serial the string is sent as it stands; nothing is written while deviceReady
                    // is false.
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (deviceReady) {
                                if (mode == SmitConstant.COMMUNICATION_MODE_BLUETOOTH)
                                    bluetoothManager.write(HexUtils.fromHex(data), connectedDevice.getAddress());
                                else
                                    serialPort.sendData(data);
                            }
                        }
                    });
                }
            } else {
                // Stored right away, before the posted runnable runs, so loading text that arrives
                // next can replay it.
                if (mb.hasScheduleAndStatus(data)) {
                    lastFwResponse = data;
                }
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Every JSON reply wakes a waiting execSync and clears tradeSent,
                            // including replies that are held back below, such as the Start result
                            // and intermediate work-key replies.
                            responseReceived = true;
                            lastResult = data;

                            tradeSent = false;

                            // The Start reply must have status "0". Over Bluetooth any other value
                            // marks auth as failed and disconnects, so onDeviceLost reports error
                            // -3; in serial mode the connection is always reported. The reply
                            // itself is never forwarded.
                            if (currentCommand == SmitConstant.MSG_TYPE_EX_SR_START) {
                                connectPending = false;
                                if (!getStatus(data).equals("0") && mode != SmitConstant.COMMUNICATION_MODE_SERIAL_PORT) {
                                    authFailed = true;
                                    bluetoothManager.disconnect("");
                                } else {
                                    authFailed = false;
                                    connected = true;
                                    smitListener.onDeviceConnected(connectedDevice);
                                }
                                return;
                            }

                            // On model 9, successful work-key replies whose key_type is not 0x13
                            // are not reported; the next key is sent from outside this runnable,
                            // and only the 0x13 reply or a failure reaches the listener.
                            if (currentCommand == SmitConstant.MSG_TYPE_EX_PW_LOAD_WORK_KEY && getStatus(data).equals("00") && getKeyType(data) != 0x13 && posType == 9) { //工作密钥依次更新，最后一把之前不回调
                                return;
                            }

                            if (!mb.isJson(data)) {
                                return;
                            }
                            // The pending command has answered: clearing the flags and removing
                            // every posted clearQueueTask keeps the queued commands alive.
                            execPending = false;
                            lastCommand = 0;
                            mainHandler.removeCallbacks(clearQueueTask);
                            // A firmware-info reply stores the device's app and hardware versions,
                            // which RecordVerifier may use when an update file is validated later.
                            if (currentCommand == SmitConstant.MSG_TYPE_EX_TM_GET_FIRMWARE_INFO) {  //获取app版本
                                parseAppVersion(data);
                            }

                            // Progress replies drive the looping update. Queued cancel codes go
                            // first, then one queued command, and only when both queues are empty
                            // is the update resent. A status other than "00" ends the loop;
                            // schedule "100" resends once more and ends it. For example, schedule
                            // "40" with status "00" and empty queues resends and keeps looping.
                            if (mb.hasScheduleAndStatus(data)) {
                                if (updatePending) {
                                    if (queuedAckCodes.size() != 0) {
                                        exec(queuedAckCodes.get(0), null);
                                        queuedAckCodes.remove(0);
                                        return;
                                    }
                                    if (queuedParams.size() != 0) {
                                        exec(queuedCodes.get(0), queuedParams.get(0).get(queuedCodes.get(0)));
                                        queuedParams.remove(0);
                                        queuedCodes.remove(0);
                                    } else {
                                        if (!ResponseParser.getStatus(data).equals("00")) {
                                            updatePending = false;
                                        } else {
                                            if (ResponseParser.getSchedule(data).equals("100")) {
                                                exec(SmitConstant.MSG_TYPE_UPDATE_FIRMWARE, pendingUpdateJson);
                                                updatePending = false;
                                            } else {
                                                exec(SmitConstant.MSG_TYPE_UPDATE_FIRMWARE, pendingUpdateJson);
                                            }
                                        }
                                    }
                                }
                                // Progress is always reported as UPDATE_SCHEDULE, whatever
                                // currentCommand is and whether or not a looping update is active.
                                smitListener.onResponse(SmitConstant.MSG_TYPE_UPDATE_SCHEDULE, data);
                                return;
                            }

                            // The M1 key-auth reply is reduced to status "00" when the device
                            // returned "00" and to "01" otherwise.
                            if (currentCommand == SmitConstant.MSG_TYPE_EX_M1_CARD_KEY_AUTH) {
                                JSONObject json = new JSONObject(data);
                                JSONObject jobj = new JSONObject();
                                if (json.optString("status").equals("00")) {
                                    jobj.put("status", "00");
                                } else {
                                    jobj.put("status", "01");
                                }
                                smitListener.onResponse(currentCommand, jobj.toString());
                            } else {
                                smitListener.onResponse(currentCommand, data);
                                // Over Bluetooth, a looping update resumes after each ordinary
                                // reply, so queued commands alternate one at a time with update
                                // steps; in serial mode only progress replies resend the update.
                                if (updatePending && mode == SmitConstant.COMMUNICATION_MODE_BLUETOOTH) {
                                    exec(SmitConstant.MSG_TYPE_UPDATE_FIRMWARE, pendingUpdateJson);
                                    return;
                                }
                                // When no ordinary command is queued the method returns here, and
                                // any queued cancel codes stay for the progress branch above;
                                // otherwise cancel codes still go before the queued command.
                                if (queuedParams.size() == 0)
                                    return;
                                if (queuedAckCodes.size() == 0) {
                                    exec(queuedCodes.get(0), queuedParams.get(0).get(queuedCodes.get(0)));
                                    queuedParams.remove(0);
                                    queuedCodes.remove(0);
                                } else {
                                    exec(queuedAckCodes.get(0), null);
                                    queuedAckCodes.remove(0);
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
                // This check runs at once on the bridge callback thread, not inside the posted
                // runnable, so the next key is sent without waiting for the main thread. The chain
                // goes 0x11, then 0x12, then 0x13.
                if (currentCommand == SmitConstant.MSG_TYPE_EX_PW_LOAD_WORK_KEY && getStatus(data).equals("00") && getKeyType(data) != 0x13 && posType == 9) { //继续发送下一把工作密钥
                    sendNextKey(data);
                }
            }
        }
    };

    /**
     * Complete BLE frames arrive as bytes and are turned into hex. In raw mode they go straight to
     * the listener, except during the Start handshake, which the page must always handle;
     * otherwise they go to the page.
     */
    private FrameReceiver.Listener bleDataListener = new FrameReceiver.Listener() {

        @Override
        public void onFrame(byte[] value, Object obj) {
            String valueHex = TypeConvert.bytesToHexString(value);
            if (rawMode && currentCommand != SmitConstant.MSG_TYPE_EX_SR_START)
                smitListener.onResponse(currentCommand, valueHex);
            else
                jsBridge.callHandler("MsgFromJava", valueHex);
        }

    };

    /**
     * UART strings: in raw mode they are reported as they stand. Otherwise "timeout" and "0"
     * become status 03 and status 00 replies on the main thread, waking execSync; strings with the
     * zhSetTsk or zhGetTsk markers are replies to setTsk and getTsk; anything else goes to the
     * page.
     */
    private UartClient.UartCallback serialListener = new UartClient.UartCallback() {
        @Override
        public void onData(String data) {
            Log.i(tag, "to MsgFromJava： " + data);
            if (rawMode) {
                smitListener.onResponse(currentCommand, data);
            } else {
                if (data.equals("timeout")) {
                    try {
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    responseReceived = true;
                                    lastResult = "{\"status\":\"03\",\"msg\":\"time out\"}";
                                    tradeSent = false;
                                    smitListener.onResponse(currentCommand, "{\"status\":\"03\",\"msg\":\"time out\"}");
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }
                } else if (data.equals("0")) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                responseReceived = true;
                                lastResult = "{\"status\":\"00\"}";
                                tradeSent = false;
                                smitListener.onResponse(currentCommand, "{\"status\":\"00\"}");
                            } catch (Exception e1) {
                                e1.printStackTrace();
                            }
                        }
                    });
                } else if (data.contains("zhSetTsk")) {
                    // The marker is stripped and the rest is reported directly on the UART
                    // callback thread, without waking execSync.
                    data = data.replaceAll("zhSetTsk", "");
                    smitListener.onResponse(currentCommand, data);
                } else if (data.contains("zhGetTsk")) {
                    data = data.replaceAll("zhGetTsk", "");
                    smitListener.onResponse(currentCommand, data);
                } else {
                    final String frame = data;
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            jsBridge.callHandler("MsgFromJava", frame);
                        }
                    });
                }
            }
        }
    };


    /**
     * Returns true only when params fit the expected shape for cmdCode; unknown codes stay false,
     * so exec reports a param error. Any exception, including a null or malformed params string
     * for a command that parses JSON, is caught and leaves false. Some cases also store fields
     * used later by exec and webListener.
     */
    private boolean validateParams(int cmdCode, String params) {
        boolean validFlag = false;
        try {
            switch (cmdCode) {
                // Commands that take no parameters require params to be exactly null; an empty
                // string or "{}" fails.
                case SmitConstant.SMIT_MSG_TYPE_GET_PUBLIC_KEY:
                    validFlag = params == null;
                    break;
                case 0x0a02:
                    validFlag = params == null;
                    break;
                case SmitConstant.MSG_TYPE_MPOS_GET_RAND:
                    // has() accepts a key whose value is JSON null, while isNull() rejects both a
                    // missing key and a null value, so the has-based checks are looser.
                    validFlag = new JSONObject(params).has("num");
                    break;
                case SmitConstant.MSG_TYPE_MPOS_EXTERNAL_AUTH:
                    validFlag = new JSONObject(params).has("encrypt_data");
                    break;
                case SmitConstant.MSG_TYPE_MPOS_DEVICE_INFO:
                    validFlag = params == null;
                    break;
                case SmitConstant.MSG_TYPE_MPOS_DEVICE_AUTH:
                    validFlag = new JSONObject(params).has("random");
                    break;
                case SmitConstant.MSG_TYPE_EX_IC_SET_TYPE:
                    validFlag = new JSONObject(params).has("card_type");
                    break;
                case SmitConstant.MSG_TYPE_EX_IC_CHECK:
                    validFlag = params == null;
                    break;
                case SmitConstant.MSG_TYPE_EX_IC_POWER_ON:
                    validFlag = new JSONObject(params).has("card_type");
                    break;
                case SmitConstant.MSG_TYPE_EX_IC_POWER_OFF:
                    validFlag = new JSONObject(params).has("card_type");
                    break;
                case SmitConstant.MSG_TYPE_EX_IC_COMMUNICATION:
                    validFlag = !new JSONObject(params).isNull("data");
                    break;
                // Stores card_type for later NFC power-on and M1 commands; optInt gives 0 when the
                // value is not numeric.
                case SmitConstant.MSG_TYPE_EX_NFC_SET_TYPE:
                    JSONObject rJson1 = new JSONObject(params);
                    if (rJson1.has("card_type")) {
                        cardType = rJson1.optInt("card_type");
                        validFlag = true;
                    }
                    break;
                case SmitConstant.MSG_TYPE_EX_NFC_POWER_ON:
                    validFlag = new JSONObject(params).has("card_type");
                    break;
                case SmitConstant.MSG_TYPE_EX_NFC_POWER_OFF:
                    validFlag = params == null;
                    break;
                case SmitConstant.MSG_TYPE_EX_NFC_COMMUNICATION:
                    JSONObject rJson2 = new JSONObject(params);
                    validFlag = !rJson2.isNull("card_type") && !rJson2.isNull("data");
                    break;
                case SmitConstant.MSG_TYPE_EX_SR_READ_DEVICE_INFO:
                    validFlag = params == null;
                    break;
                case SmitConstant.MSG_TYPE_EX_SR_GET_RANDOM:
                    validFlag = !new JSONObject(params).isNull("num");
                    break;
                case SmitConstant.MSG_TYPE_EX_SR_DEVICE_AUTH:
                    validFlag = !new JSONObject(params).isNull("random");
                    break;
                case SmitConstant.MSG_TYPE_EX_SR_EXTERNAL_AUTH:
                    validFlag = params == null;
                    break;
                case SmitConstant.MSG_TYPE_EX_PW_INPUT_SYMMETRIC:
                    JSONObject rJson3= new JSONObject(params);
                    validFlag = !rJson3.isNull("pan") && !rJson3.isNull("timeout");
                    break;
                case SmitConstant.MSG_TYPE_EX_PW_CALCULATE_MAC:
                    // block_data must also be under 1024 characters, as checked by
                    // isBlockDataValid.
                    validFlag = !new JSONObject(params).isNull("block_data") && isBlockDataValid(params);
                    break;
                case SmitConstant.MSG_TYPE_EX_PW_LOAD_WORK_KEY:
                    JSONObject rJson = new JSONObject(params);
                    // Besides the four keys, tmk_index must be an integer from 0 to 9.
                    validFlag = !rJson.isNull("tmk_index") && !rJson.isNull("wkey") && !rJson.isNull("wkey_checksum") && !rJson.isNull("key_type") && isValidTmkIndex(params, true);
                    break;
                case SmitConstant.MSG_TYPE_EX_PBOC_SET_PUBLIC_KEY:
                    JSONObject j = new JSONObject(params);
                    validFlag = !j.isNull("pubkey_data") && !j.isNull("operate");
                    break;
                case SmitConstant.MSG_TYPE_EX_PBOC_SET_AID:
                    JSONObject j7 = new JSONObject(params);
                    validFlag = !j7.isNull("aid_data") && !j7.isNull("operate");
                    break;
                case SmitConstant.MSG_TYPE_EX_PBOC_SET_SIMPLE_PROCESS:
                    validFlag = params == null;
                    break;
                case SmitConstant.MSG_TYPE_EX_PBOC_SET_SECOND_AUTH:
                    JSONObject j9 = new JSONObject(params);
                    validFlag = !j9.isNull("trade_status") && !j9.isNull("tc_flag") && !j9.isNull("data");
                    break;
                case SmitConstant.MSG_TYPE_EX_TM_CANCEL_RESET:
                    validFlag = params == null;
                    break;
                case SmitConstant.MSG_TYPE_EX_TM_GET_FIRMWARE_INFO:
                    validFlag = params == null;
                    break;
                case SmitConstant.MSG_TYPE_EX_ENCRYPT_PIN_WITH_PAN:
                    JSONObject j1 = new JSONObject(params);
                    validFlag = !j1.isNull("PAN") && !j1.isNull("pin");
                    break;
                case SmitConstant.MSG_TYPE_READ_ALL_CARD:
                    JSONObject j2 = new JSONObject(params);
                    // Beyond the required keys, isValidTrade checks the format and range of each
                    // value.
                    validFlag = !j2.isNull("trade_id") && !j2.isNull("trade_time") && !j2.isNull("amount") && !j2.isNull("timeout") && !j2.isNull("trade_type") && isValidTrade(params);
                    break;
                case SmitConstant.MSG_TYPE_GET_TSK:
                    validFlag = new JSONObject(params).has("pub_key");
                    break;
                case SmitConstant.MSG_TYPE_UPDATE_MAIN_KEY:
                    JSONObject j5 = new JSONObject(params);
                    // index must be an integer from 0 to 9.
                    validFlag = !j5.isNull("index") && !j5.isNull("mainKey") && isValidIndex(params);
                    break;
                case SmitConstant.MSG_TYPE_DEVICE_INFO:
                    validFlag = params == null;
                    break;
                case SmitConstant.MSG_TYPE_GET_FIRMWARE_INFO:
                    validFlag = params == null;
                    break;
                case SmitConstant.MSG_TYPE_EX_TM_SET_PARAMETER:
                    // The comparison to null cannot fail once the constructor returns, so the
                    // result depends only on params parsing as a JSON array.
                    validFlag = new JSONArray(params) != null;
                    break;
                case SmitConstant.MSG_TYPE_EX_TM_GET_PARAMETER:
                    validFlag = new JSONArray(params) != null;
                    break;
                case SmitConstant.MSG_TYPE_GET_DEVICE_VOLTAGE:
                    validFlag = params == null;
                    break;
                case SmitConstant.MSG_TYPE_DOWNLOAD_SN_KEY:
                    validFlag = !new JSONObject(params).isNull("key");
                    break;
                case SmitConstant.MSG_TYPE_GET_ENCRYPTED_SN:
                    validFlag = !new JSONObject(params).isNull("device_sn");
                    break;
                case SmitConstant.MSG_TYPE_DATA_CRYPT:
                    validFlag = !new JSONObject(params).isNull("keyIndex") &&
                            !new JSONObject(params).isNull("enOrDec") &&
                            !new JSONObject(params).isNull("cryptData");
                    break;
                case SmitConstant.MSG_TYPE_DISPLAY_TEXT:
                    validFlag = !new JSONObject(params).isNull("text");
                    break;
                case SmitConstant.MSG_TYPE_XLCARD_EXTERNAL_AUTH:
                    validFlag = new JSONObject(params).has("encrypt_data");
                    break;
                case SmitConstant.MSG_TYPE_XLCARD_DEVICE_AUTH:
                    validFlag = new JSONObject(params).has("random");
                    break;
                case SmitConstant.MSG_TYPE_XLCARD_GET_TSK:
                    validFlag = new JSONObject(params).has("pub_key");
                    break;
                case SmitConstant.MSG_TYPE_XLCARD_READ_GAS_CARD:
                    validFlag = !new JSONObject(params).isNull("data");
                    break;
                case SmitConstant.MSG_TYPE_XLCARD_WRITE_GAS_CARD:
                    validFlag = !new JSONObject(params).isNull("data");
                    break;
                case SmitConstant.MSG_TYPE_XLCARD_VERIFY_GAS_CARD:
                    validFlag = !new JSONObject(params).isNull("data");
                    break;
                case SmitConstant.MSG_TYPE_XLCARD_GET_RANDOM:
                    validFlag = new JSONObject(params).has("num");
                    break;
                case SmitConstant.MSG_TYPE_XLCARD_DETECT_GAS_CARD:
                    validFlag = params == null;
                    break;
                case SmitConstant.MSG_TYPE_XLCARD_OPEN_GAS_CARD:
                    validFlag = !new JSONObject(params).isNull("timeout");
                    break;
                case SmitConstant.MSG_TYPE_XLBUSCARD_INIT:
                    JSONObject rJson5 = new JSONObject(params);
                    validFlag = rJson5.has("bus_card_psam_sn") && rJson5.has("bus_card_psam_sn_len") && rJson5.has("bus_card_tn") && rJson5.has("bus_card_tn_len") && rJson5.has("bus_card_key_index");
                    break;
                case SmitConstant.MSG_TYPE_XLBUSCARD_RECORD_QUERY:
                    JSONObject rJson6 = new JSONObject(params);
                    validFlag = rJson6.has("op_type") && rJson6.has("record_type");
                    break;
                case SmitConstant.MSG_TYPE_XLBUSCARD_CHECK:
                    JSONObject rJson7 = new JSONObject(params);
                    validFlag = rJson7.has("op_type") && rJson7.has("terminal_time");
                    break;
                case SmitConstant.MSG_TYPE_XLBUSCARD_RECHARGE_REQUEST:
                    JSONObject rJson8 = new JSONObject(params);
                    validFlag = rJson8.has("op_type") && rJson8.has("value");
                    break;
                case SmitConstant.MSG_TYPE_XLBUSCARD_RECHARGE:
                    JSONObject rJson9 = new JSONObject(params);
                    validFlag = rJson9.has("op_type") && rJson9.has("in_data");
                    break;
                case SmitConstant.MSG_TYPE_XLBUSCARD_SET_COMMUNICATION_TYPE:
                    validFlag = new JSONObject(params).has("type");
                    break;
                case SmitConstant.MSG_TYPE_XLCARD_SYNC_AUTH_KEY:
                    JSONObject rJson10 = new JSONObject(params);
                    validFlag = !rJson10.isNull("key") && !rJson10.isNull("mac");
                    break;
                // block and key are stored only when both are present; exec then builds the NFC
                // data string from them.
                case SmitConstant.MSG_TYPE_EX_M1_CARD_KEY_AUTH:
                    JSONObject jsonT = new JSONObject(params);
                    if (!jsonT.isNull("block") && !jsonT.isNull("key")) {
                        block = jsonT.optInt("block");
                        blockKey = jsonT.optString("key");
                        validFlag = true;
                    }
                    break;
                // readBlock is stored here and compared with the key-auth block in exec before
                // anything is sent.
                case SmitConstant.MSG_TYPE_EX_READ_M1_CARD_BLOCK:
                    JSONObject jsonT2 = new JSONObject(params);
                    if (!jsonT2.isNull("block")) {
                        readBlock = jsonT2.optInt("block");
                        validFlag = true;
                    }
                    break;
                // Stores the target block and the hex data that exec appends to the write command.
                case SmitConstant.MSG_TYPE_EX_WRITE_M1_CARD_BLOCK:
                    JSONObject jsonT3 = new JSONObject(params);
                    if (!jsonT3.isNull("block") && !jsonT3.isNull("data")) {
                        writeBlock = jsonT3.optInt("block");
                        writeData = jsonT3.optString("data");
                        validFlag = true;
                    }
                    break;
                case SmitConstant.MSG_TYPE_MEMORY_CARD_READ:
                    JSONObject jsonT4 = new JSONObject(params);
                    validFlag = !jsonT4.isNull("card_type") && !jsonT4.isNull("position") && !jsonT4.isNull("length");
                    break;
                case SmitConstant.MSG_TYPE_MEMORY_CARD_WRITE:
                    JSONObject jsonT5 = new JSONObject(params);
                    validFlag = !jsonT5.isNull("card_type") && !jsonT5.isNull("position") && !jsonT5.isNull("data");
                    break;
                case SmitConstant.MSG_TYPE_READ_NORMAL_MAG_CARD:
                    JSONObject jsonT6 = new JSONObject(params);
                    validFlag = !jsonT6.isNull("timeout");
                    break;
                case SmitConstant.MSG_TYPE_EX_ALL_CARD_CHECK:
                    JSONObject jsonT7 = new JSONObject(params);
                    validFlag = !jsonT7.isNull("timeout");
                    break;
                case 0x9998:
                    JSONObject jsonU = new JSONObject(params);
                    validFlag = !jsonU.isNull("data");
                    break;
                case 0x9999:
                    JSONObject jsonX = new JSONObject(params);
                    validFlag = !jsonX.isNull("data");
                    break;
                // Firmware updates have two parameter shapes: model 6 passes a file path, and
                // every other model passes the file contents with version fields.
                case SmitConstant.MSG_TYPE_UPDATE_FIRMWARE:
                    JSONObject jsonZ = new JSONObject(params);
                    // The first 8 bytes of the file are compared, as hex and ignoring case, with
                    // the hex form of "SMITMPOS"; a mismatch sets errorCode 2. A file that cannot
                    // be opened throws, which leaves false and errorCode unchanged.
                    if (posType == 6) {
                        if (!jsonZ.isNull("filename") && !jsonZ.isNull("fw_devicename") && !jsonZ.isNull("fw_swversion") && !jsonZ.isNull("fw_hwversion")) {
                            File file = new File(jsonZ.getString("filename"));
                            BufferedInputStream in = new BufferedInputStream(new FileInputStream(file));
                            byte[] buffer = new byte[8];
                            in.read(buffer, 0, 8);
                            if (TypeConvert.bytesToHexString(buffer).equalsIgnoreCase(StringHexUtils.stringToHex("SMITMPOS"))) {
                                validFlag = true;
                            } else {
                                validFlag = false;
                                errorCode = 2;
                            }
                            in.close();
                        }
                    } else {
                        // parseFwVersion reads fw_swversion first, so when it is missing neither
                        // version changes and those from the last firmware-info reply are used.
                        // RecordVerifier returns 0 for a match; model 9 forces 0, and any other
                        // result goes into errorCode.
                        if (!jsonZ.isNull("file_name") && !jsonZ.isNull("file") && !jsonZ.isNull("fw_devicename")) {
                            validFlag = false;
                            parseFwVersion(params);
                            Log.i(tag, "app_version  : " + appVersion + "  hw_version  " + hwVersion);
                            int result = RecordVerifier.verifyRecord(jsonZ.getString("file"), appVersion, hwVersion);
                            if (posType == 9)
                                result = 0;
                            if (result == 0)
                                validFlag = true;
                            else
                                errorCode = result;
                        }
                        // update_type 1 turns on looping mode and stores the full params for
                        // resending; any other value turns it off. This runs even when the checks
                        // above failed, and exec's error path then clears updatePending for a
                        // rejected update.
                        if (jsonZ.has("update_type")) {
                            if (jsonZ.getInt("update_type") == 1) {
                                updatePending = true;
                                pendingUpdateJson = params;
                            } else {
                                updatePending = false;
                            }
                        }
                    }
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return validFlag;
    }

    /**
     * Turns a timeout in seconds into milliseconds with 5 seconds added: 30 gives 35000. A missing
     * or non-integer timeout counts as 0, giving 5000.
     */
    private int getTimeout(String params) {
        int mTimeout = 0;
        try {
            JSONObject j = new JSONObject(params);
            mTimeout = j.getInt("timeout");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return (mTimeout + 5) * 1000;
    }

    @Override
    public boolean scan(long timeout) {
        // Returns false when the Bluetooth manager was never set up, as happens in serial mode, or
        // when the manager reports Bluetooth as disabled.
        if (bluetoothManager != null && bluetoothManager.isEnable()) {
            bluetoothManager.scan(timeout);
            return true;
        } else {
            return false;
        }
    }

    @Override
    public boolean scan() {
        if (bluetoothManager != null && bluetoothManager.isEnable()) {
            bluetoothManager.scan();
            return true;
        } else {
            return false;
        }
    }


    @Override
    public void cancelScan() {
        if (bluetoothManager != null)
            bluetoothManager.cancelScan();
    }

    /**
     * Guards against overlapping connects; it is cleared by the Start reply, connection errors,
     * disconnect and device loss, but not by a successful onDeviceReady when no Start handshake
     * runs.
     */
    private boolean connectPending = false;

    @Override
    public void connect(BluetoothDevice device) {
        // A second connect while one is pending is answered under code -1 with a status 02 body
        // and nothing is started.
        if (connectPending) {
            if (smitListener != null)
                smitListener.onResponse(-1, "{status:02}");
            return;
        } else
            connectPending = true;

        // When the device reports no name, the bonded device with the same address is used in its
        // place; if none matches, the original object is kept.
        String deviceName = device.getName();
        if (deviceName == null) {
            Set<BluetoothDevice> bondDevices = BluetoothAdapter.getDefaultAdapter().getBondedDevices();
            for (BluetoothDevice b : bondDevices) {
                if (b.getAddress().equals(device.getAddress())) {
                    device = b;
                    break;
                }
            }
        }

        if (bluetoothManager != null)
            bluetoothManager.connect(device, false);
    }

    @Override
    public void connect(String address) {
        // Builds a device object from the MAC address through the default adapter and reuses the
        // object-based connect.
        connect(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address));
    }

    @Override
    public void disconnect(String macAddress) {
        if (bluetoothManager != null) {
            // The pending flag is only cleared when a manager exists, that is, after Bluetooth was
            // initialized.
            connectPending = false;
            bluetoothManager.disconnect(macAddress);
        }
    }

    @Override
    public void disconnect() {
        disconnect(null);
    }

    /**
     * Only model 9 with three 40-character keys is accepted. The working key goes out first as
     * key_type 0x11; pinKey and encryptKey are kept for sendNextKey, which sends the encrypt key
     * as 0x12 and then the PIN key as 0x13. Anything else answers param error under the current
     * command.
     */
    @Override
    public void updateWorkingKey(String pinKey, String workingKey, String encryptKey) {
        rawMode = false;
        if (posType == 9 && pinKey.length() == 40 && workingKey.length() == 40 && encryptKey.length() == 40) {
            exec(SmitConstant.MSG_TYPE_EX_PW_LOAD_WORK_KEY, buildKeyJson(workingKey, 0x11));
            this.pinKey = pinKey;
            this.encryptKey = encryptKey;
        } else {
            smitListener.onResponse(currentCommand, "{\"status\":\"07\",\"msg\":\"param error\"}");
        }
    }

    private void sendNextKey(String str) {
        rawMode = false;
        // Picks the next key from the key_type of the reply just received; a reply of 0x13 or any
        // other type ends the chain.
        if (getKeyType(str) == 0x11) {
            BleLog.info(tag, "更新Encrypt密钥成功");
            exec(SmitConstant.MSG_TYPE_EX_PW_LOAD_WORK_KEY, buildKeyJson(encryptKey, 0x12));
        } else if (getKeyType(str) == 0x12) {
            BleLog.info(tag, "更新Pin密钥成功");
            exec(SmitConstant.MSG_TYPE_EX_PW_LOAD_WORK_KEY, buildKeyJson(pinKey, 0x13));
        }
    }

    /**
     * Splits a 40-character key string into 32 characters of key and 8 of checksum: characters 0
     * to 31 become wkey and 32 to 39 become wkey_checksum; tmk_index is always 0.
     */
    private String buildKeyJson(String workingKey, int keyType) {
        JSONObject json = new JSONObject();
        try {
            json.put("tmk_index", 0);
            json.put("wkey_checksum", workingKey.substring(32, 40));
            json.put("wkey", workingKey.substring(0, 32));
            json.put("key_type", keyType);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json.toString();
    }

    /**
     * Returns "" when the string is not JSON or has no status, so callers can compare the result
     * with equals without a null check.
     */
    private String getStatus(String str) {
        String status = "";
        try {
            JSONObject j = new JSONObject(str);
            status = j.getString("status");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return status;
    }

    /**
     * Returns -1 when key_type is missing or not an integer, which matches none of the key types
     * the chain checks for.
     */
    private int getKeyType(String str) {
        int keyType = -1;
        try {
            JSONObject j = new JSONObject(str);
            keyType = j.getInt("key_type");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return keyType;
    }

    /**
     * app_version is read first, so when it is missing neither stored version changes.
     */
    private void parseAppVersion(String data) {
        try {
            JSONObject json = new JSONObject(data);
            appVersion = json.getString("app_version");
            hwVersion = json.getString("hw_version");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void parseFwVersion(String params) {
        try {
            JSONObject json = new JSONObject(params);
            appVersion = json.getString("fw_swversion");
            hwVersion = json.getString("fw_hwversion");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Looping-update state: set from update_type 1 in validateParams; cleared when an update
     * request is rejected, when a progress reply has a non-"00" status or reaches schedule "100",
     * or when the device is lost.
     */
    private boolean updatePending = false;
    private String pendingUpdateJson = "";


    /**
     * Accepts integers from 0 to 9 inclusive; a missing or non-integer index is rejected.
     */
    private boolean isValidIndex(String params) {
        boolean validFlag = false;
        try {
            int index = new JSONObject(params).getInt("index");
            if (index > -1 && index < 10)
                validFlag = true;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return validFlag;
    }

    private boolean isValidTmkIndex(String params, boolean enc) {
        boolean validFlag = false;
        try {
            // Same 0 to 9 range, applied to tmk_index.
            int index = new JSONObject(params).getInt("tmk_index");
            if (index > -1 && index < 10)
                validFlag = true;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return validFlag;
    }

    /**
     * trade_time must parse strictly as yyyyMMddHHmmss, amount must be positive with at most two
     * decimals, timeout positive, trade_type 1, 2, 0x21 or 0x22, trade_id a positive integer, and
     * is_encrypt absent, 0 or 1. A non-numeric trade_id throws NumberFormatException, which is not
     * caught here but in validateParams, giving the same false.
     */
    private boolean isValidTrade(String params) {
        JSONObject j;
        boolean validFlag = false;
        try {
            j = new JSONObject(params);

            String tradeId = j.getString("trade_id");
            BigInteger tradeIdNumber = new BigInteger(tradeId);
            BigInteger zero = BigInteger.valueOf(0L);

            String tradeTime = j.getString("trade_time");
            Double amount = j.getDouble("amount");
            int isEnc = 0;
            int timeout = j.getInt("timeout");
            int tradeType = j.getInt("trade_type");

            if (!j.isNull("is_encrypt"))
                isEnc = j.getInt("is_encrypt");

            validFlag = isValidDate(tradeTime) && countDecimals(amount) <= 2
                    && timeout > 0 && ((tradeType > 0 && tradeType < 3) || (tradeType > 0x20 && tradeType < 0x23))
                    && amount > 0 && tradeIdNumber.compareTo(zero) > 0
                    && ((isEnc == 0) || (isEnc == 1));

        } catch (JSONException e) {
            validFlag = false;
        }

        return validFlag;
    }

    /**
     * Limits block_data to fewer than 1024 characters; a missing key is rejected.
     */
    private boolean isBlockDataValid(String params) {
        boolean validFlag = false;
        try {
            String blockData = new JSONObject(params).getString("block_data");
            if (blockData.length() < 1024)
                validFlag = true;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return validFlag;
    }

    /**
     * Reflects the connected flag only; onDeviceLost clears it, and nothing here queries the link
     * itself.
     */
    @Override
    public boolean isConnected() {
        BleLog.trace(tag, "getConnect = " + connected);
        return connected;
    }

    private static boolean isValidDate(String str) {
        boolean convertSuccess = true;
        // 指定日期格式为yyyyMMddHHmmss，严格校验
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
        try {
            // Strict parsing rejects out-of-range fields such as month 13 or hour 25 instead of
            // rolling them over.
            format.setLenient(false);
            format.parse(str);
        } catch (ParseException e) {
            convertSuccess = false;
        }
        return convertSuccess;
    }

    /**
     * Counts the characters after the dot in Double.toString: 12.5 gives "12.5", dot at index 2, 4
     * - 1 - 2 = 1; a whole amount such as 12 gives "12.0", which counts as 1.
     */
    private int countDecimals(Double a) {
        int decNum = 0;
        String tempStr = a.toString();
        int dotIndex = tempStr.indexOf(".");
        if (dotIndex > 0)
            decNum = tempStr.length() - 1 - dotIndex;
        BleLog.debug(tag, "getNumberDecimalDigits: " + decNum);
        return decNum;
    }

    /**
     * Sends the hex or string data to the device as it stands, bypassing the page, and turns on
     * raw mode so the device's reply goes to the listener under cmdCode without being interpreted.
     */
    @Override
    public void sendMsgTest(int cmdCode, String data) {
        currentCommand = cmdCode;
        rawMode = true;
        if (mode == SmitConstant.COMMUNICATION_MODE_BLUETOOTH)
            bluetoothManager.write(HexUtils.fromHex(data), connectedDevice.getAddress());
        else if (mode == SmitConstant.COMMUNICATION_MODE_SERIAL_PORT)
            serialPort.sendData(data);
    }

    @Override
    public boolean isLost() {
        // Reads the manager's isLost field; the manager only exists after start() in Bluetooth
        // mode.
        return bluetoothManager.isLost;
    }

    @Override
    public void setUseBlueToothType(int type) {
        bluetoothManager.setUseBlueToothType(type);
    }

    /**
     * Computes a MAC over serverData with sessMacKey, then encrypts that MAC with triple DES under
     * sessEncryptKey; every input and the result are hex strings.
     */
    @Override
    public String xlcardExternalAuth(String serverData, String sessMacKey, String sessEncryptKey) {
        byte[] mac = TripleDesUtils.computeMac(TypeConvert.hexStringToBytes(serverData), TypeConvert.hexStringToBytes(sessMacKey));
        return TypeConvert.bytesToHexString(DESUtils.tdes_encrypt(mac, TypeConvert.hexStringToBytes(sessEncryptKey)));
    }

    /**
     * Computes a MAC of deviceJson under sessMacKey, then a MAC of that under verifyMacKey, and
     * decrypts the result with the first 32 hex characters of macKey. Hex characters 12 to 27 of
     * the plaintext must equal verifyMacKey, ignoring case, for a return of 0; anything else
     * returns -1.
     */
    @Override
    public int xlbDeviceAuth(String deviceJson, String sessMacKey, String verifyMacKey, String macKey) {
        byte[] mac = TripleDesUtils.computeMac(TypeConvert.hexStringToBytes(deviceJson), TypeConvert.hexStringToBytes(sessMacKey));
        byte[] hexs = TripleDesUtils.computeMac(mac, TypeConvert.hexStringToBytes(verifyMacKey));
        byte[] data = DESUtils.tdes_decrypt(hexs, TypeConvert.hexStringToBytes(macKey.substring(0, 32)));
        String dataHex = TypeConvert.bytesToHexString(data).substring(12, 28).toLowerCase();
        if (dataHex.equals(verifyMacKey.toLowerCase()))
            return 0;
        return -1;
    }

    @Override
    public String xlbSyncAuthKey(String tripleDesKey, String aid10, String encryptSessionKey, String sessMacKey, String aid09) {
        String ret = "";
        // The key-encryption key comes from two MAC steps: tripleDesKey under encryptSessionKey,
        // then that result under sessMacKey.
        byte[] temp = TripleDesUtils.computeMac(TypeConvert.hexStringToBytes(tripleDesKey), TypeConvert.hexStringToBytes(encryptSessionKey));
        byte[] kek = TripleDesUtils.computeMac(temp, TypeConvert.hexStringToBytes(sessMacKey));

        byte[] newAid10 = TripleDesUtils.computeMac(TypeConvert.hexStringToBytes(aid10), TypeConvert.hexStringToBytes(encryptSessionKey));
        byte[] newAid09 = TripleDesUtils.computeMac(TypeConvert.hexStringToBytes(aid09), TypeConvert.hexStringToBytes(encryptSessionKey));


        // The plaintext is a fixed hex prefix, the two derived AID values and a fixed hex suffix;
        // it is encrypted under the derived key.
        String dataHex = "23100182" + TypeConvert.bytesToHexString(newAid10) + TypeConvert.bytesToHexString(newAid09) + "80000000";

        byte[] data = TripleDesUtils.tripleDesEncrypt(kek, TypeConvert.hexStringToBytes(dataHex));

        // The MAC covers another fixed hex prefix followed by the ciphertext and is computed under
        // the same derived key; both values are returned as hex in JSON.
        String mac = "A102002C" + TypeConvert.bytesToHexString(data);
        String macHex = TripleDesUtils.macHex(mac, TypeConvert.bytesToHexString(kek));

        JSONObject j = new JSONObject();
        try {
            j.put("encrypt_data", TypeConvert.bytesToHexString(data));
            j.put("mac", macHex);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return j.toString();
    }

    /**
     * Builds an RSA private key from the modulus and private exponent, decrypts the hex cardSn and
     * returns the last 32 characters of the result. An empty or null result, a result shorter than
     * 32 characters, or any other exception gives "".
     */
    @Override
    public String xlbGetTsk(String cardSn, String modulus, String privateExponent) {
        String result;
        try {
            RSAPrivateKey privateKey = RsaUtils.buildPrivateKey(modulus, privateExponent);
            result = RsaUtils.decryptRsa(TypeConvert.hexStringToBytes(cardSn), privateKey);

            if (result != null && !result.equals("")) {
                return result.substring(result.length() - 32, result.length());
            } else {
                return "";
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Only a 32-character value is sent; the UART reply carries the zhSetTsk marker and reaches
     * the listener through serialListener. serialPort exists only after start() in serial mode.
     */
    public void setTsk(int cmdCode, String str) {
        if (str.length() != 32) {
            smitListener.onResponse(cmdCode, "{\"status\":\"07\",\"msg\":\"param error\"}");
        } else {
            currentCommand = cmdCode;
            serialPort.sendCommand("zhSetTsk", str);
        }

    }

    public void getTsk(int cmdCode) {
        // The reply comes back with the zhGetTsk marker, which serialListener strips before
        // reporting it under this code.
        currentCommand = cmdCode;
        serialPort.sendCommand("zhGetTsk", "");
    }

    /**
     * Posted 500 ms ahead each time exec queues a command during a looping update. A JSON reply
     * removes every pending copy; if none arrives in time, the first copy to run marks nothing as
     * pending and drops all queued commands and cancel codes, so they are never sent.
     */
    public Runnable clearQueueTask = new Runnable() {
        @Override
        public void run() {
            execPending = false;
            lastCommand = 0;
            queuedParams.clear();
            queuedCodes.clear();
            queuedAckCodes.clear();
        }
    };
}
