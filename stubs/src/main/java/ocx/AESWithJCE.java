package ocx;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the PC secure input control's decryption: AES/ECB/PKCS5Padding with the random
 * key's first 16 bytes (zero-padded) as key, the cipher text Base64.
 */
public class AESWithJCE {

	public static String getResult(String randomKey, String cipherText) throws Exception {
		byte[] key = new byte[16];
		byte[] given = randomKey.getBytes("UTF-8");
		System.arraycopy(given, 0, key, 0, Math.min(given.length, key.length));
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"));
		return new String(cipher.doFinal(java.util.Base64.getDecoder().decode(cipherText)), "UTF-8");
	}
}
