/*
 * Static conversions between hex text, bytes and ints. None check their input, so a non-hex
 * character makes Integer.parseInt throw NumberFormatException.
 */
package smit.app.lib;

import smit.sdk.util.HexUtils;

/**
 * 十六进制与字节、整数之间的转换
 */
public class TypeConvert {

    /**
     * Upper-case hex, two characters a byte; null or empty input gives "".
     */
    public static String bytesToHexString(byte[] bytes) {
        String hex = HexUtils.toHex(bytes);
        return hex == null ? "" : hex.toUpperCase();
    }

    /**
     * Either case is read; an odd last character is dropped.
     */
    public static byte[] hexStringToBytes(String hex) {
        if (hex == null) {
            return null;
        }
        // The length is halved with integer division, so "0aF" gives one byte, 0x0A.
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
        }
        return bytes;
    }

    /**
     * "a1" gives 161.
     */
    public static int hexStringToInt(String hex) {
        return Integer.parseInt(hex, 16);
    }

    /**
     * Upper-case hex; padded with zeros to whole bytes when asked, so 4 gives "04".
     */
    public static String intToHexString(int value, boolean padded) {
        // A negative value yields its 32-bit two's complement, so -1 gives "FFFFFFFF" and padding
        // never applies.
        String hex = Integer.toHexString(value).toUpperCase();
        if (padded && hex.length() % 2 != 0) {
            hex = "0" + hex;
        }
        return hex;
    }
}
