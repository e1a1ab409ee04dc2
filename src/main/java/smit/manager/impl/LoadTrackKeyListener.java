/*
 * Success arrives as onLoadPinKeySucc, like LoadPinKeyListener and LoadMacKeyListener.
 */
package smit.manager.impl;

public interface LoadTrackKeyListener {

    void onLoadPinKeySucc();

    void onError(int errCode, String errDesc);
}
