/*
 * Builds outgoing JSON messages and checks the shape of replies. Exceptions from org.json become
 * null or false instead of propagating.
 */
package smit.sdk.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 报文辅助类，判断报文格式以及构造各种报文
 *
 *
 */
public class MessageBuilder {

    /**
     * 判断字符串是否为json格式
     */
    public boolean isJson(String content) {

        try {
            new JSONObject(content);
            return true;
        } catch (JSONException e) {
            return false;
        }

    }

    /**
     * Produces an object with integer fields channel, company and authType; a channel of 2 is sent
     * as 3.
     */
    public static String buildAuthJson(int channel, int company, int authType) {
        JSONObject json = new JSONObject();

        try {
            if (channel == 2) {
                channel = 3;
            }
            if (company == 5) {
                company = 5;
            }
            json.put("channel", channel);
            json.put("company", company);
            json.put("authType", authType);

            return json.toString();

        } catch (Exception e) {
            e.printStackTrace();

        }

        return null;
    }
    /**
     * 构造JSON报文
     * @param cmd 交易类型
     * @param param 交易参数
     * @return String 构造完成的报文字符串
     */
    public String buildCmdJson(int cmd, String param) {
        // param is stored as a string value, so a JSON param ends up as escaped text inside the
        // message rather than as a nested object.
        JSONObject json = new JSONObject();

        try {
            json.put("cmd", cmd);
            json.put("param", param);

            return json.toString();

        } catch (Exception e) {
            e.printStackTrace();

        }

        return null;
    }

    /**
     * 判断是否同时有schedule和status字段
     */
    public boolean hasScheduleAndStatus(String response) {

        try {
            JSONObject jsonObj = new JSONObject(response);
            // isNull is true both for a missing key and for an explicit JSON null, so either one
            // makes the result false.
            if (!jsonObj.isNull("schedule") && !jsonObj.isNull("status") ) {

                return true;

            } else {
                return false;
            }

        } catch (JSONException e) {
            return false;
        }


    }


}
