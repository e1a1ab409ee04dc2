/*
 * Exposes RSA key pair generation as a JSON string by delegating to RsaKeyGenerator; any exception
 * is printed and an empty string is returned.
 */
package smit.sdk.demand;

import smit.sdk.util.RsaKeyGenerator;

public class JLPAY {

    /**
     * 生成RSA密钥对
     *
     * @return {"publicKey":"公钥模数的HEX","privateKey":"私钥指数的HEX"}，异常时返回空字符串
     */
    public String getKeyPair() {
        String json = "";
        try {
            json = RsaKeyGenerator.generateKeyPairJson();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return json;
    }

}
