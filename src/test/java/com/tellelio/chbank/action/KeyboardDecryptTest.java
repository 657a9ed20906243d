/*
 * Builds passwords the way the two client controls send them, and checks that deCryptAction and
 * pCDeCryptAction recover the plain text. For the keyboard path, keytool creates a new RSA key
 * store in a temporary web root, and deCryptAction loads it through SystemConf and init. That
 * password is RSA-encrypted, hex-encoded, AES-encrypted with the random number as the key, and
 * hex-encoded again. The control path uses AES only, with Base64 encoding.
 */
package com.tellelio.chbank.action;

import static org.junit.Assert.assertEquals;

import com.tellelio.core.base.SystemConf;
import com.tellelio.test.FlowRun;
import com.tellelio.test.Host;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.PublicKey;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;

/**
 * Passwords from the secure keyboards: what the client side sends, decrypted by the actions.
 */
public class KeyboardDecryptTest {

	/**
	 * Writes lowercase hex, two digits per byte, so n bytes give 2n characters.
	 */
	private static String hex(byte[] bytes) {
		StringBuilder text = new StringBuilder();
		for (byte b : bytes) {
			text.append(String.format("%02x", b & 0xFF));
		}
		return text.toString();
	}

	private static byte[] aes(String key, String text) throws Exception {
		// The key is the first 16 bytes of the text, and shorter keys are padded with zero bytes;
		// R20240105 fills nine bytes. ECB mode with PKCS5 padding matches what the actions decrypt
		// in these tests.
		byte[] keyBytes = new byte[16];
		System.arraycopy(key.getBytes("UTF-8"), 0, keyBytes, 0, Math.min(16, key.length()));
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(keyBytes, "AES"));
		return cipher.doFinal(text.getBytes("UTF-8"));
	}

	@Test
	public void deCryptActionDecryptsKeyboardPassword() throws Exception {
		File webRoot = Files.createTempDirectory("bank").toFile();
		File pfx = new File(webRoot, "1.pfx");
		// The running JDK's keytool writes a PKCS12 store named 1.pfx that holds one 2048-bit RSA
		// key under the alias bank, with the password secret.
		Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias",
				"bank", "-keyalg", "RSA", "-keysize", "2048", "-storetype", "PKCS12", "-keystore", pfx.getPath(),
				"-storepass", "secret", "-keypass", "secret", "-dname", "CN=bank", "-validity", "2").inheritIO().start();
		assertEquals(0, keytool.waitFor());
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		FileInputStream in = new FileInputStream(pfx);
		keyStore.load(in, "secret".toCharArray());
		in.close();
		PublicKey publicKey = keyStore.getCertificate("bank").getPublicKey();

		// The web root is switched only for the duration of init, where the action loads the store
		// with the password set here. It is restored straight afterwards so other tests see the
		// original path.
		SystemConf systemConf = (SystemConf) Host.context().getBean("systemConf");
		String before = systemConf.getWebRootPath();
		DeCryptAction action = (DeCryptAction) Host.context().getBean("deCryptAction");
		systemConf.setWebRootPath(webRoot.getPath() + "/");
		action.setPfxPassword("secret");
		action.init();
		systemConf.setWebRootPath(before);

		// keyboard layout: position -> key; the password 1234 is sent as positions 4, 6, 1, 8
		String[] layout = { "7", "3", "9", "0", "1", "5", "2", "8", "4", "6" };
		Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		rsa.init(Cipher.ENCRYPT_MODE, publicKey);
		String rsaHex = hex(rsa.doFinal("4618".getBytes("UTF-8")));
		// The AES step encrypts the RSA output's hex text, not its raw bytes, with pwdRandomNum as
		// the key.
		String sent = hex(aes("R20240105", rsaHex));
		FlowRun run = new FlowRun("deCryptAction").list("pwdArray", "key").field("pwd", sent, "plain", "", "pwdRandomNum",
				"R20240105").conf("encryptedPwd", "pwd", "enablePwd", "plain");
		for (String key : layout) {
			run.row("pwdArray", "key", key);
		}
		assertEquals("1234", run.execute().value("plain"));
		// Without the pwdArray list the action cannot map positions to keys, and it fails naming
		// that list.
		assertEquals("参数pwdArray不在参数列表", new FlowRun("deCryptAction").field("pwd", sent, "plain", "")
				.conf("encryptedPwd", "pwd", "enablePwd", "plain").error());
	}

	@Test
	public void pcDeCryptActionDecryptsControlPassword() throws Exception {
		// The control sends the AES ciphertext as Base64, with K998877 as the key and no RSA
		// layer.
		String sent = Base64.getEncoder().encodeToString(aes("K998877", "pass1234"));
		assertEquals("pass1234", new FlowRun("pCDeCryptAction").field("pwd", sent, "plain", "", "pwdRandomNum", "K998877")
				.conf("encryptedPwd", "pwd", "enablePwd", "plain").execute().value("plain"));
		// pwdRandomNum must be set as a field, and without it the action fails naming it.
		assertEquals("参数pwdRandomNum不在参数列表", new FlowRun("pCDeCryptAction").field("pwd", sent, "plain", "")
				.conf("encryptedPwd", "pwd", "enablePwd", "plain").error());
	}
}
