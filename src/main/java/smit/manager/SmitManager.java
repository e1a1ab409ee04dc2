/*
 * Drives a Bluetooth card terminal through a single shared Smit instance. Public methods record a
 * listener and the current operation, build a JSON request and post it to a main-looper Handler,
 * which calls smit. Replies arrive in onSmitListener, which reads the JSON status ("00" is
 * success) and routes each command code to a stored listener, using shared flags such as keyType,
 * isPBOC, isBalance, isTimeOut and currentOperation. init must run before anything else, and a
 * card flow goes waitingCard, then startPBOC (track2 encryption, EMV result, PIN entry), then
 * onlineDataProcess. Cancels repeat every three seconds until answered, and each disconnect clears
 * session state through reSet.
 */
package smit.manager;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import smit.app.lib.Smit;
import smit.app.lib.TypeConvert;
import smit.manager.common.ErrCode;
import smit.manager.common.InputPinParameter;
import smit.manager.common.MPosDeviceInfo;
import smit.manager.common.MPosEMVProcessResult;
import smit.manager.common.OnlineDataProcessOption;
import smit.manager.common.OnlineDataProcessResult;
import smit.manager.common.PBOCOnlineData;
import smit.manager.common.StartPBOCParam;
import smit.manager.common.StartPBOCResult;
import smit.manager.impl.AddAidListener;
import smit.manager.impl.AddPubKeyListener;
import smit.manager.impl.CalcMacListener;
import smit.manager.impl.DeviceSearchListener;
import smit.manager.impl.EMVProcessListener;
import smit.manager.impl.GetDeviceInfoListener;
import smit.manager.impl.GetPANListener;
import smit.manager.impl.GetTrackDataCipherListener;
import smit.manager.impl.InputPinListener;
import smit.manager.impl.LoadMacKeyListener;
import smit.manager.impl.LoadMainKeyListener;
import smit.manager.impl.LoadPinKeyListener;
import smit.manager.impl.LoadTrackKeyListener;
import smit.manager.impl.OpenDeviceListener;
import smit.manager.impl.PBOCOnlineDataProcessListener;
import smit.manager.impl.PBOCStartListener;
import smit.manager.impl.PBOCStopListener;
import smit.manager.impl.WaitingCardListener;

/**
 * getInstance creates one instance lazily, and every field below is shared by all callers and by
 * the response callbacks. An operation started before the previous one has answered overwrites its
 * listener, flags and currentOperation.
 */
public class SmitManager {

    private final String TAG = "SmitManager";
    /**
     * Application context stored by init and read when the INIT message builds the Smit instance.
     */
    private Context context;
    /**
     * Set by checkPermission and cast to Activity when CHECK_PERMISSION is handled, then cleared.
     * A context that is not an Activity fails that cast on the main thread.
     */
    private Context checkContext = null;
    /**
     * Private so that getInstance is the only way to obtain the object.
     */
    private SmitManager(){
    }
    /**
     * Creates the shared instance on the first call and returns the same object afterwards. No
     * terminal setup happens here; init has to be called separately.
     */
    public static SmitManager getInstance() {
        if (smitManager == null){
            smitManager = new SmitManager();
        }
        return smitManager;
    }

    private static SmitManager smitManager = null;
    /**
     * Null until the INIT message has run on the handler. Every other handler case calls into it,
     * so init must be processed before any other request.
     */
    private Smit smit = null;
    /**
     * Each listener field keeps the last non-null listener passed to its public method. Passing
     * null reuses the previous listener, and reSet leaves all of them in place.
     */
    private AddAidListener addAidListener = null;
    private AddPubKeyListener addPubKeyListener = null;
    private CalcMacListener calcMacListener = null;
    private DeviceSearchListener deviceSearchListener = null;
    private EMVProcessListener emvProcessListener = null;
    private GetDeviceInfoListener getDeviceInfoListener = null;
    private GetPANListener getPANListener = null;
    private GetTrackDataCipherListener getTrackDataCipherListener;
    private InputPinListener inputPinListener = null;
    private LoadMainKeyListener loadMainKeyListener = null;
    private LoadMacKeyListener loadMacKeyListener = null;
    private LoadPinKeyListener loadPinKeyListener = null;
    private LoadTrackKeyListener loadTrackKeyListener = null;
    private OpenDeviceListener openDeviceListener = null;
    private PBOCOnlineDataProcessListener pbocOnlineDataProcessListener = null;
    private PBOCStartListener pbocStartListener = null;
    private PBOCStopListener pbocStopListener = null;
    private WaitingCardListener waitingCardListener = null;

    /**
     * Key type of the last load request (0x11 track, 0x12 PIN, 0x13 MAC). It picks the listener
     * for the shared MSG_TYPE_EX_PW_LOAD_WORK_KEY response.
     */
    private int keyType = 0;

    /**
     * Code of the last operation started (LOADPINKEY to STOPPBOC, or 0 after reSet). A cancel
     * response with no flag set reports -1 to this operation's listener. The MSG_TYPE_DATA_CRYPT
     * response uses it to tell getTrackDataCipher from startPBOC, and a lost link reports to
     * calcMacListener only when it is CALCMAC.
     */
    private int currentOperation = 0;

    /**
     * Last MSG_TYPE_READ_ALL_CARD response, stored whatever its status. The PAN, track, PBOC and
     * PIN steps read PAN, track2, track3, card_seq_No, field_data and card_tag from it.
     * getPANPlain, getTrackDataCipher and startPBOC read its status first. While the object is
     * empty that read throws JSONException, which they only log.
     */
    private JSONObject readCardJson = new JSONObject();
    private boolean isPBOC = false;
    /**
     * Set by PBOCStop so that the next cancel response calls pbocStopListener.onPBOCStopSuccess
     * instead of reporting the per-operation -1 error.
     */
    private boolean isPBOCStop = false;

    /**
     * Operation codes stored in currentOperation. The value 0 means none and is what reSet
     * restores.
     */
    private final int LOADPINKEY = 2;
    private final int LOADMACKEY = 3;
    private final int LOADTRACKKEY = 4;
    private final int ADDAID = 5;
    private final int ADDPUBKEY = 6;
    private final int WAITINGCARD = 7;
    private final int GETPANPLAIN = 8;
    private final int GETTRACKDATA = 9;
    private final int STARTPBOC = 10;
    private final int INPUTPIN = 11;
    private final int CALCMAC = 12;
    private final int ONLINEDATA = 13;
    private final int STOPPBOC = 14;

    /**
     * Internal handler message codes. They share one switch with the Smit command codes in
     * handleMessage, so each must differ from every Smit.MSG_TYPE value used there.
     */
    private final int INIT = -100;
    private final int CHECK_PERMISSION = -101;
    private final int PAN_PLAIN = -103;
    private final int TRACK_DATA_CIPHER = -104;
    private final int CONNECT_ADDRESS = -105;
    private final int DISCONNECT = -106;
    private final int SCAN = -107;
    private final int CANCEL_SCAN = -108;

    /**
     * Online response bytes accepted by onlineDataProcess. They are handed back in the
     * OnlineDataProcessResult when the second authorisation succeeds.
     */
    private byte[] result_auth = null;
    /**
     * Set when a card read answers "58" with card_tag 1. The cancel response that follows then
     * reports error 0 to waitingCardListener and clears the flag.
     */
    private boolean isFallback = false;
    /**
     * True only between sending the track2 encryption for getTrackDataCipher and receiving its
     * response. This lets the first MSG_TYPE_DATA_CRYPT answer be read as track2 and the second as
     * track3.
     */
    private boolean isTrack2 = false;
    /**
     * Set just before the cancel that a "92" card read or PIN answer triggers. That cancel
     * response clears it and reports nothing, so the listener, already told about "92", does not
     * get a second error of -1.
     */
    private boolean isTimeOut = false;

    /**
     * Reason for the next disconnect: 1 from closeDevice and 3 from breakOpenProcess, overwritten
     * with 2 when smit.isLost() reports a lost link. onDeviceDisconnect picks its callback from
     * this value, and reSet returns it to 0.
     */
    private int disconnectType = 0;

    /**
     * Address and time of the last openDevice call. onError uses them to reconnect to the same
     * address while less than timeOut has passed.
     */
    private String checkAddress = "";
    private long startTime = 0;

