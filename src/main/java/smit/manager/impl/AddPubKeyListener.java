/*
 * Result of adding a public key: onAddPubKeySucc, or else onError with a code and description.
 */
package smit.manager.impl;

public interface AddPubKeyListener {

    void onAddPubKeySucc();

    void onError(int errCode, String errDesc);
}
