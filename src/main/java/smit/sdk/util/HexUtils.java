/*
 * Converts between byte arrays and hex strings. toHex writes two lowercase digits per byte, and
 * fromHex reads pairs of digits in either case.
 */
package smit.sdk.util;

public class HexUtils {


    public static String toHex(byte[] buf) {
        StringBuilder sb = new StringBuilder("");
        // Returns null, not an empty string, for null or empty input.
        if (buf == null || buf.length <= 0) {
            return null;
        }
        String temp = null;
        for (int i = 0; i < buf.length; i++) {
            // Masking with 0xFF stops sign extension, so byte -1 gives "ff". Byte 0x0A gives "a",
            // which the check below pads to "0a".
            temp = Integer.toHexString(buf[i] & 0xFF);
            if (temp.length() < 2) {
                sb.append(0);
            }
            sb.append(temp + "");
        }
        return sb.toString();
    }

    public static byte[] fromHex(String hexString) {
        if (hexString == null || hexString.equals("")) {
            return null;
        }
        hexString = hexString.toUpperCase();
        // A trailing odd digit is ignored; for example, "ABC" gives the single byte 0xAB.
        int length = hexString.length() / 2;
        char[] hexChars = hexString.toCharArray();
        byte[] d = new byte[length];
        for (int i = 0; i < length; i++) {
            int pos = i * 2;
            d[i] = (byte) (charToNibble(hexChars[pos]) << 4 | charToNibble(hexChars[pos + 1]));
        }
        return d;
    }

    private static byte charToNibble(char c) {
        return (byte) "0123456789ABCDEF".indexOf(c);
    }

}