    /**
     * Encrypted track results collected across the two MSG_TYPE_DATA_CRYPT responses of
     * getTrackDataCipher.
     */
    private String encryptTrack2 = "";
    private String encryptTrack3 = "";
    /**
     * field_data of the card read, saved after a successful PIN step in startPBOC.
     * onlineDataProcess refuses online data whose hex equals it.
     */
    private String ic55Field = "";
    /**
     * True for a zero-amount read. The PIN success branch then sends a cancel straight to the
     * handler, not through cancelTrade, so the flag survives into the cancel response, which only
     * clears it.
     */
    private boolean isBalance = false;

    /**
     * Default AID templates that addAid merges with caller data. They are updated in place and
     * reSet does not restore them, so each addAid call for the same AID builds on the result of
     * the previous one.
     */
    private String aid1 = "9F0607A00000000310109F01060000000000019F090200209F150200019F160811223344556677889F4E12D2F8C1AAC9CCCEF1C9EEDBDAB7D6B9ABCBBEDF1105CC00000000DF13050000000000DF1205CC00000000DF14039f3704DF150400009C40DF160132DF170114DF1801019F1B04000186A09F1C0811223344556677885F2A0201565F3601029F3C0201569F3D01029F1D0101DF010100DF1906000999999999DF2006000999999999DF21060009999999999F7B06000999999999";
    private String aid2 = "9F0607A00000033301019F01060000000000019F090200209F150200019F160811223344556677889F4E12D2F8C1AAC9CCCEF1C9EEDBDAB7D6B9ABCBBEDF1105CC00000000DF13050000000000DF1205CC00000000DF14039f3704DF150400009C40DF160132DF170114DF1801019F1B04000186A09F1C0811223344556677885F2A0201565F3601029F3C0201569F3D01029F1D0101DF010100DF1906000999999999DF2006000999999999DF21060009999999999F7B06000999999999";

    /**
     * Reconnect window in milliseconds: 30 * 1000 = 30000. onError retries a -1 error only within
     * 30 s of openDevice.
     */
    private final long timeOut = 30 * 1000;

    /**
     * 初始化SDK
     * @param context
     */
    public void init(Context context)  {
        // A null context is ignored. Once the Smit instance exists, further calls do nothing, so
        // the first init to complete fixes the context.
        if (context == null)
            return;
        if (smit != null)
            return;

        this.context = context;
        // Creation is deferred to the main-looper handler, so smit stays null until that message
        // runs.
        handler.sendEmptyMessage(INIT);
    }

    /**
     * 检查蓝牙权限
     * @param checkContext
     */
    public void checkPermission(Context checkContext) {
        // The stored context is used, cast to Activity, when the handler runs CHECK_PERMISSION.
        this.checkContext = checkContext;
        handler.sendEmptyMessage(CHECK_PERMISSION);
    }

    /**
     * 设备搜索
     * @param deviceSearchListener
     * @param timeout 超时时间，回调搜索完成
     */
    public void startSearchDev(DeviceSearchListener deviceSearchListener, int scanType, long timeout) {
        if (null != deviceSearchListener)
            this.deviceSearchListener = deviceSearchListener;

        // The long timeout is boxed into message.obj as a Long, which the SCAN case unboxes with a
        // (long) cast. scanType is not sent anywhere.
        Message message = handler.obtainMessage();
        message.what = SCAN;
        message.obj = timeout;
        handler.sendMessage(message);
    }

    /**
     * 停止搜索
     */
    public void stopSearchDev() {
        // The cancel runs on the main thread through the CANCEL_SCAN message, in order behind any
        // queued scan request.
        handler.sendEmptyMessage(CANCEL_SCAN);
    }

    /**
     * 打开设备
     * @param address 设备地址
     * @param openDeviceListener
     */
    public void openDevice(int connType, String address, OpenDeviceListener openDeviceListener) {
        //先取消停止交易的任务
        handler.removeCallbacks(runnableCancel);
        // removeCallbacks drops a pending cancel resend, and removeMessages drops queued cancel
        // messages. This stops the three-second cancel retry loop from running into the new
        // connection.
        handler.removeMessages(Smit.MSG_TYPE_EX_TM_CANCEL_RESET);
        // Only connType 2 is handled. Any other value returns with no callback.
        if (connType != 2){
            return;
        }
        if (null != openDeviceListener) {
            this.openDeviceListener = openDeviceListener;
        }
        // Remembered for the automatic reconnect in onError.
        checkAddress = address;

        Message message = handler.obtainMessage();
        message.obj = address;
        message.what = CONNECT_ADDRESS;
        handler.sendMessage(message);

        // Taken after the connect message is queued. onError measures from this time to decide
        // whether a -1 error may still trigger a reconnect.
        startTime = System.currentTimeMillis();
    }

    /**
     * 中断设备连接
     */
    public void breakOpenProcess() {
        // disconnectType 3 makes onDeviceDisconnect report openDeviceListener.onError(3, ...)
        // instead of a lost connection.
        disconnectType = 3;
        handler.sendEmptyMessage(DISCONNECT);
    }

    /**
     * 断开蓝牙连接
     */
    public void closeDevice(){
        // disconnectType 1 makes onDeviceDisconnect report onLoseConnect(1, device), unless smit
        // reports the link as lost first.
        disconnectType = 1;
        handler.sendEmptyMessage(DISCONNECT);
    }

    /**
     * 获取设备信息
     */
    public void getDeviceInfo(GetDeviceInfoListener getDeviceInfoListener) {
        if (getDeviceInfoListener != null)
            this.getDeviceInfoListener = getDeviceInfoListener;
        // The response is handled in the MSG_TYPE_EX_SR_READ_DEVICE_INFO case of onSmitListener.
        handler.sendEmptyMessage(Smit.MSG_TYPE_EX_SR_READ_DEVICE_INFO);
    }

    /**
     * 装载密钥
     */
    public void loadPinKey(Byte mkeyindex, byte[] keydata, LoadPinKeyListener listener) {
        // Recorded before validation, so a plain cancel while this request is pending reports -1
        // to loadPinKeyListener.
        currentOperation = LOADPINKEY;
        if (listener != null) {
            this.loadPinKeyListener = listener;
        }
        // keydata must be exactly 20 bytes: bytes 0 to 15 are the work key and bytes 16 to 19 are
        // its checksum. Any other length calls onError(-5) on the stored listener without
        // contacting the terminal.
        if (keydata.length != 20) {
            loadPinKeyListener.onError(-5,"length error");
            return;
        }else{
            // Example: a 20-byte keydata yields a 32-character hex wkey and an 8-character hex
            // wkey_checksum.
            byte[] keybyte = Arrays.copyOfRange(keydata, 0,16);
            byte[] wkey_chk = Arrays.copyOfRange(keydata, 16,20);
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("tmk_index",mkeyindex.intValue());
                jsonObject.put("wkey_checksum", TypeConvert.bytesToHexString(wkey_chk));
                jsonObject.put("wkey", TypeConvert.bytesToHexString(keybyte));
                jsonObject.put("key_type",Smit.Update_WorkKey_Pin);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // PIN, MAC and track keys share response command MSG_TYPE_EX_PW_LOAD_WORK_KEY. keyType
            // alone routes that result to the matching listener, so starting a second load before
            // the first response arrives redirects the first result.
            keyType = Smit.Update_WorkKey_Pin;
            Message message = handler.obtainMessage();
            message.what = Smit.MSG_TYPE_EX_PW_LOAD_WORK_KEY;
            message.obj = jsonObject.toString();
            handler.sendMessage(message);
        }
    }

    /**
     * 装载密钥
     */
    public void loadMacKey(Byte mkeyindex, byte[] keydata, LoadMacKeyListener listener) {
        // Same 20-byte layout and length rule as loadPinKey. Only key_type, and so the listener
        // the shared response reaches, differ.
        currentOperation = LOADMACKEY;
        if (listener != null) {
            this.loadMacKeyListener = listener;
        }
        if (keydata.length != 20) {
            loadMacKeyListener.onError(-5,"length error");
            return;
        }else{
            byte[] keybyte = Arrays.copyOfRange(keydata, 0,16);
            byte[] wkey_chk = Arrays.copyOfRange(keydata, 16,20);
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("tmk_index",mkeyindex.intValue());
                jsonObject.put("wkey_checksum", TypeConvert.bytesToHexString(wkey_chk));
                jsonObject.put("wkey", TypeConvert.bytesToHexString(keybyte));
                jsonObject.put("key_type",Smit.Update_WorkKey_MAC);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            keyType = Smit.Update_WorkKey_MAC;
            Message message = handler.obtainMessage();
            message.what = Smit.MSG_TYPE_EX_PW_LOAD_WORK_KEY;
            message.obj = jsonObject.toString();
            handler.sendMessage(message);
        }
    }

