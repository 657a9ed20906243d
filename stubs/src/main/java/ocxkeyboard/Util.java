package ocxkeyboard;

/**
 * Stand-in for the secure keyboard SDK's mapping layer: the keyboard shows its keys in a random
 * order (the password array); what it sends is each pressed key's position, one base-36 digit per
 * key.
 */
public class Util {

	public static String mappingStr(String[] pwdArray, String positions) {
		StringBuilder password = new StringBuilder();
		for (int i = 0; i < positions.length(); i++) {
			password.append(pwdArray[Character.digit(positions.charAt(i), 36)]);
		}
		return password.toString();
	}

	static byte[] fromHex(String hex) {
		byte[] bytes = new byte[hex.length() / 2];
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		}
		return bytes;
	}
}
