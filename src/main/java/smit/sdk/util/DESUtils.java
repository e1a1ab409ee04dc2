/*
 * Triple-DES encryption and decryption in ECB mode with no padding. Both methods check the key and
 * data lengths, widen an 8- or 16-byte key to the 24 bytes DESede takes, then make a single Cipher
 * pass. Any failure prints the stack trace and returns null, so callers must check the result for
 * null.
 */
package smit.sdk.util;

import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

/**
 * 3DES 加解密算法
 *
 */
public class DESUtils {

    /**
     * 3DES加密
     * @param keyByte - 密钥，长度为8、16或24字节
     * @param data - 明文数据，长度为8的倍数
     * @return 加密后数据，参数无效或异常时返回null
     */
    public static byte[] tdes_encrypt(byte[] keyByte, byte[] data) {
        // keyByte and data must not be null, because reading their lengths here would throw before
        // the checks below.
        int keyLen = keyByte.length;
        int dataLen = data.length;
        byte[] realKey = new byte[3 * 8];

        // Rejects keys other than 8, 16 or 24 bytes, and data that is empty or not a whole number
        // of 8-byte blocks, since NoPadding cannot handle a partial block.
        if(( (8 != keyLen) && (16 != keyLen) && (24 != keyLen) ) ||  (0 == dataLen) || (0 != dataLen % 8)){
            System.out.println("invalid keybyte or data");
            return null;
        }

        // An 8-byte key K becomes K|K|K, which makes triple DES equal to single DES under K. A
        // 16-byte key K1|K2 becomes K1|K2|K1, which is two-key triple DES.
        if(8 == keyLen){
            System.arraycopy(keyByte, 0, realKey, 0, 8);
            System.arraycopy(keyByte, 0, realKey, 8, 8);
            System.arraycopy(keyByte, 0, realKey, 16, 8);
        }else if( 16 == keyLen){
            System.arraycopy(keyByte, 0, realKey, 0, 16);
            System.arraycopy(keyByte, 0, realKey, 16, 8);
        }else{
            System.arraycopy(keyByte, 0, realKey, 0, 24);
        }
        try {
            // 生成密钥
            SecretKeySpec deskey = new SecretKeySpec(realKey, "DESede");
            // 实例化Cipher对象，它用于完成实际的加密操作
            Cipher cipher = Cipher.getInstance("DESede/ECB/Nopadding");
            // 初始化Cipher对象，设置为加密模式
            cipher.init(Cipher.ENCRYPT_MODE, deskey);
            // The output has the same length as the input; for example, 16 bytes in gives 16 bytes
            // out.
            return cipher.doFinal(data);
        }catch( NoSuchAlgorithmException e){
            e.printStackTrace();
        }catch( NoSuchPaddingException e2){
            e2.printStackTrace();
        }catch( Exception e3){
            e3.printStackTrace();
        }
        return null;
    }


    /**
     * 3DES解密
     * @param keyByte - 密钥，长度为8、16或24字节
     * @param data - 密文数据，长度为8的倍数
     * @return 解密后数据，参数无效或异常时返回null
     */
    public static byte[] tdes_decrypt(byte[] keyByte, byte[] data){
        // Mirrors tdes_encrypt step for step with only the cipher mode changed, so the same key
        // gives the inverse transform.
        int keyLen = keyByte.length;
        int dataLen = data.length;
        byte[] realKey = new byte[3 * 8];

        if(( (8 != keyLen) && (16 != keyLen) && (24 != keyLen) ) ||  (0 == dataLen) || (0 != (dataLen % 8) )){
            System.out.println("invalid keybyte or data");
            return null;
        }

        if(8 == keyLen){
            System.arraycopy(keyByte, 0, realKey, 0, 8);
            System.arraycopy(keyByte, 0, realKey, 8, 8);
            System.arraycopy(keyByte, 0, realKey, 16, 8);
        }else if( 16 == keyLen){
            System.arraycopy(keyByte, 0, realKey, 0, 16);
            System.arraycopy(keyByte, 0, realKey, 16, 8);
        }else{
            System.arraycopy(keyByte, 0, realKey, 0, 24);
        }
        try {
            // 生成密钥
            SecretKeySpec deskey = new SecretKeySpec(realKey, "DESede");
            // 实例化Cipher对象，它用于完成实际的解密操作
            Cipher cipher = Cipher.getInstance("DESede/ECB/Nopadding");
            // 初始化Cipher对象，设置为解密模式
            cipher.init(Cipher.DECRYPT_MODE, deskey);
            return cipher.doFinal(data);
        }catch( NoSuchAlgorithmException e){
            e.printStackTrace();
        }catch( NoSuchPaddingException e2){
            e2.printStackTrace();
        }catch( Exception e3){
            e3.printStackTrace();
        }
        return null;
    }

}
