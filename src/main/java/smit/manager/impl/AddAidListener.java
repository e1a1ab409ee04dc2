/*
 * Result of adding an AID: onAddAidSucc, or else onError with a code and description.
 */
package smit.manager.impl;

public interface AddAidListener {

    void onAddAidSucc();

    void onError(int errCode, String errDesc);
}
