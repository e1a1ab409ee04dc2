/*
 * What onPBOCStartSucess receives: pwData and icCardData byte arrays, stored and returned by
 * reference, null until set.
 */
package smit.manager.common;

public class StartPBOCResult {
    private byte[] pwData;
    private byte[] icCardData;

    public byte[] getPwData() {
        return pwData;
    }

    public void setPwData(byte[] pwData) {
        this.pwData = pwData;
    }

    public byte[] getIcCardData() {
        return icCardData;
    }

    public void setIcCardData(byte[] icCardData) {
        this.icCardData = icCardData;
    }
}
