/*
 * Identifies the terminal model by comparing Build.MODEL with fixed names, ignoring case. The LED
 * classes use it to pick and guard their backend.
 */
package smit.sdk.util;

import android.os.Build;

public class DeviceModel {

    public static String getModel() {
        return Build.MODEL;
    }

    public static boolean isSM40() {
        return "SM40".equalsIgnoreCase(getModel());
    }

    public static boolean isSM40A() {
        return "SM40A".equalsIgnoreCase(getModel());
    }

    public static boolean isSM41() {
        return "SM41".equalsIgnoreCase(getModel());
    }

}
