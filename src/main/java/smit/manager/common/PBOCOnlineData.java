/*
 * Holds two byte arrays, authRespCode and onlineData; both are stored and returned as given, not
 * copied, and are null until set.
 */
package smit.manager.common;

public class PBOCOnlineData {
    private byte[] authRespCode;
    private byte[] onlineData;

    public byte[] getAuthRespCode() {
        return authRespCode;
    }

    public void setAuthRespCode(byte[] authRespCode) {
        this.authRespCode = authRespCode;
    }

    public byte[] getOnlineData() {
        return onlineData;
    }

    public void setOnlineData(byte[] onlineData) {
        this.onlineData = onlineData;
    }
}
