/*
 * Declares static JNI entry points that read and set GPIO pins, by index, and PMIC values. The
 * static block loads extgpio_jni only when DeviceModel.isSM40A() is true. On any other device the
 * class still loads, but calling one of these methods throws UnsatisfiedLinkError.
 */
package com.ixbevan.gpio;

import smit.sdk.util.DeviceModel;

public class NativeLib {
    static {
        if (DeviceModel.isSM40A()) {
            System.loadLibrary("extgpio_jni");
        }
    }

    public static native int set_gpio_open();
    public static native void set_gpio_close();
    public static native void set_gpio_value(int val, int index);
    public static native int get_gpio_value(int index);
    public static native void set_gpio_mode(int mode, int index);
    public static native int get_gpio_mode(int index);
    public static native  void set_gpio_direct(int dir, int index);
    public static native int get_gpio_direct(int index);
    public static native void set_gpio_pull_en(int en, int index);
    public static native int get_gpio_pull_en(int index);
    public static native void set_gpio_pull_sel(int sel, int index);
    public static native int get_gpio_pull_sel(int index);
    /**
     * Unlike the GPIO setters, which take the value first and the index second, this takes the
     * index first.
     */
    public static native void set_pmic_value(int index, int value);
    public static native int get_pmic_value(int index);
}
