/*
 * Checks a firmware record held as a hex string for a given hardware version and application
 * version. It returns 0 when both are listed, 1 when either is missing, and 2 when the tag that
 * marks the info block is absent.
 */
package smit.sdk.util;

/**
 * 检测固件记录中是否同时列有应用版本和硬件版本
 */
public class RecordVerifier {

    public static int verifyRecord(String recordStr, String appVersion, String hwVersion) {

        if (recordStr.substring(512, 514).equals("1d")) {

            // The two bytes after the tag give the block length in bytes, doubled for hex digits;
            // for example, "0040" gives an end index of 512 + 64*2 = 640.
            final int infoLength = 512 + Integer.parseInt(recordStr.substring(514, 518), 16) * 2;
            String infoStr = recordStr.substring(512, infoLength);

            // 查询硬件版本
            boolean hwVersionExists = false;
            for (int i = 0; i < 15; ++i) {
                // Each entry is 4 bytes (8 hex digits), with 15 slots starting at byte 13 of the
                // block; the application loop below starts at byte 74.
                String hwValue = infoStr.substring((13 + i * 4) * 2, (17 + i * 4) * 2);
                if (hwValue.equals(hwVersion)) {
                    hwVersionExists = true;
                    break;
                }
            }

            // 查询应用版本
            boolean appVersionExists = false;
            for (int i = 0; i < 15; ++i) {
                String appValue = infoStr.substring((74 + i * 4) * 2, (78 + i * 4) * 2);
                if (appValue.equals(appVersion)) {
                    appVersionExists = true;
                    break;
                }
            }

            if ( (appVersionExists == true) && (hwVersionExists == true)) {
                return 0;     //两个版本都在列表中

            } else {
                return 1;     //没有同时列有两个版本

            }
        } else {
            return 2;   //RecordInfo不存在

        }
    }

}
