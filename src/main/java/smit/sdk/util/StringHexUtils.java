/*
 * Encodes text as UTF-8 and hands the bytes to HexUtils.toHex; null text throws
 * NullPointerException.
 */
package smit.sdk.util;

import java.nio.charset.Charset;

public class StringHexUtils {

    /**
     * Hex of the text's UTF-8 bytes, so "SM" gives "534d".
     */
    public static String stringToHex(String s) {
        return HexUtils.toHex(s.getBytes(Charset.forName("UTF-8")));
    }
}