    /**
     * 装载密钥
     */
    public void loadTrackKey(Byte mkeyindex, byte[] keydata, LoadTrackKeyListener listener) {
        // Same layout as loadPinKey, tagged Smit.Update_WorkKey_Encrypt, so the shared work-key
        // response goes to loadTrackKeyListener.
        currentOperation = LOADTRACKKEY;
        if (listener != null) {
            this.loadTrackKeyListener = listener;
        }
        if (keydata.length != 20) {
            loadTrackKeyListener.onError(-5,"length error");
            return;
        }else{
            byte[] keybyte = Arrays.copyOfRange(keydata, 0,16);
            byte[] wkey_chk = Arrays.copyOfRange(keydata, 16,20);
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("tmk_index",mkeyindex.intValue());
                jsonObject.put("wkey_checksum", TypeConvert.bytesToHexString(wkey_chk));
                jsonObject.put("wkey", TypeConvert.bytesToHexString(keybyte));
                jsonObject.put("key_type",Smit.Update_WorkKey_Encrypt);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            keyType = Smit.Update_WorkKey_Encrypt;
            Message message = handler.obtainMessage();
            message.what = Smit.MSG_TYPE_EX_PW_LOAD_WORK_KEY;
            message.obj = jsonObject.toString();
            handler.sendMessage(message);
        }
    }

    /**
     * 装载主密钥
     */
    public void loadMainKey(Byte mkeyindex, byte[] keydata, LoadMainKeyListener listener) {
        if (listener != null) {
            this.loadMainKeyListener = listener;
        }
        // Same 20-byte rule as loadPinKey; the 16 key bytes go out as mainKey under its index.
        if (keydata.length != 20) {
            loadMainKeyListener.onError(-5,"length error");
            return;
        }else{
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("index",mkeyindex.intValue());
                // Only the first 16 bytes go out; bytes 16 to 19 are not sent for the main key.
                jsonObject.put("mainKey", TypeConvert.bytesToHexString(Arrays.copyOfRange(keydata, 0,16)));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            Message message = handler.obtainMessage();
            message.what = Smit.MSG_TYPE_UPDATE_MAIN_KEY;
            message.obj = jsonObject.toString();
            handler.sendMessage(message);
        }
    }

    /**
     * 添加AID
     */
    public void addAid(byte[] aiddata, AddAidListener listener) {
        // Set so that a plain cancel while this request is pending reports -1 to addAidListener.
        currentOperation = ADDAID;
        if (listener != null) {
            this.addAidListener = listener;
        }
        String s = TypeConvert.bytesToHexString(aiddata);
        String tag = "";
        String value = "";
        int len = 0;
        // Input containing one of the two fixed markers is merged into aid1 or aid2. Input
        // containing neither is sent unchanged.
        if(s.contains("9F0607A0000000031010")){
            // Walks s entry by entry: 4 hex characters of tag, 2 of length in bytes, then length*2
            // characters of data. Example: "ABCD0201FF" gives tag "ABCD", len 2 and value "0201FF"
            // (length plus data). i then advances by 6 + 4 = 10 to the next entry.
            for(int i = 0; i < s.length(); ){
                len = TypeConvert.hexStringToInt(s.substring(i + 4, i + 6));
                tag = s.substring(i, i + 4);
                value = s.substring(i+4,i+4+len*2+2);
                // When the tag already occurs in aid1, the length and data after its first
                // occurrence are replaced by the new value. Otherwise tag and value are appended
                // at the end.
                if(aid1.contains(tag)){
                    int index = aid1.indexOf(tag);
                    int len1 = TypeConvert.hexStringToInt(aid1.substring(index + 4, index + 6));
                    String old_value = aid1.substring(index+4, index+4+len1*2+2);
                    // old_value holds the old length plus data, so its length tells how many
                    // characters follow the tag and are cut. An old length byte of 01 covers 4
                    // characters.
                    aid1 = aid1.substring(0, index + 4) + value + aid1.substring(index + 4 + old_value.length());
                }else {
                    aid1 = aid1+tag+value;
                }
                i = i+6+len*2;
            }
            // The whole merged template is sent, not just the caller's entries.
            s = aid1;
        }else if(s.contains("9F0607A0000003330101")){
            // Same merge as the branch above, applied to aid2.
            for(int i = 0; i < s.length(); ){
                len = TypeConvert.hexStringToInt(s.substring(i + 4, i + 6));
                tag = s.substring(i, i + 4);
                value = s.substring(i+4,i+4+len*2+2);
                if(aid2.contains(tag)){
                    int index = aid2.indexOf(tag);
                    int len1 = TypeConvert.hexStringToInt(aid2.substring(index + 4, index + 6));
                    String old_value = aid2.substring(index+4, index+4+len1*2+2);
                    aid2 = aid2.substring(0, index + 4) + value + aid2.substring(index + 4 + old_value.length());
                }else {
                    aid2 = aid2+tag+value;
                }
                i = i+6+len*2;
            }
            s = aid2;
        }

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("operate",2);
            jsonObject.put("aid_data",s);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Message message = handler.obtainMessage();
        message.what = Smit.MSG_TYPE_EX_PBOC_SET_AID;
        message.obj = jsonObject.toString();
        handler.sendMessage(message);
    }

    /**
     * 公钥下载
     */
    public void addPubKey(byte[] keydata, AddPubKeyListener listener) {
        // keydata is sent as hex in pubkey_data without any length check; the terminal's status
        // decides success.
        currentOperation = ADDPUBKEY;
        if (listener != null) {
            this.addPubKeyListener = listener;
        }
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("operate",2);
            jsonObject.put("pubkey_data", TypeConvert.bytesToHexString(keydata));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Message message = handler.obtainMessage();
        message.what = Smit.MSG_TYPE_EX_PBOC_SET_PUBLIC_KEY;
        message.obj = jsonObject.toString();
        handler.sendMessage(message);
    }

