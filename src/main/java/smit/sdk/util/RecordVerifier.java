package smit.sdk.util;

/**
 * 检测公钥是否注册成功
 */
public class RecordVerifier {

    public static int verifyRecord(String recordStr, String defaultPublicKey, String newRegisterPubKey) {

        if (recordStr.substring(512, 514).equals("1d")) {

            final int InfoLength = 512 + Integer.parseInt(recordStr.substring(514, 518), 16) * 2;
            String infoStr = recordStr.substring(512, InfoLength);

            // 查询新注册的公钥
            boolean newRegisterKeyExists = false;
            for (int i = 0; i < 15; ++i) {
                String regKeyValue = infoStr.substring((13 + i * 4) * 2, (17 + i * 4) * 2);
                if (regKeyValue.equals(newRegisterPubKey)) {
                    newRegisterKeyExists = true;
                    break;
                }
            }

            // 查询默认公钥
            boolean defaultKeyExists = false;
            for (int i = 0; i < 15; ++i) {
                String keyValue = infoStr.substring((74 + i * 4) * 2, (78 + i * 4) * 2);
                if (keyValue.equals(defaultPublicKey)) {
                    defaultKeyExists = true;
                    break;
                }
            }

            if ( (defaultKeyExists == true) && (newRegisterKeyExists == true)) {
                return 0;     //两个公钥全都写入成功

            } else {
                return 1;     //没有同时写入两个公钥

            }
        } else {
            return 2;   //RecordInfo不存在

        }
    }

}
