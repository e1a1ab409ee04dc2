/*
 * Delivers the PIN block bytes, or else an error code and description.
 */
package smit.manager.impl;

public interface InputPinListener {

    void onInputPinSucc(byte[] pinBlock);

    void onError(int errCode, String errDesc);
}
