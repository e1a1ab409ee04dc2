/*
 * Holds the integer codes shared across the SDK, and because Smit extends it they can be reached
 * as Smit.NAME. The groups are communication modes, outcome and error codes, authentication types,
 * working-key kinds and message-type codes of the kind passed as msgType to exec and execSync.
 * Some values repeat across names, for example 0x0001 (SR start and manual auth) and 0x0A01
 * (public key and public certificate), so a bare value does not always say which constant produced
 * it.
 */
package smit.app.lib;

public class SmitConstant{
    /**
     * NONE is -1, outside the values used by the other modes.
     */
    public static final int COMMUNICATION_MODE_NONE = -1;
    public static final int COMMUNICATION_MODE_BLUETOOTH = 0;
    public static final int COMMUNICATION_MODE_AUDIO = 1;
    public static final int COMMUNICATION_MODE_SERIAL_PORT = 2;
    /**
     * Smit's constructor never hands AUTO to a backend; it always replaces it with SERIAL_PORT or
     * BLUETOOTH according to the device model.
     */
    public static final int COMMUNICATION_MODE_AUTO = 3;
    public static final int COMMUNICATION_MODE_WECHAT = 4;
    /**
     * The USB modes jump to 10 and 11, so 5 to 9 are not used as modes.
     */
    public static final int COMMUNICATION_MODE_USB = 10;
    public static final int COMMUNICATION_MODE_USB_TO_SERIAL = 11;
    /**
     * Outcome codes run from 1 to 5 and the error codes below from 6 to 13, so the two sets never
     * overlap and can share one int.
     */
    public static final int SMIT_SUCCESS = 1;
    public static final int SMIT_FAIL = 2;
    public static final int SMIT_TIMEOUT = 3;
    public static final int SMIT_CANCELED = 4;
    public static final int SMIT_NOT_CONNECTED = 5;

    public static final int SMIT_NO_ERROR = 6;
    public static final int SMIT_ERROR_PARAM = 7;
    public static final int SMIT_ERROR_CONNECT = 8;
    public static final int SMIT_ERROR_READ_CARD_DATA = 9;
    public static final int SMIT_ERROR_READ_PIN = 10;
    public static final int SMIT_ERROR_AUDIO_HEADSET_JACK_OFF = 11;
    public static final int SMIT_CONNECT_FAILED = 12;
    public static final int SMIT_COMMUNICATION_TIMEOUT = 13;

    /*扩展命令类别*/
    public static final int MSG_TYPE_EX_SR_START = 0x0001;
    /*获取公钥*/
    public static final int SMIT_MSG_TYPE_GET_PUBLIC_KEY = 0x0A01;
    /*自动双向设备认证*/
    public static final int SMIT_AUTH_TYPE_AUTO = 0x0000;
    /*手动双向设备认证*/
    public static final int SMIT_AUTH_TYPE_MANUAL = 0x0001;

    /**
     * Static and not final, so a value assigned anywhere is seen by every user of the class; none
     * of the shown code reads or writes it.
     */
    public static String  packageName = "";

    /**
     * The working-key kinds 17 to 19 stay clear of the outcome and error codes, which stop at 13.
     */
    public static final int Update_WorkKey_Encrypt = 17;
    public static final int Update_WorkKey_Pin = 18;
    public static final int Update_WorkKey_MAC = 19;

    /**
     * -0x64 is -100. PROTOCOL_TYPE_SPP, WORK_MODE_XLCARD and all three ENCRYPT_MODE constants
     * share it, so they compare equal, and no two of them can be case labels in the same switch.
     */
    public static final int PROTOCOL_TYPE_SPP = -0x64;

    public static final int WORK_MODE_XLCARD = -0x64;

