package ocxkeyboard;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the secure keyboard SDK's AES layer: AES/ECB/PKCS5Padding, the key being the random
 * number's first 16 bytes (zero-padded), the cipher text hexadecimal.
 */
public class AES {

	public static String decrypt(String cipherHex, String key) throws Exception {
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		cipher.init(Cipher.DECRYPT_MODE, keyOf(key));
		return new String(cipher.doFinal(Util.fromHex(cipherHex)), "UTF-8");
	}

	static SecretKeySpec keyOf(String key) throws Exception {
		byte[] bytes = new byte[16];
		byte[] given = key.getBytes("UTF-8");
		System.arraycopy(given, 0, bytes, 0, Math.min(given.length, bytes.length));
		return new SecretKeySpec(bytes, "AES");
	}
}
