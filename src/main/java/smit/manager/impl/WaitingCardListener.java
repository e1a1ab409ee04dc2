/*
 * Delivers the card type as an int, or else an error code and description.
 */
package smit.manager.impl;

public interface WaitingCardListener {

    void onWaitingCardSucc(int cardType);

    void onError(int errCode, String errDesc);
}
