/*
 * onLoadPinKeySucc on success, or else onError with a code and description.
 */
package smit.manager.impl;

public interface LoadPinKeyListener {

    void onLoadPinKeySucc();

    void onError(int errCode, String errDesc);
}
