/*
 * Delivers the PAN as a string, or else an error code and description.
 */
package smit.manager.impl;

public interface GetPANListener {

    void onGetPANSucc(String pan);

    void onError(int errCode, String errDesc);
}
