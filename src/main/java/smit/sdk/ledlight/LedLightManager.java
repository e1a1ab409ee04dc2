/*
 * Lazily created singleton that picks an LED backend from the device model the first time it is
 * used, then forwards every call to that backend. SM40A gets NativeLedLight and SM41 gets
 * ShellLedLight. On any other model no backend is set, so every call does nothing.
 */
package smit.sdk.ledlight;

import smit.sdk.util.DeviceModel;

public class LedLightManager implements LedLight {
    private static LedLightManager instance;

    /**
     * The method is synchronized so that two threads calling it first cannot both build a manager,
     * and with it a backend.
     */
    public static synchronized LedLightManager getInstance() {
        if (instance == null) {
            instance = new LedLightManager();
        }
        return instance;
    }

    private LedLight ledLight;

    private LedLightManager() {
        if (DeviceModel.isSM40A()){
            ledLight = new NativeLedLight();
        } else if (DeviceModel.isSM41()) {
            ledLight = new ShellLedLight();
        }
    }

    @Override
    public void red(boolean enable) {
        if (ledLight != null)
            ledLight.red(enable);
    }

    @Override
    public void green(boolean enable) {
        if (ledLight != null)
            ledLight.green(enable);
    }

    @Override
    public void blue(boolean enable) {
        if (ledLight != null)
            ledLight.blue(enable);
    }

    @Override
    public void yellow(boolean enable) {
        if (ledLight != null)
            ledLight.yellow(enable);
    }

    @Override
    public void allOff() {
        if (ledLight != null)
            ledLight.allOff();
    }

}
