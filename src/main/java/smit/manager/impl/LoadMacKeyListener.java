/*
 * Success arrives as onLoadPinKeySucc, the same method that LoadPinKeyListener and
 * LoadTrackKeyListener declare.
 */
package smit.manager.impl;

public interface LoadMacKeyListener {

    void onLoadPinKeySucc();

    void onError(int errCode, String errDesc);
}
