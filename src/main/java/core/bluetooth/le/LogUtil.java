/*
 * Forwards straight to android.util.Log at debug, info and error level, with no switch, unlike
 * BleLog.
 */
package core.bluetooth.le;

import android.util.Log;

/**
 * 日志输出
 */
public class LogUtil {

	public static void debug(String tag, String msg) {
		Log.d(tag, msg);
	}

	public static void info(String tag, String msg) {
		Log.i(tag, msg);
	}

	public static void error(String tag, String msg) {
		Log.e(tag, msg);
	}
}
