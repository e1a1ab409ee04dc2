/*
 * Drives the SM40A lights through native calls, passing 1 for on and 0 for off. Red and green go
 * through set_pmic_value, and blue and yellow through set_gpio_value, each with its own fixed
 * number.
 */
package smit.sdk.ledlight;

import android.os.Build;

import com.ixbevan.gpio.NativeLib;

import smit.sdk.util.DeviceModel;

/**
 * sm40a led
 */
class NativeLedLight implements LedLight {

    /**
     * Throws on any model other than SM40A. It opens the GPIO once here, before any light method
     * can run.
     */
    public NativeLedLight() {
        if (!DeviceModel.isSM40A()) {
            throw new RuntimeException("This is " + Build.MODEL + ", NOT SM40A");
        }
        NativeLib.set_gpio_open();
    }

    /**
     * Switches the four lights one after another; allOff depends on this method.
     */
    private void setAll(boolean enable) {
        red(enable);
        green(enable);
        blue(enable);
        yellow(enable);
    }

    @Override
    public void red(boolean enable) {
        NativeLib.set_pmic_value(2, enable ? 1 : 0);
    }

    @Override
    public void green(boolean enable) {
        NativeLib.set_pmic_value(1, enable ? 1 : 0);
    }

    @Override
    public void blue(boolean enable) {
        NativeLib.set_gpio_value(57, enable ? 1 : 0);
    }

    @Override
    public void yellow(boolean enable) {
        NativeLib.set_gpio_value(86, enable ? 1 : 0);
    }

    @Override
    public void allOff() {
        setAll(false);
    }

}
