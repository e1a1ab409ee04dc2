/*
 * Generates a fresh 2048-bit RSA key pair and returns it as JSON. The JSON holds only the
 * uppercase hex modulus under publicKey and the uppercase hex private exponent under privateKey.
 * generateKeyMap creates both keys and returns them in a map keyed "public" and "private".
 * generateKeyPairJson unpacks them, prints the public values and builds the JSON.
 */
package smit.sdk.util;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 生成Rsa密钥对
 *
 */
public class RsaKeyGenerator {

    /**
     * Each call creates a new generator and a new key pair.
     */
    private HashMap<String, Object> generateKeyMap() throws NoSuchAlgorithmException {
        HashMap<String, Object> map = new HashMap<String, Object>();
        KeyPairGenerator keyGen = KeyPairGenerator.getInstance("RSA");
        keyGen.initialize(2048);
        KeyPair keyPair = keyGen.generateKeyPair();

        RSAPublicKey publicKey = (RSAPublicKey) keyPair.getPublic();
        RSAPrivateKey privateKey = (RSAPrivateKey) keyPair.getPrivate();
        map.put("public", publicKey);
        map.put("private", privateKey);

        return map;
    }

    public static String generateKeyPairJson() {
        RsaKeyGenerator creator = new RsaKeyGenerator();
        HashMap<String, Object> hashMap = null;
        try {
            hashMap = creator.generateKeyMap();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        RSAPublicKey publicKey = (RSAPublicKey) hashMap.get("public");
        RSAPrivateKey privateKey = (RSAPrivateKey) hashMap.get("private");

        String publicModu = publicKey.getModulus().toString();
        // toString(16) writes no leading zeros, and toUpperCase makes the digits A-F uppercase.
        String publicModuHex = publicKey.getModulus().toString(16).toUpperCase();
        System.out.println("public_modulus:" + publicModu);
        System.out.println("public_modulus(hex):" + publicModuHex);

        String publicExp = publicKey.getPublicExponent().toString();
        System.out.println("public_exponent:" + publicExp);
        System.out.println("public_exponent(hex):" + publicKey.getPublicExponent().toString(16).toUpperCase());

        // 私钥指数不输出到日志
        String privateExponentHex = privateKey.getPrivateExponent().toString(16).toUpperCase();

        JSONObject json = new JSONObject();
        try {
            // The public exponent is not included, so whoever reads this JSON must already know it
            // to rebuild the public key. RsaUtils.buildPrivateKey rebuilds the private key from
            // these two hex strings.
            json.put("publicKey", publicModuHex);
            json.put("privateKey", privateExponentHex);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json.toString();
    }

}
