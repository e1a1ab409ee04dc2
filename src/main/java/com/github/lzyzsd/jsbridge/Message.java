/*
 * Holds one bridge message as five optional strings and converts it to and from JSON. toJsonString
 * writes a single message as one object, and parseList reads an array of such objects back into
 * messages. Both use the same five keys, so the output of toJsonString wrapped in an array parses
 * back to equal field values. Neither method throws: each catches JSONException and prints its
 * stack trace.
 */
package com.github.lzyzsd.jsbridge;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Message {

	private String callbackId;
	private String responseId;
	private String responseData;
	private String data;
	private String handlerName;

	public String getResponseId() {
		return responseId;
	}

	public void setResponseId(String responseId) {
		this.responseId = responseId;
	}

	public String getResponseData() {
		return responseData;
	}

	public void setResponseData(String responseData) {
		this.responseData = responseData;
	}

	public String getCallbackId() {
		return callbackId;
	}

	public void setCallbackId(String callbackId) {
		this.callbackId = callbackId;
	}

	public String getData() {
		return data;
	}

	public void setData(String data) {
		this.data = data;
	}

	public String getHandlerName() {
		return handlerName;
	}

	public void setHandlerName(String handlerName) {
		this.handlerName = handlerName;
	}

	/**
	 * Returns null only when a put throws JSONException. In org.json, put with a null value
	 * removes the key, so any unset field is left out of the string.
	 */
	public String toJsonString() {
		JSONObject jo = new JSONObject();
		try {
			jo.put("callbackId", getCallbackId());
			jo.put("data", getData());
			jo.put("handlerName", getHandlerName());
			jo.put("responseData", getResponseData());
			jo.put("responseId", getResponseId());
			return jo.toString();
		} catch (JSONException e) {
            e.printStackTrace();
		}
		return null;
	}

    /**
     * Missing keys become null fields. If the string is not a JSON array, the result is empty. If
     * element i fails to parse, the result holds elements 0 to i-1.
     */
    public static List<Message> parseList(String jsonString) {
        List<Message> list = new ArrayList<>();

        try {
            JSONArray jsonArray = new JSONArray(jsonString);
            for (int i = 0; i < jsonArray.length(); i++) {
                Message message = new Message();
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                message.setHandlerName(jsonObject.has("handlerName") ? jsonObject.getString("handlerName") : null);
                message.setCallbackId(jsonObject.has("callbackId") ? jsonObject.getString("callbackId") : null);
                message.setResponseData(jsonObject.has("responseData") ? jsonObject.getString("responseData") : null);
                message.setResponseId(jsonObject.has("responseId") ? jsonObject.getString("responseId") : null);
                message.setData(jsonObject.has("data") ? jsonObject.getString("data") : null);
                list.add(message);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return list;
    }

}
