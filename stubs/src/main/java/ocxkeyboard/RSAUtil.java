package ocxkeyboard;

import java.io.FileInputStream;
import java.security.KeyStore;
import java.security.interfaces.RSAPrivateCrtKey;
import java.util.Enumeration;

import javax.crypto.Cipher;

/**
 * Stand-in for the secure keyboard SDK's RSA layer: the bank's private key from its PKCS#12 (.pfx)
 * certificate file, and RSA/ECB/PKCS1Padding decryption of hexadecimal text.
 */
public class RSAUtil {

	/**
	 * The first private key of the file; null when the file or password is wrong.
	 */
	public static RSAPrivateCrtKey GetPrivateKey1(String pfxPath, String password) {
		try {
			KeyStore keyStore = KeyStore.getInstance("PKCS12");
			FileInputStream in = new FileInputStream(pfxPath);
			try {
				keyStore.load(in, password.toCharArray());
			} finally {
				in.close();
			}
			Enumeration<String> aliases = keyStore.aliases();
			while (aliases.hasMoreElements()) {
				String alias = aliases.nextElement();
				if (keyStore.isKeyEntry(alias)) {
					return (RSAPrivateCrtKey) keyStore.getKey(alias, password.toCharArray());
				}
			}
		} catch (Exception e) {
			return null;
		}
		return null;
	}

	public static String RSADncryptHex(String cipherHex, RSAPrivateCrtKey key) throws Exception {
		Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		cipher.init(Cipher.DECRYPT_MODE, key);
		return new String(cipher.doFinal(Util.fromHex(cipherHex)), "UTF-8");
	}
}