    /**
     * 等待卡片
     */
    public void waitingCard(String amount, int timeout, WaitingCardListener listener) {
        // Starts a read that the MSG_TYPE_READ_ALL_CARD response finishes. That response also
        // replaces readCardJson, which the later PAN, track and PBOC calls depend on.
        currentOperation = WAITINGCARD;
        // amount must be a decimal integer string; Long.parseLong throws NumberFormatException
        // otherwise. It is treated as cents, so "1234" is sent as 12.34.
        double tradeamt = Long.parseLong(amount);
        if (listener != null) {
            this.waitingCardListener = listener;
        }
        JSONObject jsonObject = new JSONObject();
        Date dt = new Date();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
        // trade_id and trade_time are the same 14-digit local yyyyMMddHHmmss string.
        String tradeid = sdf.format(dt);
        int tradeType = 1;
        // A zero amount switches trade_type to 2 and marks a balance query. That makes the PIN
        // step cancel the session once it succeeds. Any other amount clears the mark.
        isBalance = false;
        // The amount is compared after parsing, so "0" and "000" both count as a balance query.
        if(tradeamt == 0){
            tradeType = 2;
            isBalance = true;
        }
        try {
            jsonObject.put("trade_id",tradeid);
            jsonObject.put("trade_time",tradeid);
            jsonObject.put("amount",tradeamt/100);
            // timeout is in milliseconds and is sent in whole seconds by integer division: 30000
            // becomes 30, and anything under 1000 becomes 0.
            jsonObject.put("timeout",timeout/1000);
            jsonObject.put("trade_type",tradeType);
            jsonObject.put("is_encrypt",0);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Message message = handler.obtainMessage();
        message.what = Smit.MSG_TYPE_READ_ALL_CARD;
        message.obj = jsonObject.toString();
        handler.sendMessage(message);
    }

    /**
     * 获取明文PAN
     * @param listener
     */
    public void getPANPlain(GetPANListener listener) {
        // No terminal request is made; the PAN_PLAIN handler case answers from readCardJson.
        currentOperation = GETPANPLAIN;
        if (listener != null) {
            this.getPANListener = listener;
        }
        handler.sendEmptyMessage(PAN_PLAIN);

    }

    /**
     * Encrypts track2 and then, if the card read has one, track3. Both are reported through
     * onGetTrackDataCipherSucc once the last response arrives.
     */
    public void getTrackDataCipher(GetTrackDataCipherListener listener){
        currentOperation = GETTRACKDATA;
        if (listener != null) {
            this.getTrackDataCipherListener = listener;
        }
        handler.sendEmptyMessage(TRACK_DATA_CIPHER);
    }

    /**
     * 输入卡密
     * @param pinParameter
     * @param inputPinListener
     */
    public void inputPin(InputPinParameter pinParameter, InputPinListener inputPinListener) {
        currentOperation = INPUTPIN;
        if (inputPinListener != null) {
            this.inputPinListener = inputPinListener;
        }

        JSONObject jsonObject = new JSONObject();
        try {
            // pinParameter is dereferenced, so it must be non-null. Its timeout is in milliseconds
            // and is sent in seconds: 60000 becomes 60.
            jsonObject.put("pan",pinParameter.getCardNO());
            jsonObject.put("timeout",pinParameter.getTimeout()/1000L);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Message message = handler.obtainMessage();
        // Unless startPBOC has set isPBOC, the response is routed to inputPinListener.
        message.what = Smit.MSG_TYPE_EX_PW_INPUT_SYMMETRIC;
        message.obj = jsonObject.toString();
        handler.sendMessage(message);
    }

    /**
     * 计算mac
     */
    public void calculateMac(byte[] bytes, CalcMacListener listener) {
        currentOperation = CALCMAC;
        if (listener != null) {
            this.calcMacListener = listener;
        }
        // Only block_data depends on the input. Mode, flags, key index and MAC system are the same
        // fixed values for every request.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("block_data",TypeConvert.bytesToHexString(bytes));
            jsonObject.put("mac_mode",2);
            jsonObject.put("block_flag",3);
            jsonObject.put("key_index",0x12);
            jsonObject.put("mac_system",0);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Message message = handler.obtainMessage();
        message.what = Smit.MSG_TYPE_EX_PW_CALCULATE_MAC;
        message.obj = jsonObject.toString();
        handler.sendMessage(message);
    }

    /**
     * 开始PBOC流程
     * @param param          启动交易参数
     * @param emvlistener    pboc启动回写检卡结果监听
     * @param pbocstartlistener pboc流程成功监听
     */
    public void startPBOC(StartPBOCParam param, EMVProcessListener emvlistener, final PBOCStartListener pbocstartlistener) {
        // Needs a prior successful waitingCard, because readCardJson supplies status, card_tag and
        // track2. With no card read yet, getString throws, which is only logged, and no listener
        // is called.
        currentOperation = STARTPBOC;
        if (emvlistener != null) {
            this.emvProcessListener = emvlistener;
        }
        if (pbocstartlistener != null) {
            this.pbocStartListener = pbocstartlistener;
        }
        // isPBOC sends the next PIN response (MSG_TYPE_EX_PW_INPUT_SYMMETRIC or
        // MSG_TYPE_EX_ENCRYPT_PIN_WITH_PAN) to pbocStartListener instead of inputPinListener. Each
        // of those response cases clears it, and so does a failed track2 encryption.
        isPBOC = true;
        int cardno = 0;
        try {
            String status = readCardJson.getString("status");
            if (status.equals("00")) {
                cardno = readCardJson.getInt("card_tag");
                // card_tag 1 is refused here with -2. Any other tag first encrypts track2 (command
                // MSG_TYPE_DATA_CRYPT); that response then reports the EMV result and starts PIN
                // entry.
                if (cardno != 1) {
                    //判断加密的数据长度
                    String encrypt = "";
                    // track2 is padded with 'f' up to a multiple of 16 characters before
                    // encryption. Example: 37 characters gives 37 % 16 = 5, so 11 'f' are added
                    // for 48. A length of 32 is sent unchanged.
                    if (readCardJson.getString("track2").length() % 16 != 0) {
                        int temp = 16 - readCardJson.getString("track2").length() % 16;
                        encrypt = readCardJson.getString("track2");
                        while (temp > 0) {
                            encrypt = encrypt + "f";
                            temp -= 1;
                        }
                    } else {
                        encrypt = readCardJson.getString("track2");
                    }
                    // The encryption request uses a fixed key index and mode; only cryptData
                    // varies. getTrackDataCipher builds the same request.
                    JSONObject j = new JSONObject();
                    j.put("keyIndex",0x10);
                    j.put("enOrDec",2);
                    j.put("cryptData",encrypt);
                    Message message = handler.obtainMessage();
                    message.what = Smit.MSG_TYPE_DATA_CRYPT;
                    message.obj = j.toString();
                    handler.sendMessage(message);
                } else {
                    // isPBOC is cleared so the next PIN response goes back to inputPinListener.
                    isPBOC = false;
                    if (emvlistener != null) {
                        emvlistener.onError(-2, ErrCode.getErrDes(-2));
                    }
                }
            } else {
                isPBOC = false;
                if (emvlistener != null) {
                    // The card read's non-"00" status is converted with
                    // TypeConvert.hexStringToInt, and the whole card-read JSON is passed as the
                    // message.
                    emvlistener.onError(TypeConvert.hexStringToInt(status),readCardJson.toString());
                }
            }
        } catch (JSONException e) {
            Log.d(TAG, "startPBOC: 请先等卡");
            e.printStackTrace();
        }
    }


    /**
     * pboc接口外部联机，传入联机响应数据.
     * @param onlinedata 联机数据.
     * @param listener 外部联机流程结束监听.
     */
    public void onlineDataProcess(PBOCOnlineData onlinedata, PBOCOnlineDataProcessListener listener) {
        currentOperation = ONLINEDATA;
        if (listener != null) {
            this.pbocOnlineDataProcessListener = listener;
        }
        // Two checks apply. The online data's hex must differ from ic55Field, the field_data
        // returned by startPBOC. Its hex length doubled must be at most 510, so at most 127 bytes:
        // 127 bytes give 254 characters (508), while 128 give 512 and are refused. Either failure
        // reports -5.
        if (!ic55Field.equals(TypeConvert.bytesToHexString(onlinedata.getOnlineData())) &&
                TypeConvert.bytesToHexString(onlinedata.getOnlineData()).length() * 2 <= 510) {
            // Kept so the MSG_TYPE_EX_PBOC_SET_SECOND_AUTH success can return the same bytes in
            // OnlineDataProcessResult.
            result_auth = onlinedata.getOnlineData();
            // An authorisation response code whose hex is "00" or "0" sends the second
            // authorisation. Any other code goes straight to the listener, converted by
            // hexStringToInt, without contacting the terminal.
            if (TypeConvert.bytesToHexString(onlinedata.getAuthRespCode()).equals("00") || TypeConvert.bytesToHexString(onlinedata.getAuthRespCode()).equals("0")) {
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("data",TypeConvert.bytesToHexString(onlinedata.getOnlineData()));
                    jsonObject.put("tc_flag",0);
                    jsonObject.put("trade_status",1);
                    Message message = handler.obtainMessage();
                    message.what = Smit.MSG_TYPE_EX_PBOC_SET_SECOND_AUTH;
                    message.obj = jsonObject.toString();
                    handler.sendMessage(message);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                if (pbocOnlineDataProcessListener != null) {
                    pbocOnlineDataProcessListener.onError(TypeConvert.hexStringToInt(TypeConvert.bytesToHexString(onlinedata.getAuthRespCode())), "");
                }
            }
        } else {
            if (pbocOnlineDataProcessListener != null) {
                pbocOnlineDataProcessListener.onError(-5, "回写数据出错");
            }
        }
    }

    /**
     * PBOC流程停止接口
     * @param listener pboc停止的时候回调
     */
    public void PBOCStop(PBOCStopListener listener) {
        // The stop is a cancel; with isPBOCStop set, its response calls onPBOCStopSuccess.
        currentOperation = STOPPBOC;
        if (listener != null) {
            this.pbocStopListener = listener;
        }
        isPBOCStop = true;
        cancelTrade();
    }

    /**
     * 取消交易
     */
    public void cancelTrade() {
        // Clearing isBalance first keeps this cancel out of the silent balance branch of the
        // cancel response.
        isBalance = false;
        // The handler executes the cancel and schedules runnableCancel to repeat it after 3000 ms,
        // until the response removes that resend.
        handler.sendEmptyMessage(Smit.MSG_TYPE_EX_TM_CANCEL_RESET);
    }

    private String getInit() {
        JSONObject jsonObject = new JSONObject();
        try {
            // Bluetooth transport and a fixed customer_id are the only settings passed to the Smit
            // constructor.
            jsonObject.put("communication_mode", Smit.COMMUNICATION_MODE_BLUETOOTH);
            jsonObject.put("customer_id", 10);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject.toString();
    }

    /**
     * Receives every terminal callback. Each command response shown here arrives as a JSON string
     * in obj with a status field. "00" means success; other values are passed to listeners through
     * TypeConvert.hexStringToInt.
     */
    private Smit.OnSmitListener onSmitListener = new Smit.OnSmitListener() {
        @Override
        public void onResponse(int command, Object obj) {
            String status = "";
            switch (command) {
                case Smit.MSG_TYPE_EX_SR_READ_DEVICE_INFO:
                    MPosDeviceInfo deviceinfo = new MPosDeviceInfo();
                    try {
                        JSONObject json = new JSONObject((String) obj);
                        String state = json.getString("status");
                        if (state.equals("00")) {
                            deviceinfo.setSn(json.getString("sn"));
                            // device_sn must have at least 20 characters. Characters 4 to 19, 16
                            // in all, become the device serial.
                            deviceinfo.setDevice_sn(json.getString("device_sn").substring(4,20));
                            deviceinfo.setKeyPad(json.getString("KeyPad"));
                            if (null != getDeviceInfoListener) {
                                getDeviceInfoListener.OnGetDeviceInfoSucc(deviceinfo);
                            }
                        }else{
                            // A non-"00" status is reported as -3 with the raw response. A parse
                            // error is reported as 9; both go to getDeviceInfoListener.
                            getDeviceInfoListener.onError(-3,(String) obj);
                        }
                    }catch (JSONException e){
                        //调用异常信息
                        getDeviceInfoListener.onError(9, ErrCode.getErrDes(9));
                        e.printStackTrace();
                    }
                    break;
                case Smit.MSG_TYPE_EX_PBOC_SET_PUBLIC_KEY:
                    try{
                        JSONObject json = new JSONObject((String) obj);
                        status = json.getString("status");
                        // Public key and AID responses only check status and report to their
                        // listener. The stored AID templates are not touched.
                        if (status.equals("00")) {
                            if (addPubKeyListener != null) {
                                addPubKeyListener.onAddPubKeySucc();
                            }
                        }else {
                            if (addPubKeyListener != null) {
                                addPubKeyListener.onError(TypeConvert.hexStringToInt(status),(String) obj);
                            }
                        }
                    }catch (JSONException e){
                        e.printStackTrace();
                    }
                    break;
                case Smit.MSG_TYPE_EX_PW_INPUT_SYMMETRIC:
                    // With isPBOC set, this is the last step of startPBOC. The flag is cleared at
                    // once so that a later PIN request goes to inputPinListener.
                    if (isPBOC){
                        isPBOC = false;
                        StartPBOCResult startPBOCResult = new StartPBOCResult();
                        String icinfo =  "";
                        String pinblock =  "";
                        try {
                            JSONObject json = new JSONObject((String) obj);
                            status = json.getString("status");
                            if (status.equals("00")){
                                // icinfo and ic55Field both come from the stored card read's
                                // field_data, not from this PIN response.
                                icinfo = readCardJson.getString("field_data");
                                ic55Field = readCardJson.getString("field_data");
                                // A psw_len of 0 means no PIN digits were entered. The result then
                                // carries a fixed pin block of 16 'f' characters (8 bytes).
                                if (json.getInt("psw_len") == 0){
                                    pinblock = "ffffffffffffffff";
                                }else {
                                    pinblock = json.getString("pin_block");
                                }
                                startPBOCResult.setPwData(TypeConvert.hexStringToBytes(pinblock));
                                startPBOCResult.setIcCardData(TypeConvert.hexStringToBytes(icinfo));
                                if (pbocStartListener != null) {
                                    pbocStartListener.onPBOCStartSucess(startPBOCResult);
                                }
                                // For a zero-amount trade the session is cancelled right after the
                                // PIN. Sending straight to the handler keeps isBalance set, so the
                                // cancel response clears it and reports nothing.
                                if (isBalance){
                                    handler.sendEmptyMessage(Smit.MSG_TYPE_EX_TM_CANCEL_RESET);
                                }
                            }else if (status.equals("92")) {
                                isTimeOut = true;
                                if (pbocStartListener != null) {
                                    pbocStartListener.onError(TypeConvert.hexStringToInt(status),(String) obj);
                                }
                                cancelTrade();
                            }else{
                                if (pbocStartListener != null) {
                                    pbocStartListener.onError(TypeConvert.hexStringToInt(status),(String) obj);
                                }
                            }
                        }catch (JSONException e){
                            e.printStackTrace();
                        }
                    }else {
                        // Plain inputPin call: the same pin-block, balance and "92" rules as
                        // above, delivered to inputPinListener.
                        String enpin =  "";
                        try {
                            JSONObject json = new JSONObject((String) obj);
                            status = json.getString("status");
                            if (status.equals("00")){
                                if (json.getInt("psw_len") == 0){
                                    enpin = "ffffffffffffffff";
                                }else {
                                    enpin = json.getString("pin_block");
                                }
                                if (inputPinListener != null) {
                                    inputPinListener.onInputPinSucc(TypeConvert.hexStringToBytes(enpin));
                                }
                                if (isBalance){
                                    handler.sendEmptyMessage(Smit.MSG_TYPE_EX_TM_CANCEL_RESET);
                                }
                            }else if (status.equals("92")) {
                                isTimeOut = true;
                                if (inputPinListener != null) {
                                    inputPinListener.onError(TypeConvert.hexStringToInt(status),(String) obj);
                                }
                                cancelTrade();
                            }else{
                                if (inputPinListener != null) {
                                    inputPinListener.onError(TypeConvert.hexStringToInt(status),(String) obj);
                                }
                            }
                        }catch (JSONException e){
                            e.printStackTrace();
                        }
                    }
                    break;
                case Smit.MSG_TYPE_EX_PW_LOAD_WORK_KEY:
                    try{
                        // If the response cannot be parsed, status stays empty and the error
                        // branch runs for the listener chosen by keyType.
                        JSONObject json = new JSONObject((String) obj);
                        status = json.getString("status");
                    }catch (JSONException e){
                        e.printStackTrace();
                    }
                    if (status.equals("00")) {
                        // keyType 0, as after reSet, matches no case, so no listener is called.
                        switch (keyType){
                            case Smit.Update_WorkKey_Encrypt:
                                if (loadTrackKeyListener != null) {
                                    loadTrackKeyListener.onLoadPinKeySucc();
                                }
                                break;
                            case Smit.Update_WorkKey_Pin:
                                if (loadPinKeyListener != null) {
                                    loadPinKeyListener.onLoadPinKeySucc();
                                }
                                break;
                            case Smit.Update_WorkKey_MAC:
                                if (loadMacKeyListener != null) {
                                    loadMacKeyListener.onLoadPinKeySucc();
                                }
                                break;
                            default:
                                break;
                        }
                    }else {
                        switch (keyType){
                            case Smit.Update_WorkKey_Encrypt:
                                if (loadTrackKeyListener != null) {
                                    loadTrackKeyListener.onError(TypeConvert.hexStringToInt(status),(String) obj);
                                }
                                break;
                            case Smit.Update_WorkKey_Pin:
                                if (loadPinKeyListener != null) {
                                    loadPinKeyListener.onError(TypeConvert.hexStringToInt(status),(String) obj);
                                }
                                break;
                            case Smit.Update_WorkKey_MAC:
                                if (loadMacKeyListener != null) {
                                    loadMacKeyListener.onError(TypeConvert.hexStringToInt(status),(String) obj);
                                }
                                break;
                            default:
                                break;
                        }
                    }
                    break;
                case Smit.MSG_TYPE_EX_PW_CALCULATE_MAC:
                    try {
                        JSONObject json = new JSONObject((String) obj);
                        status = json.getString("status");
                        // The MAC comes back as a hex string in the MAC field and is passed on as
                        // bytes.
                        if (status.equals("00")){
                            String mac = json.getString("MAC");
                            if (calcMacListener != null) {
                                calcMacListener.onCalcMacSucc(TypeConvert.hexStringToBytes(mac));
                            }
                        }else {
                            if (calcMacListener != null) {
                                calcMacListener.onError(TypeConvert.hexStringToInt(status),(String) obj);
                            }
                        }
                    }catch (JSONException e){
                        e.printStackTrace();
                    }
                    break;
                case Smit.MSG_TYPE_EX_ENCRYPT_PIN_WITH_PAN:
                    // Same routing on isPBOC as the symmetric PIN response. Here, though, the pin
                    // block is read from en_pin with no psw_len check, and this case has no
                    // balance or "92" handling.
                    if(isPBOC){
                        isPBOC = false;
                        StartPBOCResult startPBOCResult1 = new StartPBOCResult();
                        String icinfo =  "";
                        String pinblock = "";
                        try {
                            JSONObject json = new JSONObject((String) obj);
                            status = json.getString("status");
                            if (status.equals("00")){
                                icinfo = readCardJson.getString("field_data");
                                pinblock = json.getString("en_pin");
                                startPBOCResult1.setPwData(TypeConvert.hexStringToBytes(pinblock));
                                startPBOCResult1.setIcCardData(TypeConvert.hexStringToBytes(icinfo));
                                if (pbocStartListener != null) {
                                    pbocStartListener.onPBOCStartSucess(startPBOCResult1);
                                }
                            }else{
                                if (pbocStartListener != null) {
                                    pbocStartListener.onError(TypeConvert.hexStringToInt(status),(String) obj);
                                }
                            }
                        }catch (JSONException e){
                            e.printStackTrace();
                        }
                    }else{
                        // Parse failures leave status empty, so the error branch runs.
                        String enpin = "";
                        try {
                            JSONObject json = new JSONObject((String) obj);
                            status = json.getString("status");
                            enpin = json.getString("en_pin");
                        }catch (JSONException e){
                            e.printStackTrace();
                        }
                        if (status.equals("00")){
                            if (inputPinListener != null) {
                                inputPinListener.onInputPinSucc(TypeConvert.hexStringToBytes(enpin));
                            }
                        }else{
                            if (inputPinListener != null) {
                                inputPinListener.onError(TypeConvert.hexStringToInt(status),(String) obj);
                            }
                        }
                    }
                    break;
                case Smit.MSG_TYPE_EX_PBOC_SET_AID:
                    try{
                        JSONObject json = new JSONObject((String) obj);
                        status = json.getString("status");
                        if (status.equals("00")){
                            if (addAidListener != null) {
                                addAidListener.onAddAidSucc();
                            }
                        }else {
                            if (addAidListener != null) {
                                addAidListener.onError(TypeConvert.hexStringToInt(status),(String) obj);
                            }
                        }
                    }catch (JSONException e){
                        e.printStackTrace();
                    }
                    break;
                case Smit.MSG_TYPE_EX_PBOC_SET_SECOND_AUTH:
                    // The second authorisation ends the PBOC flow, so isPBOC is cleared whatever
                    // the status.
                    isPBOC = false;
                    try{
                        JSONObject json = new JSONObject((String) obj);
                        status = json.getString("status");
                        if (status.equals("00")){
                            OnlineDataProcessResult onlineresult = new OnlineDataProcessResult();
                            onlineresult.setOnlineDataProcessOption(OnlineDataProcessOption.APPROVE);
                            // result_auth is the online data passed to onlineDataProcess, returned
                            // together with APPROVE.
                            onlineresult.setResult_auth(result_auth);
                            if (pbocOnlineDataProcessListener != null) {
                                pbocOnlineDataProcessListener.onPBOCOnlineDataProcess(onlineresult);
                            }
                        }else{
                            if (pbocOnlineDataProcessListener != null) {
                                pbocOnlineDataProcessListener.onError(TypeConvert.hexStringToInt(status),(String) obj);
                            }
                        }
                    }catch (JSONException e){
                        e.printStackTrace();
                    }
                    break;
                case Smit.MSG_TYPE_EX_TM_CANCEL_RESET:
                    // The terminal answered, so the resend scheduled by the handler's cancel case
                    // is dropped.
                    handler.removeCallbacks(runnableCancel);
                    // The flags are checked in this order, and only the first one set is consumed:
                    // a balance auto-cancel, then a timeout cancel, then PBOCStop. Each of them
                    // suppresses the -1 error below.
                    if (isBalance){
                        isBalance = false;
                    }else if (isTimeOut){
                        isTimeOut = false;
                    }else if (isPBOCStop){
                        isPBOCStop = false;
                        if (pbocStopListener != null) {
                            pbocStopListener.onPBOCStopSuccess();
                        }
                    }else {
                        // currentOperation holds the last operation started, so a plain cancel ends
                        // it with -1. These calls expect that operation's listener to have been
                        // set.
                        switch (currentOperation) {
                            case LOADPINKEY:
                                loadPinKeyListener.onError(-1, ErrCode.getErrDes(-1));
                                break;
                            case LOADMACKEY:
                                loadMacKeyListener.onError(-1, ErrCode.getErrDes(-1));
                                break;
                            case LOADTRACKKEY:
                                loadTrackKeyListener.onError(-1, ErrCode.getErrDes(-1));
                                break;
                            case ADDAID:
                                addAidListener.onError(-1, ErrCode.getErrDes(-1));
                                break;
                            case ADDPUBKEY:
                                addPubKeyListener.onError(-1, ErrCode.getErrDes(-1));
                                break;
                            case WAITINGCARD:
                                // isFallback marks a cancel issued after a "58" card read. The
                                // error is reported with code 0 and the raw cancel response
                                // appended.
                                if (isFallback){
                                    isFallback = false;
                                    if (waitingCardListener != null) {
                                        waitingCardListener.onError(0, "不支持降级交易" +obj);
                                    }
                                }else if (waitingCardListener != null) {
                                    waitingCardListener.onError(-1, ErrCode.getErrDes(-1));
                                }
                                break;
                            case GETPANPLAIN:
                                getPANListener.onError(-1, ErrCode.getErrDes(-1));
                                break;
                            case GETTRACKDATA:
                                getTrackDataCipherListener.onError(-1, ErrCode.getErrDes(-1));
                                break;
                            case STARTPBOC:
                                emvProcessListener.onError(-1, ErrCode.getErrDes(-1));
                                break;
                            case INPUTPIN:
                                inputPinListener.onError(-1, ErrCode.getErrDes(-1));
                                break;
                            case CALCMAC:
                                calcMacListener.onError(-1, ErrCode.getErrDes(-1));
                                break;
                            case ONLINEDATA:
                                pbocOnlineDataProcessListener.onError(-1, ErrCode.getErrDes(-1));
                                break;
                            case STOPPBOC:
                                pbocStopListener.onError(-1, ErrCode.getErrDes(-1));
                                break;
                            default:
                                break;
                        }
                    }
                    break;
                case Smit.MSG_TYPE_READ_ALL_CARD:
                    // cardType stays 0 for card_tag 2 and for any tag the switch does not list.
                    int cardType = 0;
                    try {
                        JSONObject json = new JSONObject((String) obj);
                        status = json.getString("status");
                        // Stored before the status check, so a failed read replaces the previous
                        // card data. Later getPANPlain, getTrackDataCipher or startPBOC calls then
                        // report this failure status.
                        readCardJson = json;
                        if (status.equals("00")){
                            // card_tag 1 gives cardType 1, 2 gives 0, and 4 gives -2.
                            switch (json.getInt("card_tag")){
                                case 1:
                                    cardType = 1;
                                    break;
                                case 2:
                                    cardType = 0;
                                    break;
                                case 4:
                                    cardType = -2;
                                    break;
                            }
                            if (waitingCardListener != null) {
                                waitingCardListener.onWaitingCardSucc(cardType);
                            }
                        }else if (status.equals("58")){
                            // "58" with card_tag 1 issues a cancel with isFallback set. The error
                            // reaches waitingCardListener from that cancel response, and only if
                            // currentOperation is still WAITINGCARD. "58" with any other card_tag
                            // gets no callback.
                            if (json.getInt("card_tag") == 1){
                                isFallback = true;
                                cancelTrade();
                            }
                        }else if (status.equals("92")) {
                            // On "92" the listener gets the error immediately. cancelTrade follows
                            // with isTimeOut set, so that cancel adds no -1 error.
                            isTimeOut = true;
                            if (waitingCardListener != null) {
                                waitingCardListener.onError(TypeConvert.hexStringToInt(status),ErrCode.getErrDes(TypeConvert.hexStringToInt(status))+"-----" +obj);
                            }
                            cancelTrade();
                        }else if (status.equals("8e")){
                            if (waitingCardListener != null) {
                                waitingCardListener.onError(TypeConvert.hexStringToInt(status),ErrCode.getErrDes(TypeConvert.hexStringToInt(status))+"-----" +obj);
                            }
                        }else{
                            if (waitingCardListener != null) {
                                waitingCardListener.onError(TypeConvert.hexStringToInt(status),ErrCode.getErrDes(TypeConvert.hexStringToInt(status))+"-----" +obj);
                            }
                        }
                    }catch (JSONException e){
                        e.printStackTrace();
                    }
                    break;
                case Smit.MSG_TYPE_DATA_CRYPT:
                    try {
                        JSONObject json = new JSONObject((String) obj);
                        status = json.getString("status");
                        if (status.equals("00")) {
                            // A reply to getTrackDataCipher: the first response (isTrack2 set)
                            // holds track2, then track3 is padded and encrypted the same way, and
                            // the second response reports both. Otherwise startPBOC asked for it.
                            if (currentOperation == GETTRACKDATA) {
                                if (isTrack2) {
                                    isTrack2 = false;
                                    encryptTrack2 = json.getString("encrypt_data");
                                    // Without a track3 field the callback returns track2 only,
                                    // with null for track3.
                                    if (readCardJson.has("track3")) {
                                        String encrypt = "";
                                        //判断加密的数据长度
                                        if (readCardJson.getString("track3").length() % 16 != 0) {
                                            int temp = 16 - readCardJson.getString("track3").length() % 16;
                                            encrypt = readCardJson.getString("track3");
                                            while (temp > 0) {
                                                encrypt = encrypt + "f";
                                                temp -= 1;
                                            }
                                        } else {
                                            encrypt = readCardJson.getString("track3");
                                        }
                                        JSONObject j = new JSONObject();
                                        j.put("keyIndex", 0x10);
                                        j.put("enOrDec", 2);
                                        j.put("cryptData", encrypt);
                                        smit.exec(Smit.MSG_TYPE_DATA_CRYPT, j.toString());
                                    } else {
                                        getTrackDataCipherListener.onGetTrackDataCipherSucc(null, encryptTrack2, null, null);
                                    }
                                } else {
                                    // The second successful response carries track3. Both
                                    // encrypted tracks are reported together, with null for the
                                    // first and last arguments.
                                    encryptTrack3 = json.getString("encrypt_data");
                                    if (getTrackDataCipherListener != null) {
                                        getTrackDataCipherListener.onGetTrackDataCipherSucc(null, encryptTrack2, encryptTrack3, null);
                                    }
                                }
                            } else {
                                // Any operation other than GETTRACKDATA is treated as the
                                // startPBOC flow.
                                MPosEMVProcessResult result = new MPosEMVProcessResult();
                                result.setPan(readCardJson.getString("PAN"));
                                result.setTrack2(json.getString("encrypt_data"));
                                // The PAN serial is "0" plus the last two characters of
                                // card_seq_No, so "001" becomes "001" and "12" becomes "012".
                                // card_seq_No needs at least two characters.
                                result.setPanSerial("0" + readCardJson.getString("card_seq_No").substring(readCardJson.getString("card_seq_No").length() - 2, readCardJson.getString("card_seq_No").length()));
                                if (emvProcessListener != null) {
                                    emvProcessListener.onEMVProcessSucc(result);
                                }
                                //智能卡去输入密码
                                try {
                                    JSONObject jsonObject = new JSONObject();
                                    jsonObject.put("pan", readCardJson.getString("PAN"));
                                    // PIN entry is then requested with a fixed 20-second timeout.
                                    // isPBOC is still set, so its response goes to
                                    // pbocStartListener.
                                    jsonObject.put("timeout", 20);
                                    Message message = handler.obtainMessage();
                                    message.what = Smit.MSG_TYPE_EX_PW_INPUT_SYMMETRIC;
                                    message.obj = jsonObject.toString();
                                    handler.sendMessage(message);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        } else if (currentOperation == GETTRACKDATA) {
                            if (getTrackDataCipherListener != null) {
                                getTrackDataCipherListener.onError(TypeConvert.hexStringToInt(json.getString("status")), json.toString());
                            }
                        } else {
                            isPBOC = false;
                            if (emvProcessListener != null) {
                                emvProcessListener.onError(TypeConvert.hexStringToInt(json.getString("status")), json.toString());
                            }
                        }
                    } catch (JSONException e) {
                        Log.d(TAG, "获取磁道数据异常");
                        e.printStackTrace();
                    }
                    break;
                case Smit.MSG_TYPE_UPDATE_MAIN_KEY:
                    try{
                        JSONObject json = new JSONObject((String) obj);
                        status = json.getString("status");
                        // Main-key results need no keyType because they have their own command
                        // code.
                        if (status.equals("00")){
                            if (loadMainKeyListener != null) {
                                loadMainKeyListener.onLoadMainKeySucc();
                            }
                        }else {
                            if (loadMainKeyListener != null) {
                                loadMainKeyListener.onError(TypeConvert.hexStringToInt(status),(String) obj);
                            }
                        }
                    }catch (JSONException e){
                        e.printStackTrace();
                    }
                    break;
            }
        }

        @Override
        public void onScanFinished(List<BluetoothDevice> devices) {
            // The device list is not passed on; only completion is signalled.
            if (deviceSearchListener != null) {
                deviceSearchListener.discoverComplete();
            }
        }

        @Override
        public void onFoundDevice(List<BluetoothDevice> devices, BluetoothDevice device) {
            // Each newly found device is forwarded alone; the accumulated list is not passed.
            if (deviceSearchListener != null) {
                deviceSearchListener.discoverOneDevice(device);
            }
        }

        @Override
        public void onDeviceConnected(BluetoothDevice device) {
            if (openDeviceListener != null) {
                openDeviceListener.openSucc();
            }
        }

        @Override
        public void onDeviceDisconnect(BluetoothDevice device) {
            // A lost link overrides the requested reason, so even after closeDevice it is reported
            // as type 2.
            if (smit.isLost()) {
                disconnectType = 2;
            }
            // disconnectType 0, with no request recorded and no lost link, matches no case and
            // gives no callback.
            switch (disconnectType) {
                case 1:
                    if (openDeviceListener != null) {
                        openDeviceListener.onLoseConnect(1, device);
                    }
                    break;
                case 2:
                    // Only a pending MAC calculation gets an error here; reSet then clears
                    // currentOperation.
                    if (currentOperation == CALCMAC) {
                        calcMacListener.onError(-5, "丢失连接");
                    }
                    if (openDeviceListener != null) {
                        openDeviceListener.onLoseConnect(2, device);
                    }
                    break;
                case 3:
                    if (openDeviceListener != null) {
                        openDeviceListener.onError(3, "中断连接");
                    }
                    break;
                case 4:
                    if (openDeviceListener != null) {
                        openDeviceListener.onError(-5, "连接失败");
                    }
            }
            // Each disconnect clears session state, including readCardJson and currentOperation. A
            // new connection therefore needs a fresh waitingCard before startPBOC or the track and
            // PAN calls.
            reSet();
        }

        @Override
        public void onError(int i, String s) {
            // Error -1 within timeOut of openDevice retries the connect to checkAddress. For
            // example, with openDevice at time t, an error at t + 12 s retries and one at t + 31 s
            // gives up. reSet zeroes startTime, so after giving up no -1 error retries until
            // openDevice runs again.
            if (i == -1 && (System.currentTimeMillis() - startTime) < timeOut){
                //蓝牙通讯失败，自动重连
                Message message = handler.obtainMessage();
                message.obj = checkAddress;
                message.what = CONNECT_ADDRESS;
                handler.sendMessage(message);
            }else {
                //蓝牙通讯失败或自动重连超时
                reSet();
                handler.removeMessages(CONNECT_ADDRESS);
                handler.sendEmptyMessage(DISCONNECT);
                if (openDeviceListener != null){
                    openDeviceListener.onError(-5, "连接失败");
                }
            }
        }
    };

    /**
     * Messages queued by the public methods run here on the main thread in queue order. Most cases
     * forward msg.obj, a JSON string, to smit.exec under the same command code; the internal
     * negative codes call other smit methods or answer from readCardJson.
     */
    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case SCAN:
                    // msg.obj is the Long boxed by startSearchDev.
                    smit.scan((long)msg.obj);
                    return;
                case CANCEL_SCAN:
                    smit.cancelScan();
                    return;
                case DISCONNECT:
                    smit.disconnect();
                    return;
                case CONNECT_ADDRESS:
                    // Used both for the first connect and for retries from onError, which pass the
                    // address in msg.obj.
                    smit.connect((String) msg.obj);
                    return;
                case INIT:
                    smit = new Smit(context, getInit());
                    smit.start();
                    // The listener is attached after start(); from then on terminal callbacks
                    // arrive in onSmitListener.
                    smit.setOnSmitListener(onSmitListener);
                    return;
                case CHECK_PERMISSION:
                    // checkContext must be an Activity. It is cleared after both permission
                    // requests so the Activity is not kept.
                    smit.requestBtPermission((Activity) checkContext, 1, "此应用需要使用蓝牙权限");
                    smit.verifyStoragePermissions((Activity) checkContext);
                    checkContext = null;
                    return;
                case Smit.MSG_TYPE_EX_TM_CANCEL_RESET:
                    // The resend is scheduled before exec. If the terminal does not answer within
                    // 3000 ms, runnableCancel queues this case again, which schedules another
                    // resend. This repeats until the cancel response removes it or openDevice
                    // clears it.
                    handler.postDelayed(runnableCancel,3000);
                    smit.exec(Smit.MSG_TYPE_EX_TM_CANCEL_RESET,null);
                    return;
                case Smit.MSG_TYPE_EX_SR_READ_DEVICE_INFO:
                    smit.exec(Smit.MSG_TYPE_EX_SR_READ_DEVICE_INFO,null);
                    return;
                case Smit.MSG_TYPE_EX_PBOC_SET_SECOND_AUTH:
                    smit.exec(Smit.MSG_TYPE_EX_PBOC_SET_SECOND_AUTH,(String) msg.obj);
                    return;
                case PAN_PLAIN:
                    try {
                        // Answers from the stored card read without a terminal request. With no
                        // card read, getString throws and only a log line results.
                        if (readCardJson.getString("status").equals("00")) {
                            if (getPANListener != null) {
                                getPANListener.onGetPANSucc(readCardJson.getString("PAN"));
                            }
                        }else {
                            if (getPANListener != null) {
                                getPANListener.onError(TypeConvert.hexStringToInt(readCardJson.getString("status")),readCardJson.toString());
                            }
                        }
                    }catch (JSONException e){
                        Log.d(TAG, "getPANPlain: 请先等卡");
                        e.printStackTrace();
                    }
                    return;
                case TRACK_DATA_CIPHER:
                    try {
                        // A "00" status is required. Otherwise the stored card-read status is
                        // reported to getTrackDataCipherListener.
                        if (readCardJson.getString("status").equals("00")) {
                            // Marks the next MSG_TYPE_DATA_CRYPT response as the track2 one, so
                            // that response goes on to encrypt track3.
                            isTrack2 = true;
                            String encrypt = "";
                            //判断加密的数据长度
                            if (readCardJson.getString("track2").length() % 16 != 0) {
                                int temp = 16 - readCardJson.getString("track2").length() % 16;
                                encrypt = readCardJson.getString("track2");
                                while (temp > 0) {
                                    encrypt = encrypt + "f";
                                    temp -= 1;
                                }
                            } else {
                                encrypt = readCardJson.getString("track2");
                            }
                            JSONObject j = new JSONObject();
                            j.put("keyIndex", 0x10);
                            j.put("enOrDec", 2);
                            j.put("cryptData", encrypt);
                            // Sent directly through smit.exec; the MSG_TYPE_DATA_CRYPT response
                            // continues the flow.
                            smit.exec(Smit.MSG_TYPE_DATA_CRYPT, j.toString());
                        }else {
                            if (getTrackDataCipherListener != null) {
                                getTrackDataCipherListener.onError(TypeConvert.hexStringToInt(readCardJson.getString("status")), readCardJson.toString());
                            }
                        }
                    }catch (JSONException e){
                        Log.d(TAG, "getTrackDataCipher: 请先等卡");
                        e.printStackTrace();
                    }
                    return;
                case Smit.MSG_TYPE_EX_PBOC_SET_PUBLIC_KEY:
                    smit.exec(Smit.MSG_TYPE_EX_PBOC_SET_PUBLIC_KEY,(String) msg.obj);
                    return;
                case Smit.MSG_TYPE_EX_PBOC_SET_AID:
                    smit.exec(Smit.MSG_TYPE_EX_PBOC_SET_AID,(String) msg.obj);
                    return;
                case Smit.MSG_TYPE_UPDATE_MAIN_KEY:
                    smit.exec(Smit.MSG_TYPE_UPDATE_MAIN_KEY,(String) msg.obj);
                    return;
                case Smit.MSG_TYPE_EX_PW_LOAD_WORK_KEY:
                    smit.exec(Smit.MSG_TYPE_EX_PW_LOAD_WORK_KEY,(String) msg.obj);
                    return;
                case Smit.MSG_TYPE_READ_ALL_CARD:
                    smit.exec(Smit.MSG_TYPE_READ_ALL_CARD,(String) msg.obj);
                    return;
                case Smit.MSG_TYPE_EX_PW_INPUT_SYMMETRIC:
                    smit.exec(Smit.MSG_TYPE_EX_PW_INPUT_SYMMETRIC,(String) msg.obj);
                    return;
                case Smit.MSG_TYPE_EX_ENCRYPT_PIN_WITH_PAN:
                    smit.exec(Smit.MSG_TYPE_EX_ENCRYPT_PIN_WITH_PAN,(String) msg.obj);
                    return;
                case Smit.MSG_TYPE_EX_PW_CALCULATE_MAC:
                    smit.exec(Smit.MSG_TYPE_EX_PW_CALCULATE_MAC,(String) msg.obj);
                    return;
                case Smit.MSG_TYPE_DATA_CRYPT:
                    smit.exec(Smit.MSG_TYPE_DATA_CRYPT,(String) msg.obj);
                    return;
                default:
                    return;
            }
        }
    };

    /**
     * Resends the cancel through the handler. The cancel case schedules it 3000 ms after each
     * attempt.
     */
    private Runnable runnableCancel = new Runnable() {
        @Override
        public void run() {
            handler.sendEmptyMessage(Smit.MSG_TYPE_EX_TM_CANCEL_RESET);
        }
    };

    /**
     * Clears all per-session state to its initial values, keeping the listeners, the AID templates
     * and the Smit instance itself. Called on each disconnect and when reconnecting gives up.
     */
    public void reSet() {
        keyType = 0;
        currentOperation = 0;
        // A fresh empty object, so code reading status from it throws JSONException until a new
        // card read arrives.
        readCardJson = new JSONObject();
        isPBOC = false;
        isPBOCStop = false;
        result_auth = null;
        isFallback = false;
        isTrack2 = false;
        isTimeOut = false;
        disconnectType = 0;
        startTime = 0;
        encryptTrack2 = "";
        encryptTrack3 = "";
        ic55Field = "";
        isBalance = false;
    }

}
