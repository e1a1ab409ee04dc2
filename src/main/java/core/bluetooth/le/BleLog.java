/*
 * Wraps android.util.Log behind the static debug switch, which is off by default. debug and info
 * forward to d and i, and trace logs at verbose level.
 */
package core.bluetooth.le;

import android.util.Log;

/**
 * 调试日志，debug 打开时才输出
 */
public class BleLog {

	public static boolean debug = false;

	public static void d(String tag, String msg) {
		if (debug) Log.d(tag, msg);
	}

	public static void i(String tag, String msg) {
		if (debug) Log.i(tag, msg);
	}

	public static void debug(String tag, String msg) {
		d(tag, msg);
	}

	public static void info(String tag, String msg) {
		i(tag, msg);
	}

	public static void trace(String tag, String msg) {
		if (debug) Log.v(tag, msg);
	}
}
