/*
 * Thin wrappers over org.json that parse a string and read or write a key. They catch exceptions
 * and print them, so callers get a default value, null or false instead of an exception. The
 * getJson methods build small status and msg objects, and isStatusSuccess reads one back.
 */
package smit.sdk.util;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonHelper {

    /**
     * Returns defaultValue when the text does not parse, lacks the key, or fails in any other way.
     * Because the cast to T is unchecked, a value of the wrong type fails only where the caller
     * uses the result.
     */
    public static <T> T get(String json, String key, T defaultValue) {
        try {
            JSONObject jsonObject = new JSONObject(json);
            if (!jsonObject.has(key)) {
                return defaultValue;
            }
            return (T) jsonObject.get(key);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return defaultValue;
    }

    /**
     * Parses the text, then hands off to the JSONObject overload; null means either the text did
     * not parse or the key is missing.
     */
    public static <T> T get(String json, String key) {
        try {
            JSONObject jsonObject = new JSONObject(json);
            return get(jsonObject, key);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    public static boolean has(String json, String key) {
        try {
            JSONObject jsonObject = new JSONObject(json);
            return jsonObject.has(key);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public static <T> T get(JSONObject jsonObject, String key) {
        if (jsonObject.has(key)) {
            try {
                return (T) jsonObject.get(key);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    public static <T> void put(JSONObject jsonObject, String key, T value) {
        try {
            jsonObject.put(key, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public static String getJson(String status) {
        JSONObject jsonObject = new JSONObject();
        put(jsonObject, "status", status);
        return jsonObject.toString();
    }

    public static String getJson(String status, String msg) {
        JSONObject jsonObject = new JSONObject();
        put(jsonObject, "status", status);
        put(jsonObject, "msg", msg);
        return jsonObject.toString();
    }

    public static boolean isStatusSuccess(String json) {
        String status = JsonHelper.get(json, "status");
        // Only the exact string "00" counts as success; a missing key or text that does not parse
        // gives false.
        return "00".equals(status);
    }

    public static JSONObject getJsonObject(String str) {
        try {
            return new JSONObject(str);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Returns an empty object rather than null, so callers can call has or get on the result
        // without a null check.
        return new JSONObject();
    }

}
