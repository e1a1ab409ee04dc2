/*
 * Checks Smit's key and authentication helpers against fixed expected values, and checks the
 * version JSON. The RSA test builds its own ciphertext, so its check depends only on the generated
 * key pair and the test's own arithmetic.
 */
package smit.app.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.math.BigInteger;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import smit.sdk.demand.JLPAY;

/**
 * Expected values were worked out with openssl (des-ede3, des-ede3-cbc), not with this code.
 */
@RunWith(RobolectricTestRunner.class)
public class SmitCryptoTest {

    private final Smit smit = new Smit(RuntimeEnvironment.getApplication(), "{\"communication_mode\":0}");

    @Test
    public void keyPairFromJlpayDecryptsThroughXlbGetTsk() throws Exception {
        // The key pair comes as JSON holding publicKey and privateKey as hex strings.
        JSONObject pair = new JSONObject(new JLPAY().getKeyPair());
        BigInteger modulus = new BigInteger(pair.getString("publicKey"), 16);
        assertEquals(2048, modulus.bitLength());
        String tsk = "00112233445566778899AABBCCDDEEFF";
        // Raw RSA with public exponent 65537 and no padding, applied to the 16-byte key as one
        // number.
        BigInteger cipher = new BigInteger(tsk, 16).modPow(BigInteger.valueOf(65537), modulus);
        // A 2048-bit modulus gives 256 bytes, so the cipher is left-padded with zeros to 512 hex
        // digits.
        String cipherHex = String.format("%0512X", cipher);

        assertEquals(tsk, smit.xlbGetTsk(cipherHex, pair.getString("publicKey"), pair.getString("privateKey")));
        // A private key that is not valid hex yields an empty string instead of an exception.
        assertEquals("", smit.xlbGetTsk(cipherHex, pair.getString("publicKey"), "zz"));
    }

    @Test
    public void xlcardExternalAuth() {
        assertEquals("8323120441A1EF46",
                smit.xlcardExternalAuth("0123456789ABCDEFFEDCBA9876543210", "1122334455667788", "AABBCCDDEEFF0011"));
    }

    @Test
    public void xlbDeviceAuthMatchesOnlyTheRightKey() {
        String deviceJson = "00112233445566778899AABBCCDDEEFF";
        // 0 means a match, and lower-case hex is accepted in the third argument.
        assertEquals(0, smit.xlbDeviceAuth(deviceJson, "0102030405060708", "a1b2c3d4e5f60718", "30EC6C66E1F999334995B70A56A2CE68"));
        // A different expected value in the last argument gives -1.
        assertEquals(-1, smit.xlbDeviceAuth(deviceJson, "0102030405060708", "A1B2C3D4E5F60718", "30EC6C66E1F999334995B70A56A2CE69"));
    }

    @Test
    public void xlbSyncAuthKey() throws Exception {
        JSONObject result = new JSONObject(smit.xlbSyncAuthKey("11111111111111112222222222222222", "0000000000000010",
                "3333333333333333", "4444444444444444", "0000000000000009"));
        // 80 hex digits of encrypted data is 40 bytes; the 16-digit mac is 8 bytes.
        assertEquals("F255559E6A339C97D21C950171EA90DD106213715F1CC638E00E1084BCF4AD222FD965BC024C83AB", result.getString("encrypt_data"));
        assertEquals("D5C5DA37ABFFEF14", result.getString("mac"));
    }

    @Test
    public void getVersion() throws Exception {
        JSONObject version = new JSONObject(smit.getVersion());
        assertEquals("2.1.2", version.getJSONObject("app_lib").getString("version"));
        assertEquals("android", version.getJSONObject("app_lib").getString("type"));
        // Only the presence of the business library's version is checked, not its value.
        assertTrue(version.getJSONObject("bussiness_lib").has("version"));
    }
}
