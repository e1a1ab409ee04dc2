/*
 * onPBOCStopSuccess carries no result; otherwise onError gives a code and description.
 */
package smit.manager.impl;

public interface PBOCStopListener {

    void onPBOCStopSuccess();

    void onError(int errCode, String errDesc);
}
