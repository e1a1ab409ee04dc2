/*
 * Static checks against two fixed string tables: one matches the device model name, the other
 * rejects packets whose hex form contains any entry of BLOCKED_CODES.
 */
package core.bluetooth.le;

import android.os.Build;

import smit.app.lib.TypeConvert;

/**
 * BLE 工具类
 */

public class BleUtils {

	public static String[] SPECIAL_MODELS = new String[] {"Mi-4c", "MI 4S", "vivo X5L", "vivo X5Pro D"};
	public static String[] BLOCKED_CODES = new String[] {"D101", "D10E", "D107", "D10A", "D401", "D502", "D801", "DB04", "D503", "DA05", "DB01"};

	public static String getModel() {
		return Build.MODEL;
	}

	/**
	 * Exact, case-sensitive comparison of Build.MODEL with each entry.
	 */
	public static boolean isSpecialModel() {
		boolean isEqual = false;
		for (int i = 0; i < SPECIAL_MODELS.length; i++) {
			if (getModel().equals(SPECIAL_MODELS[i])) {
				isEqual = true;
				break;
			}
		}
		return isEqual;
	}

	/**
	 * A code matches at any offset in the hex string, even across two bytes: hex AD101F contains
	 * D101.
	 */
	public static boolean isPacketSafe(byte[] pkgbytes) {
		boolean isOk = true;
		String hex = TypeConvert.bytesToHexString(pkgbytes);
		for (int i = 0; i < BLOCKED_CODES.length; i++) {
			if (hex.contains(BLOCKED_CODES[i])) {
				isOk = false;
				break;
			}
		}
		return isOk;
	}

}
