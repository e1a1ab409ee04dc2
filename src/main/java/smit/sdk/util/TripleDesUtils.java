/*
 * Triple-DES helpers: ECB encryption and decryption with no padding, and two MAC calculations
 * built on them. The cipher methods check lengths, widen 8- or 16-byte keys to 24 bytes and return
 * null on any failure. computeMac encrypts only the last block and its bitwise complement. macHex
 * runs a CBC chain under the left half of the key, then finishes with a decrypt under the right
 * half and an encrypt under the left half.
 */
package smit.sdk.util;

import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

import smit.app.lib.TypeConvert;

/**
 * 3Des加解密相关工具方法
 *
 *
 */
public class TripleDesUtils {

    /**
     * Requires a key of 8, 16 or 24 bytes and non-empty data in whole 8-byte blocks; otherwise it
     * returns null.
     */
    public static byte[] tripleDesEncrypt(byte[] keyByte, byte[] data) {
        final String CIPHER_ALGORITHM = "DESede/ECB/Nopadding";
        int keyLen = keyByte.length;
        int dataLen = data.length;
        byte[] realKey = new byte[3 * 8];

        if(( (8 != keyLen) && (16 != keyLen) && (24 != keyLen) ) ||  (0 == dataLen) || (0 != dataLen % 8)){
            System.out.println("invalid keybyte or data");

            return null;
        }

        // An 8-byte key K becomes K|K|K (single DES), and a 16-byte key K1|K2 becomes K1|K2|K1
        // (two-key triple DES).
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
            Cipher cipher = Cipher.getInstance(CIPHER_ALGORITHM);

            // 初始化Cipher对象，设置为加密模式
            cipher.init(Cipher.ENCRYPT_MODE, deskey);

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
     * @func 3Des解密
     * @param keyByte  key值
     * @param data   需要解密的数据
     * @return	解密后的数据
     */
    public static byte[] tripleDesDecrypt(byte[] keyByte, byte[] data){
        final String CIPHER_ALGORITHM = "DESede/ECB/Nopadding";
        int keyLen = keyByte.length;
        int dataLen = data.length;
        byte[] realKey = new byte[3 * 8];

        if(( (8 != keyLen) && (16 != keyLen) && (24 != keyLen) ) ||  (0 == dataLen) || (0 != (dataLen % 8) )){
            System.out.println("invalid keybyte or data");

            return null;
        }

        // Widens the key exactly as tripleDesEncrypt does, so a key that encrypted a block also
        // decrypts it here.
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
            Cipher cipher = Cipher.getInstance(CIPHER_ALGORITHM);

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



    /**
     *@func 计算输入数据的mac：末8字节块(不足8字节时补0x80)加密结果与其取反后的加密结果拼接
     *@param key 输入的key值
     *@param data  输入的数据
     *@return	返回mac
     */
    public static byte[] computeMac(byte[] key, byte[] data)
    {
        // Unlike the cipher methods, data need not be a multiple of 8 bytes; only the key length
        // and that the data is not empty are checked.
        int keyLen = key.length;
        int dataLen = data.length;

        if(( (8 != keyLen) && (16 != keyLen) && (24 != keyLen) ) ||  (0 == dataLen) ){
            System.out.println("invalid keybyte or data");

            return null;
        }

        byte[] macResult = new byte[8];
        byte[] leftMacSrc = new byte[8];
        byte[] rightMacSrc = new byte[8];
        byte[] leftMacResult = new byte[8];
        byte[] rightMacResult = new byte[8];

        Arrays.fill(macResult, (byte) 0);

        // Input shorter than 8 bytes is copied into a zeroed block with 0x80 after it; for
        // example, AA BB CC becomes AA BB CC 80 00 00 00 00. Input of 8 bytes or more uses only
        // its last 8 bytes, with no padding.
        if(dataLen < 8){
            System.arraycopy(data, 0, macResult, 0, dataLen);
            macResult[dataLen] = (byte) 0x80;

        }else{
            System.arraycopy(data, dataLen - 8, macResult, 0, 8);

        }

        leftMacResult = TripleDesUtils.tripleDesEncrypt(key, macResult);

        int i;
        for( i = 0; i < 8; i++){
            // XOR with 0xffffffff flips all eight bits of each byte; for example, 0x80 becomes
            // 0x7F.
            macResult[i] = (byte) (macResult[i] ^ 0xffffffff);

        }

        rightMacResult = TripleDesUtils.tripleDesEncrypt(key, macResult);

        // The 16-byte result holds the encrypted block in its first half and the encrypted
        // complement in its second half.
        byte[] result = new byte[16];
        System.arraycopy(leftMacResult, 0, result, 0, leftMacResult.length);
        System.arraycopy(rightMacResult, 0, result, leftMacResult.length, rightMacResult.length);

        return result;
    }


    /**
     * @param plainHex  报文的HEX，比如"020064"
     * @param key      	密钥的HEX，前16位为左半密钥，16至32位为右半密钥
     * @return String 计算的Mac值
     */
    public static String macHex(String plainHex, String key) {
        // key must hold at least 32 hex digits. Each half is passed as an 8-byte key, so every
        // encryption here is single DES.
        String leftKey = key.substring(0, 16);
        String rightKey = key.substring(16, 32);

        // dataLen counts bytes at two hex digits each; for example, "020064" gives 3 bytes, so
        // count is 0 and left is 3.
        int dataLen = plainHex.length() / 2;
        byte[] data = TypeConvert.hexStringToBytes(plainHex);

        int count = dataLen / 8;
        int left = dataLen % 8;

        byte[] left_byte = null;
        byte[] right_byte = null;
        // Pads with 0x80 followed by zeros up to the next 8-byte boundary. Aligned data gets a
        // whole extra block of 80 00 … 00, so the padded message always has count+1 blocks; for
        // example, 3 bytes get 5 bytes of padding.
        if(left!=0) {
            left_byte = new byte[8 - left];
            left_byte[0] = (byte)0x80;
            for (int i = 1; i < 8 - left; i++) {
                left_byte[i] = (byte)0x00;
            }
        }else{
            left_byte = new byte[8];
            left_byte[0] = (byte)0x80;
            for (int i = 1; i < 8; i++) {
                left_byte[i] = (byte)0x00;
            }
        }
        byte[] data_append = new byte[left_byte.length + data.length];

        System.arraycopy(data, 0, data_append, 0, data.length);
        System.arraycopy(left_byte, 0, data_append, data.length, left_byte.length);

        // The all-zero start block makes the first XOR a plain copy, which acts as a zero initial
        // vector for the CBC chain.
        byte[] first = new byte[8];
        first[0] = 0;
        first[1] = 0;
        first[2] = 0;
        first[3] = 0;
        first[4] = 0;
        first[5] = 0;
        first[6] = 0;
        first[7] = 0;

        byte[] data1 =Arrays.copyOfRange(data_append,0, 8);
        byte[] mac = xorBytes(first, data1, 8);
        byte[] mac2 = null;

        // Each step encrypts the running value under the left key and XORs in the next block. The
        // loop stops before the last encryption, which the step below performs.
        for (int i = 1; i < count + 1; i++) {
            byte[] mac1 = tripleDesEncrypt(TypeConvert.hexStringToBytes(leftKey), mac);

            byte[] data2 = Arrays.copyOfRange(data_append,i* 8, i*8 +  8);
            mac2 = xorBytes(mac1, data2, 8);
            mac = mac2;
        }

        // 做完异或之后的结果，进行3des加密
        byte[] mac2_des = tripleDesEncrypt(TypeConvert.hexStringToBytes(leftKey), mac);

        // 对运算结果用右半密钥解密，再用左半密钥加密
        byte[] mac3_des = tripleDesDecrypt(TypeConvert.hexStringToBytes(rightKey), mac2_des);

        // The returned MAC is the full 8 bytes written as 16 hex digits.
        mac3_des = tripleDesEncrypt(TypeConvert.hexStringToBytes(leftKey), mac3_des);
        return TypeConvert.bytesToHexString(mac3_des);
    }

    /**
     * XORs the first length bytes of the two arrays; both must be at least that long.
     */
    private static byte[] xorBytes(byte[] sourceBytes, byte[] mac, int length){
        byte[] xor = new byte[length];
        for(int i = 0; i < length; i++) {
            xor[i] = (byte) (sourceBytes[i] ^ mac[i]);
        }
        return xor;
    }

}
