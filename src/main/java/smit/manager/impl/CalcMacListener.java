/*
 * Result of a MAC calculation: the MAC bytes, or else an error code and description.
 */
package smit.manager.impl;

public interface CalcMacListener {

    void onCalcMacSucc(byte[] mac);

    void onError(int errCode, String errDesc);
}
