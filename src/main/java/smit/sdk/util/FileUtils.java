/*
 * Reads the whole file into memory and returns HexUtils.toHex of it. Any IOException, such as a
 * missing path, is printed and gives null; try-with-resources closes the file either way.
 */
package smit.sdk.util;

import java.io.IOException;
import java.io.RandomAccessFile;

public class FileUtils {

    /**
     * The whole file as hex, in the form RecordVerifier reads; null if it cannot be read.
     */
    public static String readFile(String path) {
        try (RandomAccessFile file = new RandomAccessFile(path, "r")) {
            byte[] data = new byte[(int) file.length()];
            file.readFully(data);
            return HexUtils.toHex(data);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }
}
