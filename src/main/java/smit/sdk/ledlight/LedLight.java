/*
 * Common contract for switching the terminal's four indicator lights one at a time or all off.
 */
package smit.sdk.ledlight;

interface  LedLight {
    void red(boolean enable);

    void green(boolean enable) ;

    void blue(boolean enable);

    void yellow(boolean enable);

    void allOff();
}
