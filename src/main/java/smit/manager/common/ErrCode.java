/*
 * Turns an error code into a fixed description through one switch, so the result is never null. A
 * code that is not listed, for example 5, gives "未知错误:5". The hex cases are plain ints, so 0x8e is
 * 142.
 */
package smit.manager.common;

/**
 * 错误码描述
 */
public class ErrCode {

    public static String getErrDes(int code) {
        switch (code) {
            case -5:
                return "连接失败";
            case -3:
                return "设备返回错误";
            case -2:
                return "卡类型不支持";
            case -1:
                return "交易已取消";
            case 3:
                return "超时";
            case 7:
                return "参数错误";
            case 8:
                return "设备未连接";
            case 9:
                return "数据解析错误";
            case 0x58:
                return "不支持降级交易";
            case 0x8e:
                return "读卡失败";
            case 0x92:
                return "刷卡超时";
            default:
                return "未知错误:" + code;
        }
    }
}
