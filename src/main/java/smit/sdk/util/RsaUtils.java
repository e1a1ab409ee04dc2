/*
 * Rebuilds an RSA private key from hex strings for the modulus and the exponent. It then uses that
 * key for raw RSA decryption and returns the plaintext as hex.
 */
package smit.sdk.util;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.interfaces.RSAPrivateKey;
import java.security.spec.RSAPrivateKeySpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import smit.app.lib.TypeConvert;

/**
 * Rsa相关工具方法
 *
 */
public class RsaUtils {

    /**
     * Returns null when either string is not valid hex or the key factory rejects the spec.
     */
    public static RSAPrivateKey buildPrivateKey(String modulus, String exponent) {
        RSAPrivateKey privateKey = null;
        try {
            BigInteger m = new BigInteger(modulus, 16);
            BigInteger e = new BigInteger(exponent, 16);
            RSAPrivateKeySpec spec = new RSAPrivateKeySpec(m, e);
            KeyFactory factory = KeyFactory.getInstance("RSA");
            privateKey = (RSAPrivateKey) factory.generatePrivate(spec);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return privateKey;
    }

    /**
     * Unlike buildPrivateKey, this method lets failures propagate as checked exceptions.
     */
    public static String decryptRsa(byte[] encrypted, PrivateKey key) throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        // No padding is checked or removed, so the result is the raw decrypted block.
        Cipher cipher = Cipher.getInstance("RSA/ECB/NoPadding");//使用RSA/ECB/NoPadding方式
        cipher.init(Cipher.DECRYPT_MODE, key);

        byte[] result = cipher.doFinal(encrypted);

        return TypeConvert.bytesToHexString(result);
    }

}
