/*
 * Wraps a Smit client for Bluetooth LE devices. It forwards scans, connections and commands to
 * that client and relays its callbacks to one OnSmitKYListener. The inner smitListener trims scan
 * results to devices whose 12-character name has "08" or "01" at positions 2–3. While connected is
 * false and active is true, responses drive a key chain instead of being forwarded: device info
 * leads to a main-key update, which leads to work keys loaded one type at a time until the MAC
 * type succeeds. Every forward checks the listener for null, so callbacks that arrive before
 * setOnSmitKYListener are dropped.
 */
package smit.app.lib;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import core.bluetooth.le.LogUtil;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SmitKY
{
	private Smit smitClient;
	private OnSmitKYListener listener;
	private boolean connected = false;
	/**
	 * Current work-key type in the loading chain: it starts at Update_WorkKey_Encrypt, goes up by
	 * one after each successful load, and is reset after the MAC type or after a main-key update.
	 */
	private int keyType=SmitConstant.Update_WorkKey_Encrypt;
	private final String workKey="YOUR_WORK_KEY";
	private final String workKeyChecksum="YOUR_WORK_KEY_CHECKSUM";
    private BluetoothDevice connectedDevice;
    /**
     * Together with connected, this decides whether onResponse handles a reply internally or
     * forwards it to the listener.
     */
    private boolean active=false;//通讯模块和安全模块是否交互成功标识位（未做用处）

	public SmitKY(Context context)
	{
		// getInitString reads only constants, so it can run before smitClient is assigned.
		smitClient = new Smit(context,getInitString());
		smitClient.setOnSmitListener(smitListener);
	}

	public String getVersion()
	{
		return smitClient.getVersion();
	}

	public void start()
	{
		smitClient.start();
		LogUtil.info("SmitKY","\uff5e\uff5e\uff5e\uff5e\uff5e\uff5e\uff5e\uff5e\uff5e\uff5e\uff5e\uff5e\uff5e\uff5e\uff5e\uff5e\uff5e\uff5e\uff5e\uff5e\uff5e\uff5e\uff5e\uff5e\uff5e\uff5e\uff5e\uff5estart");
	}

	public void stop()
	{
		smitClient.stop();
		LogUtil.info("SmitKY","\uff5e\uff5e\uff5e\uff5e\uff5e\uff5e\uff5e\uff5e\uff5e\uff5e\uff5e\uff5e\uff5e\uff5e\uff5e\uff5e\uff5e\uff5e\uff5e\uff5e\uff5e\uff5e\uff5e\uff5e\uff5e\uff5e\uff5e\uff5estop");
	}

	public boolean scan()
	{
		LogUtil.info("SmitKY","\uff5e\uff5e\uff5e\uff5e\uff5e\uff5e\uff5e\uff5e\uff5e\uff5e\uff5e\uff5e\uff5e\uff5e\uff5e\uff5e\uff5e\uff5e\uff5e\uff5e\uff5e\uff5e\uff5e\uff5e\uff5e\uff5e\uff5e\uff5escan");
		return smitClient.scan();
	}

	public boolean scan(int timeout)
	{
		return smitClient.scan(timeout);
	}

	/**
	 * Set true in onDeviceConnected and at the end of the key chain, and set false in
	 * onDeviceDisconnect.
	 */
	public boolean isConnected()
	{
		return connected;
	}

	public void connect(BluetoothDevice device)
	{
		smitClient.connect(device);
	}

	public void connect(String macAddr)
	{
		smitClient.connect(macAddr);
	}

	public void disconnect(String macAddr)
	{
		smitClient.disconnect(macAddr);
	}

	public void exec(int msgType, Object param)
	{
		// Only MSG_TYPE_GET_FIRMWARE_INFO is remapped, to its EX_TM variant; every other type is
		// passed on unchanged.
		switch (msgType)
		{
			case SmitConstant.MSG_TYPE_GET_FIRMWARE_INFO:
				msgType = SmitConstant.MSG_TYPE_EX_TM_GET_FIRMWARE_INFO;
				break;

		}

		// param is cast to String, so callers must pass a String or null; any other type throws
		// ClassCastException here.
		smitClient.exec(msgType, (String) param);
	}

	public Smit getSmit()
	{
		return smitClient;
	}

	public String getInitString()
	{
		try
		{
			// Produces JSON such as {"auth_type":…,"customer_id":1}; on any exception it logs and
			// returns null instead.
			JSONObject param = new JSONObject();

			param.put("auth_type", SmitConstant.SMIT_AUTH_TYPE_AUTO);
			param.put("customer_id", 1);

			return param.toString();
		}
		catch (Exception e1)
		{
			LogUtil.error("SmitKY",e1.getLocalizedMessage() + e1.getCause());
			e1.printStackTrace();
		}

		return null;
	}

	public void setOnSmitKYListener(OnSmitKYListener listener)
	{
		this.listener = listener;
	}

	public interface OnSmitKYListener
	{
		public void onResponse(int msgType, Object response);

		public void onScanFinished(List<BluetoothDevice> result);//扫描完毕

		public void onFoundDevice(List<BluetoothDevice> result, BluetoothDevice newFoundDevice);//发现新设备

		public void onDeviceConnected(BluetoothDevice device);//通信模块和蓝牙连接成功

		public void onDeviceDisconnect(BluetoothDevice device);//通信模块和蓝牙连接断开

		public void onError(int errorCode, String errorMessage);//出错
	}

	private Smit.OnSmitListener smitListener = new Smit.OnSmitListener()
	{
		@Override
		public void onResponse(int msgType, Object response)
		{
			//未连接且模块已交互时内部处理密钥同步，否则转发给监听者
			if(!connected&&active) {
				// Reply types not listed here are swallowed in this branch and never reach the
				// listener.
				switch (msgType) {
					case SmitConstant.MSG_TYPE_EX_SR_READ_DEVICE_INFO: {
						updateMainKey();
						break;
					}
					case SmitConstant.MSG_TYPE_EX_PW_LOAD_WORK_KEY: {
						LogUtil.info("SmitKY", "In the MSG_TYPE_EX_PW_LOAD_WORK_KEY: response: " + response);

						try {
							JSONObject json = new JSONObject((String) response);
							// A status of "00" means success; a missing "status" key throws
							// JSONException, which is caught below and only printed.
							boolean success = json.getString("status").equals("00");

							if (success) {
								LogUtil.info("SmitKY", "keyType: " + keyType + " 同步工作秘钥成功：" + response);
								// Trace: keyType starts at Encrypt, and each "00" reply increments
								// it and loads the next type with the same key and checksum at tmk
								// index 0. The "00" reply for Update_WorkKey_MAC instead resets
								// keyType, sets connected and reports connectedDevice. A non-"00"
								// reply only logs and leaves keyType where it stopped.
								if (keyType != SmitConstant.Update_WorkKey_MAC) {
									keyType++;
									updateWKey(keyType, 0, workKey, workKeyChecksum);
								} else {
									keyType = SmitConstant.Update_WorkKey_Encrypt;

									connected = true;

									if (listener != null) {
										listener.onDeviceConnected(connectedDevice);//将通信模块连接成功的回调操作放在LoadKey成功之后
									}
								}
							} else {
								LogUtil.info("SmitKY", "同步工作秘钥失败：" + response);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}

						break;
					}
					case SmitConstant.MSG_TYPE_UPDATE_MAIN_KEY: {//更新主密钥
						LogUtil.info("SmitKY", "In the MSG_TYPE_UPDATE_MAIN_KEY: response: " + response);

						try {
							JSONObject json = new JSONObject((String) response);

							boolean success = json.getString("status").equals("00");

							if (success) {
								LogUtil.info("SmitKY", "更新主密钥成功：" + response);
								// After a new main key, the work keys are loaded again from the
								// first type.
								keyType = SmitConstant.Update_WorkKey_Encrypt;
								updateWKey(keyType, 0, workKey, workKeyChecksum);
							} else {
								LogUtil.info("SmitKY", "更新主密钥失败：" + response);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
						break;
					}
					default:
						break;
				}
			} else {
				if (listener != null) listener.onResponse(msgType, response);
			}
		}

		@Override
		public void onScanFinished(List<BluetoothDevice> result)
		{
			if (listener != null){
				// Walks backwards so that remove(i) doesn't shift the indices still to be visited;
				// a kept name has length 12 with "08" or "01" at index 2–3.
				for(int i=result.size()-1;i>=0;i--){//过滤合法设备
						LogUtil.info("SmitKY", "name:"+result.get(i).getName());

						if((result.get(i).getName()!=null&&result.get(i).getName().length()==12&&result.get(i).getName().substring(2,4).equals("08"))
								||(result.get(i).getName()!=null&&result.get(i).getName().length()==12&&result.get(i).getName().substring(2,4).equals("01")))
						{
							LogUtil.info("SmitKY", "合法设备"+result.get(i).getName()+"");

						}else{
							result.remove(i);
						}
				}
				// The listener gets the same list instance, now filtered in place.
				listener.onScanFinished(result);
			}
		}

		@Override
		public void onFoundDevice(List<BluetoothDevice> result, BluetoothDevice newFoundDevice)
		{
			if (listener != null) {
                // Applies the same name rule as onScanFinished. A rejected device is dropped from
                // the end of result, which relies on the new device being the last element.
                // Nothing is removed when no listener is set.
                if(newFoundDevice.getName()!=null){
                    if(newFoundDevice.getName().length()==12) {
                        if(newFoundDevice.getName().substring(2,4).equals("08")){
                            LogUtil.info("SmitKY","********"+newFoundDevice.getName());
                            listener.onFoundDevice(result, newFoundDevice);
                        }else if(newFoundDevice.getName().substring(2,4).equals("01")){
                            LogUtil.info("SmitKY","********"+newFoundDevice.getName());
                            listener.onFoundDevice(result, newFoundDevice);
                        }else {
							LogUtil.info("SmitKY","其他设备"+newFoundDevice.getName());
                            result.remove(result.size()-1);
                        }
                    }else {
						LogUtil.info("SmitKY","其他设备"+newFoundDevice.getName());
						result.remove(result.size()-1);
					}
                }else {
                    //名称为空
					LogUtil.info("SmitKY","其他设备"+newFoundDevice.getName());
					result.remove(result.size()-1);
                }
			}
		}

		@Override
		public void onDeviceConnected(BluetoothDevice device)
		{
			connected = true;

			// Stored so that the key chain can report this device once the MAC work key has
			// loaded.
			connectedDevice = device;

			//更新主密钥
			smitClient.exec(SmitConstant.MSG_TYPE_EX_SR_READ_DEVICE_INFO, null);

			if (listener != null) listener.onDeviceConnected(device);
		}

		@Override
		public void onDeviceDisconnect(BluetoothDevice device)
		{
			// With connected false again, later responses take the internal key branch whenever
			// active is true.
			connected = false;
			if (listener != null) listener.onDeviceDisconnect(device);
		}

		@Override
		public void onError(int errorCode, String errorMessage)
		{
			if (listener != null) listener.onError(errorCode, errorMessage);
		}
	};

	private void updateMainKey()
	{
		String mainKey = "11111111111111111111111111111111";//主密钥  长度 32位16进制  固定
		int index = 0;//密钥索引  0

		JSONObject param = new JSONObject();
		try
		{
			// The reply arrives in onResponse as MSG_TYPE_UPDATE_MAIN_KEY, where success starts
			// the work-key chain.
			param.put("index", index);
			param.put("mainKey", mainKey);

			smitClient.exec(SmitConstant.MSG_TYPE_UPDATE_MAIN_KEY,param.toString());
		}
		catch (JSONException e1)
		{
			e1.printStackTrace();
		}
	}

	/**
	 * The keyType parameter shadows the field, so this method never changes the chain state. The
	 * reply comes back through onResponse as MSG_TYPE_EX_PW_LOAD_WORK_KEY, and JSON or send
	 * failures are only printed.
	 */
	public void updateWKey(int keyType,int tmkIndex,String wkey,String wkeyChecksum)
	{
		try
		{
			JSONObject param = new JSONObject();

			param.put("wkey", wkey);
			param.put("wkey_checksum", wkeyChecksum);
			param.put("tmk_index", tmkIndex);
			param.put("key_type", keyType);

			LogUtil.info("SmitKY", "param: " + param.toString());

			smitClient.exec(SmitConstant.MSG_TYPE_EX_PW_LOAD_WORK_KEY, param.toString());//明文传输

		}
		catch (Exception e1)
		{
			e1.printStackTrace();
		}
	}

	//打开通信模块打印
	public void openLog(){
		smitClient.openLog();
	}
}
