/*
 * Plain bean of three strings with unchecked getters and setters, each null until set;
 * PaymentExample prints getDevice_sn from it.
 */
package smit.manager.common;

public class MPosDeviceInfo {
    private String sn;
    private String device_sn;
    private String keyPad;

    public String getSn() {
        return sn;
    }

    public void setSn(String sn) {
        this.sn = sn;
    }

    public String getDevice_sn() {
        return device_sn;
    }

    public void setDevice_sn(String device_sn) {
        this.device_sn = device_sn;
    }

    public String getKeyPad() {
        return keyPad;
    }

    public void setKeyPad(String keyPad) {
        this.keyPad = keyPad;
    }
}
