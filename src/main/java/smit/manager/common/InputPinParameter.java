/*
 * Plain holder for the card number and timeout of a PIN entry; PaymentExample fills both before
 * calling inputPin.
 */
package smit.manager.common;

public class InputPinParameter {
    private String cardNO;
    private long timeout;

    public String getCardNO() {
        return cardNO;
    }

    public void setCardNO(String cardNO) {
        this.cardNO = cardNO;
    }

    public long getTimeout() {
        return timeout;
    }

    public void setTimeout(long timeout) {
        this.timeout = timeout;
    }
}