    /**
     * The MPOS group is one contiguous run from 0x2000 to 0x200C.
     */
    public static final int MSG_TYPE_MPOS_GET_RAND = 0x2000;
    public static final int MSG_TYPE_MPOS_EXTERNAL_AUTH = 0x2001;
    public static final int MSG_TYPE_MPOS_DEVICE_INFO = 0x2002;
    public static final int MSG_TYPE_MPOS_FIRMWARE_INFO = 0x2003;
    public static final int MSG_TYPE_MPOS_DEVICE_AUTH = 0x2004;
    public static final int MSG_TYPE_MPOS_SYNC_AUTH_KEY = 0x2005;
    public static final int MSG_TYPE_MPOS_READ_MAG = 0x2006;
    public static final int MSG_TYPE_MPOS_SYNC_WKEY = 0x2007;
    public static final int MSG_TYPE_MPOS_GET_PIN_INFO = 0x2008;
    public static final int MSG_TYPE_MPOS_READ_IC = 0x2009;
    public static final int MSG_TYPE_MPOS_SECOND_AUTH = 0x200A;
    public static final int MSG_TYPE_MPOS_CANCEL_TRADE = 0x200B;
    public static final int MSG_TYPE_MPOS_JUDGE_CARD_TYPE = 0x200C;

    /**
     * The 0x22xx extended commands are not listed in numeric order, and 0x222E is left unassigned
     * between EX_SR_DEVICE_AUTH and EX_SR_EXTERNAL_AUTH.
     */
    public static final int MSG_TYPE_EX_IC_SET_TYPE = 0x2222;
    public static final int MSG_TYPE_EX_IC_CHECK = 0x2223;
    public static final int MSG_TYPE_EX_IC_POWER_ON = 0x2224;
    public static final int MSG_TYPE_EX_IC_POWER_OFF = 0x2225;
    public static final int MSG_TYPE_EX_IC_COMMUNICATION = 0x2226;
    public static final int MSG_TYPE_EX_NFC_SET_TYPE = 0x2227;
    public static final int MSG_TYPE_EX_NFC_POWER_ON = 0x2228;
    public static final int MSG_TYPE_EX_NFC_POWER_OFF = 0x2229;
    public static final int MSG_TYPE_EX_NFC_COMMUNICATION = 0x222A;
    public static final int MSG_TYPE_EX_SR_READ_DEVICE_INFO = 0x222B;
    public static final int MSG_TYPE_EX_SR_GET_RANDOM = 0x222C;
    public static final int MSG_TYPE_EX_SR_DEVICE_AUTH = 0x222D;
    public static final int MSG_TYPE_EX_SR_EXTERNAL_AUTH = 0x222F;
    public static final int MSG_TYPE_EX_TM_GET_FIRMWARE_INFO = 0x2253;
    public static final int MSG_TYPE_UPDATE_MAIN_KEY = 0x2267;
    public static final int MSG_TYPE_EX_PW_LOAD_WORK_KEY = 0x2238;
    public static final int MSG_TYPE_READ_ALL_CARD = 0x2263;
    public static final int MSG_TYPE_GET_TSK = 0x2266;  //获取TSK
    public static final int MSG_TYPE_EX_PW_INPUT_SYMMETRIC = 0x2234;
    public static final int MSG_TYPE_EX_ENCRYPT_PIN_WITH_PAN = 0x2256;
    public static final int MSG_TYPE_EX_PBOC_SET_SECOND_AUTH = 0x2248;
    public static final int MSG_TYPE_EX_TM_CANCEL_RESET = 0x2252;
    public static final int MSG_TYPE_EX_PBOC_SET_SIMPLE_PROCESS = 0x2246;
    public static final int MSG_TYPE_EX_PBOC_SET_AID = 0x2244;
    public static final int MSG_TYPE_EX_PBOC_SET_PUBLIC_KEY = 0x2243;
    public static final int MSG_TYPE_EX_PW_CALCULATE_MAC = 0x2237;

    //以下是系统指令
    public static final int MSG_TYPE_DEVICE_INFO = 0x4001;
    /**
     * The system commands sit in 0x4001 to 0x4019 and 0x5011 to 0x5017; MSG_TYPE_DATA_CRYPT
     * (0x5013), further down, falls inside that second range.
     */
    public static final int MSG_TYPE_GET_FIRMWARE_INFO = 0x400F;
    public static final int MSG_TYPE_UPDATE_FIRMWARE = 0x4010;
    public static final int MSG_TYPE_UPDATE_SCHEDULE = 0x4011;
    public static final int MSG_TYPE_EX_TM_SET_PARAMETER = 0x4015;
    public static final int MSG_TYPE_EX_TM_GET_PARAMETER = 0x4016;
    public static final int MSG_TYPE_GET_DEVICE_VOLTAGE = 0x4017;
    public static final int MSG_TYPE_READ_FLASH_DATA = 0x4019;
    public static final int MSG_TYPE_DOWNLOAD_SN_KEY = 0x5011;
    public static final int MSG_TYPE_GET_ENCRYPTED_SN = 0x5012;
    public static final int MSG_TYPE_DISPLAY_TEXT = 0x5017;

