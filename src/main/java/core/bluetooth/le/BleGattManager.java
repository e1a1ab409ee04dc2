/*
 * Runs one BLE link at a time through a shared instance. init sets the adapter and packet size,
 * and scans (legacy or scanner API by SDK level) fill the inherited devices list. connect opens
 * GATT, and service discovery finds the write and notify characteristics by UUID and enables
 * notifications. sendData then splits payloads into chunks, each sent after the previous write
 * completes. GATT callbacks and timeout runnables post messages to the handler, which updates
 * shared flags and calls the BleCallback. notifyEnabled gates both connect and sendData, so a
 * successful notify setup must come before any send.
 */
package core.bluetooth.le;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.RequiresApi;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import smit.app.lib.TypeConvert;

/**
 * BLE gatt层通信管理类
 */
@RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
public class BleGattManager extends BleManagerBase {

	private final String TAG = "BluetoothBle";

	/**
	 * Message codes for the handler; each has exactly one case in handleMessage.
	 */
	private final int MSG_NOTIFY_STATE = 1;
	private final int MSG_WRITE_STATE = 3;
	private final int MSG_SERVICES_FOUND = 4;
	private final int MSG_SCAN_STOPPED = 5;
	private final int MSG_DATA_RECEIVED = 7;
	private final int MSG_RSSI = 8;
	private final int MSG_DISCONNECTED = 9;
	private final int MSG_DEVICE_FOUND = 6;

	/**
	 * All in milliseconds: scans stop after scanPeriod, connect fails after connectTimeout (also
	 * the cutoff for reconnect attempts on error statuses), and an unanswered send is repeated
	 * after resendDelay.
	 */
	private long scanPeriod = 10000;
	private long connectTimeout = 15000;
	private long resendDelay = 2000;

	/**
	 * Kept so reconnects made inside onConnectionStateChange reuse the caller's choice.
	 */
	private boolean autoConnect = false;
	private boolean scanning = false;
	private boolean bleSupported = true;
	/**
	 * Set true when a disconnect arrives without disconnect() having been called first.
	 */
	public boolean  connectionLost = false;
	private boolean userDisconnect = false;
	/**
	 * Keeps onDeviceDisconnected to one call per connect; connect resets it.
	 */
	private boolean disconnectNotified = false;

	/**
	 * Set from each MSG_NOTIFY_STATE result and cleared on MSG_DISCONNECTED.
	 */
	private boolean notifyEnabled = false;
	/**
	 * Compared with connectTimeout to choose between reconnecting and reporting failure; zero
	 * makes every later check count as timed out.
	 */
	private long connectStartTime = 0;

	public BleCallback callback = null;

	private byte[] pendingBytes = null;    //大数据分包时待发送的字节
	private byte[] lastWrittenBytes = null;    //最后一次数据
	private int resendCount = 0;    //连续重发计数
	/**
	 * 59 by default; init lowers it to 20 on models matched by BleUtils.isSpecialModel.
	 */
	private int packageLength = 59;    //单包最大长度

	/**
	 * True while pendingBytes holds a tail that onCharacteristicWrite must send next.
	 */
	private boolean writingRemainder = false;

	private static BleGattManager instance = null;

	/**
	 * Cached so the stop call passes the same callback object that started the scan; cleared at
	 * each scan start.
	 */
	private BluetoothAdapter.LeScanCallback leScanCallback = null;
	private ScanCallback scanCallback = null;

	/**
	 * Only getInstance creates instances; after release the next call builds a fresh one that
	 * needs init again.
	 */
	private BleGattManager() { }

	public static BleGattManager getInstance() {

		if (instance == null) {
			instance = new BleGattManager();
		}

		return instance;

	}

