/*
 * onLoadMainKeySucc on success, or else onError with a code and description.
 */
package smit.manager.impl;

public interface LoadMainKeyListener {

    void onLoadMainKeySucc();

    void onError(int errCode, String errDesc);
}