    /**
     * The card commands from here run without gaps from 0x6000 to 0x600F, and 0x600e below is the
     * same value as 0x600E.
     */
    public static final int MSG_TYPE_XLCARD_EXTERNAL_AUTH = 0x6000;

    // 两台设备之间通讯加密
    public static final int MSG_TYPE_XLCARD_DEVICE_AUTH = 0x6001;

    //获取TSK
    public static final int MSG_TYPE_XLCARD_GET_TSK = 0x6002;
    //读重庆天然气卡
    public static final int MSG_TYPE_XLCARD_READ_GAS_CARD = 0x6003;
    //写重庆天然气卡
    public static final int MSG_TYPE_XLCARD_WRITE_GAS_CARD = 0x6004;
    //写重庆天然气卡后,校验卡号密钥版本号
    public static final int MSG_TYPE_XLCARD_VERIFY_GAS_CARD = 0x6005;
    //获取随机数
    public static final int MSG_TYPE_XLCARD_GET_RANDOM = 0x6006;

    //探测原始卡
    public static final int MSG_TYPE_XLCARD_DETECT_GAS_CARD = 0x6007;

    //开户验证，读取卡号
    public static final int MSG_TYPE_XLCARD_OPEN_GAS_CARD = 0x6008;

    /**
     * 重庆CPU卡
     */
    //初始化重庆卡
    public static final int MSG_TYPE_XLBUSCARD_INIT = 0x6009;

    //查询重庆卡记录
    public static final int MSG_TYPE_XLBUSCARD_RECORD_QUERY = 0x600A;

    //校验重庆卡密钥
    public static final int MSG_TYPE_XLBUSCARD_CHECK = 0x600B;

    //取重庆卡充值信息
    public static final int MSG_TYPE_XLBUSCARD_RECHARGE_REQUEST = 0x600C;

    //重庆卡充值
    public static final int MSG_TYPE_XLBUSCARD_RECHARGE = 0x600D;

    //设置通信方式
    public static final int MSG_TYPE_XLBUSCARD_SET_COMMUNICATION_TYPE = 0x600e;

    //同步密钥
    public static final int MSG_TYPE_XLCARD_SYNC_AUTH_KEY = 0x600F;

    /**
     * 获取公钥证书
     */
    public static final int MSG_TYPE_GET_PUB_CERT = 0x0A01;
    /**
     * sm4,sm1数据加密
     */
    public static final int MSG_TYPE_DATA_CRYPT = 0x5013;

    /**
     * The M1, memory and magnetic-card commands continue at 0x6100 to 0x6107, clear of the 0x6000
     * block.
     */
    public static final  int MSG_TYPE_EX_M1_CARD_CHECK = 0x6100;
    public static final  int MSG_TYPE_EX_M1_CARD_KEY_AUTH = 0x6101;

    public static final  int MSG_TYPE_EX_READ_M1_CARD_BLOCK = 0x6102;
    public static final  int MSG_TYPE_EX_WRITE_M1_CARD_BLOCK = 0x6103;

    public static final  int MSG_TYPE_MEMORY_CARD_READ = 0x6104;
    public static final  int MSG_TYPE_MEMORY_CARD_WRITE = 0x6105;

    public static final  int MSG_TYPE_READ_NORMAL_MAG_CARD = 0x6106;

    //获取交易信息
    public static final  int MSG_TYPE_EX_ALL_CARD_CHECK = 0x6107;


    /**
     * All three encryption modes have the same value, so a stored mode cannot say which one was
     * chosen.
     */
    public static final int ENCRYPT_MODE_FIXED = -0x64;//固定密钥方式加密
    public static final int ENCRYPT_MODE_PLAIN = -0x64;//明文
    public static final int ENCRYPT_MODE_DYNAMIC = -0x64;//动态密钥加密

}
