/*
 * Pairs an OnlineDataProcessOption with a result_auth byte array for
 * PBOCOnlineDataProcessListener. The array is stored and returned by reference, so a change
 * through either reference shows in both.
 */
package smit.manager.common;

public class OnlineDataProcessResult {
    private OnlineDataProcessOption onlineDataProcessOption;
    private byte[] result_auth;

    public OnlineDataProcessOption getOnlineDataProcessOption() {
        return onlineDataProcessOption;
    }

    public void setOnlineDataProcessOption(OnlineDataProcessOption onlineDataProcessOption) {
        this.onlineDataProcessOption = onlineDataProcessOption;
    }

    public byte[] getResult_auth() {
        return result_auth;
    }

    public void setResult_auth(byte[] result_auth) {
        this.result_auth = result_auth;
    }
}