	/**
	 * 初始化方法
	 */
	@RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
	public boolean init(Context context, BleCallback callback) {
		// Must run before scanning or connecting, since it sets context and adapter. A null
		// callback keeps the previous one, and a null context leaves the adapter and bleSupported
		// as they were.
		if (BleUtils.isSpecialModel()) {
			BleLog.d(TAG, "set packageLength to 20");
			packageLength = 20;
		}
		if (devices == null) {
			devices = new ArrayList<>();
		} else {
			devices.clear();
		}
		if (callback != null) {
			this.callback = callback;
		}
		if (context != null) {
			bleSupported = context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
			this.context = context;
			// On JELLY_BEAN_MR2 and lower the default adapter is used; newer levels get it through
			// BluetoothManager.
			if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR2) {
				bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
			} else {
				bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
				bluetoothAdapter = bluetoothManager.getAdapter();
			}
		}
		return bleSupported;
	}

	/**
	 * 扫描附近设备
	 */
	public void scanIfEnabled() {
		// Works as a toggle: a call while a scan runs stops it. When Bluetooth is off it only asks
		// the user to enable it, and no scan starts.
		if (isBluetoothEnabled()) {
			if (instance != null) {
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
					instance.toggleLeScan();
				} else {
					instance.toggleBleScan();
				}
			}
		} else {
			Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
			context.startActivity(enableBtIntent);
		}
	}

	/**
	 * Besides storing the period it toggles the scan like scanIfEnabled, so calling it during a
	 * scan stops that scan; the new period applies from the next start.
	 */
	public void setScanPeriod(long scanPeriod) {
		this.scanPeriod = scanPeriod;
		if (isBluetoothEnabled()) {
			if (instance != null) {
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
					instance.toggleLeScan();
				} else {
					instance.toggleBleScan();
				}
			}
		} else {
			Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
			context.startActivity(enableBtIntent);
		}
	}

	/**
	 * Does nothing unless a scan is running, and uses the stop method that matches the API level
	 * used to start.
	 */
	public void stopScan() {
		if (instance != null) {
			if (scanning) {
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
					instance.stopLeScan();
				} else {
					instance.stopBleScan();
				}
			}
		}
	}

	/**
	 * Built without a looper argument, so it runs on the looper of the thread that first called
	 * getInstance. With no callback set, every message is dropped, including the notifyEnabled
	 * updates.
	 */
	public Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (callback != null) {
				switch (msg.what) {
					case MSG_SCAN_STOPPED:
						callback.onDevicesUpdated(devices);
						break;
					case MSG_DEVICE_FOUND:
						BluetoothDevice foundDevice = (BluetoothDevice) msg.obj;
						int rssi = msg.arg1;
						// Each device is added once, but onDeviceFound fires for every
						// advertisement, so repeats bring a fresh rssi.
						if (!devices.contains(foundDevice)) {
							devices.add(foundDevice);
						}
						callback.onDeviceFound(devices, foundDevice, rssi);
						break;
					case MSG_NOTIFY_STATE:
						boolean isOk = (boolean) msg.obj;
						notifyEnabled = isOk;
						// A false result reports onDeviceConnected(null); this covers connect
						// timeouts, retry cutoffs and failed notification setup.
						callback.onDeviceConnected(isOk ? device : null);
						break;
					case MSG_SERVICES_FOUND:
						boolean findServicesResult = (Boolean) msg.obj;
						callback.onNotifyReady(findServicesResult);
						break;
					case MSG_WRITE_STATE:
						String withData = (String) msg.obj;
						callback.onDataWritten(withData);
						break;
					case MSG_DATA_RECEIVED:
						String hex = (String) msg.obj;
						callback.onDataReceived(hex, device);
						break;
					case MSG_RSSI:
						int rssi2 = (int) msg.obj;
						callback.onRssiRead(device, rssi2);
						break;
					case MSG_DISCONNECTED:
						notifyEnabled = false;
						// Cancels any pending resend so nothing is retried after the link is gone.
						handler.removeCallbacks(resendTask);
						if (!disconnectNotified) {
							disconnectNotified = true;
							callback.onDeviceDisconnected(device);
						}
						break;
				}
			}
		}
	};

	/**
	 * 开启扫描蓝牙方法
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
	public void toggleLeScan() {
		// Starting clears found devices and the cached callbacks, then arms scanStopTask; removing
		// it first leaves only one pending stop.
		if (!scanning) {
			scanCallback = null;
			leScanCallback = null;
			if (devices != null) {
				devices.clear();
			}
			handler.removeCallbacks(scanStopTask);
			handler.postDelayed(scanStopTask, scanPeriod);
			bluetoothAdapter.startLeScan(getLeScanCallback());
			scanning = true;
		} else {
			stopLeScan();
		}
	}

	/**
	 * 扫描超时任务
	 */
	private Runnable scanStopTask = new Runnable() {
		@Override
		public void run() {
			stopLeScan();
		}
	};

	/**
	 * 关闭蓝牙扫描方法
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
	public void stopLeScan() {
		// Also posts MSG_SCAN_STOPPED, so the final list reaches onDevicesUpdated on manual stops
		// as well as timeouts.
		bluetoothAdapter.stopLeScan(getLeScanCallback());
		handler.removeCallbacks(scanStopTask);
		scanning = false;
		Message msg = handler.obtainMessage();
		msg.what = MSG_SCAN_STOPPED;
		handler.sendMessage(msg);
	}

	/**
	 * 开启扫描蓝牙方法，Lollipop 版本及以上
	 */
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public void toggleBleScan() {
		// Same flow as toggleLeScan. scanning becomes true even when no scanner is available, so
		// the posted stop task still clears it and reports the list.
		if (!scanning) {
			scanCallback = null;
			leScanCallback = null;
			if (devices != null) {
				devices.clear();
			}
			handler.removeCallbacks(scanStopTaskLollipop);
			handler.postDelayed(scanStopTaskLollipop, scanPeriod);
			if (bluetoothAdapter.getBluetoothLeScanner() != null) {
				bluetoothAdapter.getBluetoothLeScanner().startScan(getScanCallback());
			}

			scanning = true;
		} else {
			stopBleScan();
		}
	}

	/**
	 * 扫描超时任务，Lollipop 版本及以上
	 */
	private Runnable scanStopTaskLollipop = new Runnable() {
		@Override
		public void run() {
			stopBleScan();
		}
	};

	/**
	 * 关闭蓝牙扫描方法，Lollipop 版本及以上
	 */
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public void stopBleScan() {
		if (bluetoothAdapter.getBluetoothLeScanner() != null) {
			bluetoothAdapter.getBluetoothLeScanner().stopScan(getScanCallback());
		}
		handler.removeCallbacks(scanStopTaskLollipop);
		scanning = false;
		Message msg = handler.obtainMessage();
		msg.what = MSG_SCAN_STOPPED;
		handler.sendMessage(msg);
	}

	/**
	 * 蓝牙连接
	 *
	 * @param autoConnect 是否是自动重连
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
	public BluetoothGatt connect(BluetoothDevice device, boolean autoConnect) {
		// Returns null without acting while a notify-ready link exists. Otherwise it stops any
		// scan and records the start time for the retry logic. It then reuses an existing gatt or
		// opens a new one and arms connectTimeoutTask, which any connection state event cancels.
		if (notifyEnabled) {
			return null;
		}

		disconnectNotified = false;
		stopScan();
		connectStartTime = System.currentTimeMillis();

		this.device = device;
		this.autoConnect = autoConnect;
		if (gatt == null) {
			gatt = device.connectGatt(context, autoConnect, gattCallback);
		} else {
			gatt.connect();
		}
		handler.removeCallbacks(connectTimeoutTask);
		handler.postDelayed(connectTimeoutTask, connectTimeout);

		return gatt;
	}

	/**
	 * 向设备发送数据
	 */
	public synchronized void sendData(byte[] byteAll) {
		BleLog.d(TAG, "send:" + TypeConvert.bytesToHexString(byteAll));
		// Without notifications enabled it reports an empty write result right away.
		if (!notifyEnabled) {
			callback.onDataWritten("");
			return;
		}
		// Stored so resendTask can repeat it.
		lastWrittenBytes = byteAll;
		if (lastWrittenBytes == null) {
			BleLog.d(TAG, "byteAll is null");
			return;
		}
		// A resend timer is armed only for payloads with no BLOCKED_CODES pattern; a notification
		// from the device or a disconnect cancels it.
		if (BleUtils.isPacketSafe(byteAll)) {
			BleLog.d(TAG, "start writeRun");
			handler.postDelayed(resendTask, resendDelay);
		}
		writeChunk(byteAll);
	}

	/**
	 * 数据写入
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
	public synchronized void writeChunk(byte[] data) {
		// The local copy lets the retry threads keep using this gatt even if the field is cleared
		// later.
		final BluetoothGatt gatt = this.gatt;
		if (gatt == null) {
			return;
		}
		byte[] chunk;

		// Fits in one packet, so writingRemainder is cleared and the next write-completed callback
		// ends the chain.
		if (data.length <= packageLength) {
			writingRemainder = false;

			writeCharacteristic.setValue(data);
			// On a false return a background thread retries every 50 ms for about 500 ms, then
			// gives up without reporting.
			if (!gatt.writeCharacteristic(writeCharacteristic)) {
				new Thread(new Runnable() {
					@Override
					public void run() {
						long lastTime = System.currentTimeMillis();
						while (!gatt.writeCharacteristic(writeCharacteristic)) {
							if (System.currentTimeMillis() - lastTime < 500) {
								try {
									Thread.sleep(50);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
							} else {
								break;
							}
						}
					}
				}).start();
			}
		} else {
			// Sends the first packageLength bytes and keeps the rest in pendingBytes for
			// onCharacteristicWrite. Example: 130 bytes with packageLength 59 go out as 59, 59 and
			// 12.
			writingRemainder = true;
			chunk = Arrays.copyOf(data, packageLength);
			pendingBytes = Arrays.copyOfRange(data, packageLength, data.length);
			writeCharacteristic.setValue(chunk);
			if (!gatt.writeCharacteristic(writeCharacteristic)) {
				new Thread(new Runnable() {
					@Override
					public void run() {
						long lastTime = System.currentTimeMillis();
						while (!gatt.writeCharacteristic(writeCharacteristic)) {
							if (System.currentTimeMillis() - lastTime < 500) {
								try {
									Thread.sleep(50);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
							} else {
								break;
							}
						}
					}
				}).start();
			}
		}
	}

	/**
	 * 初始化 notifyCharacteristic 特征
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
	public void enableNotification() {
		// Called from onServicesDiscovered once the notify characteristic is found. After enabling
		// local notifications, a background thread writes ENABLE_NOTIFICATION_VALUE to every
		// descriptor and retries a refused write for up to 1 s each.
		final BluetoothGatt gatt = this.gatt;
		if (gatt.setCharacteristicNotification(notifyCharacteristic, true)) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					List<BluetoothGattDescriptor> descriptors = notifyCharacteristic.getDescriptors();
					int numSuccess = 0;
					if (descriptors != null && descriptors.size() > 0) {
						for (BluetoothGattDescriptor descriptor : descriptors) {
							descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
							long lastTime = System.currentTimeMillis();
							while (!gatt.writeDescriptor(descriptor)) {
								if (System.currentTimeMillis() - lastTime < 1000) {
									BleLog.d(TAG, "write descriptor busy");
									try {
										Thread.sleep(20);
									} catch (InterruptedException e) {
										e.printStackTrace();
									}
								} else {
									break;
								}
							}

							// Counts only if the write was accepted within 1 s, then polls the
							// value for up to another 1 s. Each descriptor that passes calls
							// onNotifyResult(true), so success may be reported more than once;
							// failure is reported only when none pass.
							if (System.currentTimeMillis() - lastTime < 1000) {
								BleLog.d(TAG, "write descriptor success");
								lastTime = System.currentTimeMillis();
								boolean isTimeOut = false;
								while (!Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
									if (System.currentTimeMillis() - lastTime < 1000) {
										try {
											Thread.sleep(20);
										} catch (InterruptedException e) {
											e.printStackTrace();
										}
									} else {
										isTimeOut = true;
										break;
									}
								}
								if (!isTimeOut) {
									onNotifyResult(true);
									numSuccess++;
								}
							}
						}
						if (numSuccess == 0) {
							onNotifyResult(false);
						}
					} else {
						onNotifyResult(false);
					}
				}
			}).start();
		} else {
			onNotifyResult(false);
		}
	}

	/**
	 * 断开蓝牙连接
	 */
	public void disconnect() {
		// Marks the disconnect as user-initiated so connectionLost stays false. Zeroing
		// connectStartTime stops any error status that follows from triggering a reconnect.
		userDisconnect = true;    //用户请求的断开
		if (gatt != null) {
			gatt.disconnect();
			connectStartTime = 0;
		}
	}

	/**
	 * 初始化 notifyCharacteristic 特征的回调结果
	 */
	public void onNotifyResult(boolean result) {
		// On failure it closes and drops the gatt so the next connect opens a new one. Both paths
		// post to the handler, so the callback runs on the handler thread rather than the
		// descriptor thread.
		if (result) {
			BleLog.d(TAG, "setNotification: success");
			Message msg = handler.obtainMessage();
			msg.what = MSG_NOTIFY_STATE;
			msg.obj = result;
			handler.sendMessage(msg);
		} else {
			if (gatt != null) {
				gatt.close();
				gatt = null;
			}
			BleLog.d(TAG, "setNotification: error");
			Message msg = handler.obtainMessage();
			msg.what = MSG_NOTIFY_STATE;
			msg.obj = result;
			handler.sendMessage(msg);
		}
	}

	/**
	 * 蓝牙开启状态判断
	 */
	public boolean isBluetoothEnabled() {
		return bluetoothAdapter.isEnabled();
	}


	/**
	 * gatt回调类
	 */
	public BluetoothGattCallback gattCallback = new BluetoothGattCallback() {

		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
			BleLog.d(TAG, "onConnectionStateChange: status----" + status);
			// Any state event means connect got an answer, so the timeout is cancelled first.
			handler.removeCallbacks(connectTimeoutTask);
			if (status == BluetoothGatt.GATT_SUCCESS) {
				if (newState == BluetoothProfile.STATE_CONNECTED) {
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
						// High connection priority is requested 5 s after connecting, on LOLLIPOP
						// and up only.
						handler.postDelayed(requestPriorityTask, 5000);
					}
					BleLog.d(TAG, "onConnectionStateChange: STATE_CONNECTED");
					gatt.discoverServices();
					BleLog.d(TAG, "onConnectionStateChange: Connected to GATT server.");
				} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
					BleGattManager.this.gatt.close();
					BleGattManager.this.gatt = null;
					// userDisconnect is reset so the next connection starts unflagged.
					connectionLost = !userDisconnect;
					userDisconnect = false;
					BleLog.d(TAG, "onConnectionStateChange: STATE_DISCONNECTED");
					Message msg = handler.obtainMessage();
					msg.what = MSG_DISCONNECTED;
					msg.obj = false;
					handler.sendMessage(msg);
				}
			} else if (status == 19) {
				// Closes and drops the gatt, marks the link as lost and reports a disconnect.
				BleLog.d(TAG, "onConnectionStateChange: STATE_LOST");
				connectionLost = true;
				BleGattManager.this.gatt.disconnect();
				BleGattManager.this.gatt.close();
				BleGattManager.this.gatt = null;
				handler.sendEmptyMessage(MSG_DISCONNECTED);
			} else if (status == 133 || status == 131) {
				BleLog.d(TAG, "onConnectionStateChange: " + status);
				BleGattManager.this.gatt.disconnect();
				BleGattManager.this.gatt.close();
				BleGattManager.this.gatt = null;
				// Reconnects only while still within connectTimeout of connect(); after that it
				// flags the close as user-initiated and reports failure. Example: with 15000 ms,
				// this status at 4000 ms opens a new gatt, and at 16000 ms it reports failure.
				if (System.currentTimeMillis() - connectStartTime > connectTimeout) {
					userDisconnect = true;
					Message msg = handler.obtainMessage();
					msg.what = MSG_NOTIFY_STATE;
					msg.obj = false;
					handler.sendMessage(msg);
				} else {
					// This reconnect does not re-arm connectTimeoutTask; the elapsed-time check on
					// the next error status is what bounds the retries.
					BleGattManager.this.gatt = BleGattManager.this.device.connectGatt(BleGattManager.this.context, BleGattManager.this.autoConnect, gattCallback);
				}
			} else if (status == 8) {
				// Same teardown as the earlier lost branch, but connectionLost keeps its current
				// value.
				BleGattManager.this.gatt.disconnect();
				BleGattManager.this.gatt.close();
				BleGattManager.this.gatt = null;
				handler.sendEmptyMessage(MSG_DISCONNECTED);
			} else if (status == 12) {
				BleGattManager.this.gatt.disconnect();
				BleGattManager.this.gatt.close();
				BleGattManager.this.gatt = null;
				handler.sendEmptyMessage(MSG_DISCONNECTED);
			} else {
				// Same retry-or-fail rule as the branch for 133 and 131.
				BleGattManager.this.gatt.disconnect();
				BleGattManager.this.gatt.close();
				BleGattManager.this.gatt = null;
				if (System.currentTimeMillis() - connectStartTime > connectTimeout) {
					userDisconnect = true;
					Message msg = handler.obtainMessage();
					msg.what = MSG_NOTIFY_STATE;
					msg.obj = false;
					handler.sendMessage(msg);
				} else {
					BleGattManager.this.gatt = BleGattManager.this.device.connectGatt(BleGattManager.this.context, BleGattManager.this.autoConnect, gattCallback);
				}
			}
			super.onConnectionStateChange(gatt, status, newState);
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			BleLog.d(TAG, "onServicesDiscovered:status-----" + status);
			// Success is reported before the characteristics are scanned, so onNotifyReady(true)
			// means only that discovery finished. Every characteristic of every service is
			// checked, and a later match overwrites an earlier one.
			if (status == BluetoothGatt.GATT_SUCCESS) {
				BleLog.i(TAG, "onServicesDiscovered:GATT_SUCCESS");
				Message msg = handler.obtainMessage();
				msg.what = MSG_SERVICES_FOUND;
				msg.obj = true;
				handler.sendMessage(msg);

				services = gatt.getServices();

				for (int i = 0; i < services.size(); i++) {
					BluetoothGattService service = services.get(i);

					characteristics = service.getCharacteristics();
					for (int j = 0; j < characteristics.size(); j++) {
						String uuid = characteristics.get(j).getUuid().toString();
						if (uuid.equals(WRITE_UUID)) {
							writeCharacteristic = characteristics.get(j);
							// writeChunk reuses this one characteristic object for every packet.
							writeCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
						} else if (uuid.equals(NOTIFY_UUID)) {
							notifyCharacteristic = characteristics.get(j);
							// Notification setup starts here, possibly before the write
							// characteristic is reached in a later service.
							enableNotification();
						}
					}
				}
			} else {
				BleLog.d(TAG, "onServicesDiscovered:GATT_FAILED");
				Message msg = handler.obtainMessage();
				msg.what = MSG_SERVICES_FOUND;
				msg.obj = false;
				handler.sendMessage(msg);
				// Going through disconnect() marks this disconnect as user-initiated.
				disconnect();
			}
			super.onServicesDiscovered(gatt, status);
		}

		@Override
		public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
			BleLog.d(TAG, "onCharacteristicRead: status-----" + status);
			super.onCharacteristicRead(gatt, characteristic, status);
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
			// Each successful write reports its hex to onDataWritten, so a chunked send reports
			// once per packet, and then the pending tail is sent. A failed write ends the chain
			// with no callback.
			if (status == BluetoothGatt.GATT_SUCCESS) {
				BleLog.d(TAG, "onCharacteristicWrite：SUCCESS");
				Message msg = handler.obtainMessage();
				msg.what = MSG_WRITE_STATE;
				msg.obj = TypeConvert.bytesToHexString(characteristic.getValue());
				handler.sendMessage(msg);

				if (writingRemainder) {
					writeChunk(pendingBytes);
				}
			} else {
				BleLog.d(TAG, "onCharacteristicWrite:FAILED");
			}

			super.onCharacteristicWrite(gatt, characteristic, status);
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
			BleLog.d(TAG, "onCharacteristicChanged: change");
			// Any incoming notification counts as the reply to the last send: it resets the retry
			// count and cancels the resend before forwarding the hex.
			resendCount = 0;
			handler.removeCallbacks(resendTask);
			Message msg = handler.obtainMessage();
			msg.what = MSG_DATA_RECEIVED;
			msg.obj = TypeConvert.bytesToHexString(characteristic.getValue());
			handler.sendMessage(msg);
			super.onCharacteristicChanged(gatt, characteristic);
		}

		@Override
		public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
			BleLog.d(TAG, "onDescriptorRead: status----" + status);
			super.onDescriptorRead(gatt, descriptor, status);
		}

		@Override
		public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
			BleLog.d(TAG, "onDescriptorWrite: status-----" + status);
			super.onDescriptorWrite(gatt, descriptor, status);
		}

		@Override
		public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
			super.onReliableWriteCompleted(gatt, status);
		}

		@Override
		public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
			// Forwards the value whatever the status.
			Message msg = handler.obtainMessage();
			msg.what = MSG_RSSI;
			msg.obj = rssi;
			handler.sendMessage(msg);
			super.onReadRemoteRssi(gatt, rssi, status);
		}

		@Override
		public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
			Log.e(TAG, "onMtuChanged: -----" + status + "------" + mtu);
			super.onMtuChanged(gatt, mtu, status);
		}
	};

	public BluetoothAdapter.LeScanCallback getLeScanCallback() {

		// Created once and cached; results go through the handler, which adds new devices to the
		// list.
		if (leScanCallback == null) {

			leScanCallback = new BluetoothAdapter.LeScanCallback() {
				@Override
				public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
					Message msg = handler.obtainMessage();
					msg.what = MSG_DEVICE_FOUND;
					msg.obj = device;
					msg.arg1 = rssi;
					handler.sendMessage(msg);
				}
			};

		}

		return leScanCallback;

	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public ScanCallback getScanCallback() {
		// Unlike the legacy path, results update devices and call onDeviceFound directly, without
		// passing through the handler.
		if (scanCallback == null) {

			scanCallback = new ScanCallback() {
				@Override
				public void onScanResult(int callbackType, ScanResult result) {
					if (!devices.contains(result.getDevice())) {
						devices.add(result.getDevice());
					}
					if (callback != null) {
						callback.onDeviceFound(devices, result.getDevice(), result.getRssi());
					}
				}
			};
		}
		return scanCallback;
	}

	/**
	 * 回收资源
	 */
	public void release() {
		// Disconnects, closes the gatt and clears the singleton.
		disconnect();
		if (gatt != null) {
			gatt.close();
			gatt = null;
		}
		instance = null;
	}

	private Runnable resendTask = new Runnable() {
		@Override
		public void run() {
			// Runs on the handler; each resend goes through sendData, which re-arms this task.
			// Example: with no reply, resends happen at about 2, 4 and 6 s; the fourth run at
			// about 8 s resets the count and reports an empty write result.
			resendCount++;
			if (resendCount < 4 && lastWrittenBytes != null) {
				BleLog.d(TAG, "-------reSend:" + resendCount + "------writeRun:" + TypeConvert.bytesToHexString(lastWrittenBytes));
				sendData(lastWrittenBytes);
			} else {
				resendCount = 0;
				Message msg = handler.obtainMessage();
				msg.what = MSG_WRITE_STATE;
				msg.obj = "";
				handler.sendMessage(msg);
			}
		}
	};

	@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
	private Runnable requestPriorityTask = new Runnable() {
		@Override
		public void run() {
			if (gatt != null) {
				gatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH);
			}
		}
	};

	/**
	 * Runs connectTimeout ms after connect unless a connection state event cancels it; it tears
	 * down the gatt and reports failure.
	 */
	private Runnable connectTimeoutTask = new Runnable() {
		@Override
		public void run() {
			if (gatt != null) {
				gatt.disconnect();
				gatt.close();
				gatt = null;
			}
			Message msg = handler.obtainMessage();
			msg.what = MSG_NOTIFY_STATE;
			msg.obj = false;
			handler.sendMessage(msg);
		}
	};

}
