/*
 * Reads the schedule and status strings from a JSON server reply. It returns an empty string when
 * the reply does not parse or lacks the key.
 */
package smit.sdk.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 解析服务器返回的响应报文
 *
 */
public class ResponseParser {

    public static String getSchedule(String response) {
        String schedule = "";
        try {
            JSONObject jsonObj = new JSONObject(response);
            // getString throws JSONException for a missing key; the catch below handles it and
            // leaves the empty default in place.
            schedule = jsonObj.getString("schedule");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return schedule;
    }

    public static String getStatus(String response){
        String status = "";
        try {
            JSONObject jsonObj = new JSONObject(response);
            status = jsonObj.getString("status");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return status;
    }

}
