package com.tellelio.core.util;

import com.tellelio.core.data.DataMap;

import java.nio.charset.Charset;
import java.security.SecureRandom;
import java.util.Map;

import org.springframework.web.util.HtmlUtils;

/**
 * Stand-in for the platform's string helpers.
 */
public class StringUtil {

	/**
	 * True when the value's text (a field's value, which may be null) holds a non-blank character.
	 */
	public static boolean hasText(Object value) {
		return value != null && value.toString() != null && value.toString().trim().length() > 0;
	}

	/**
	 * The value's text (a field's value); null stays null.
	 */
	public static String getValue(Object value) {
		return value == null ? null : value.toString();
	}

	/**
	 * Sets a text under the key: a data map's field, or a plain map's entry.
	 */
	@SuppressWarnings("unchecked")
	public static void setValue(Map map, String key, String value) throws Exception {
		if (map instanceof DataMap) {
			((DataMap) map).setElementValue(key, value);
		} else {
			map.put(key, value);
		}
	}

	/**
	 * The text's length in bytes of the encoding.
	 */
	public static int getStringLen(String text, String encoding) {
		return text.getBytes(Charset.forName(encoding)).length;
	}

	public static String generateRandomString(int length) {
		String chars = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ";
		SecureRandom random = new SecureRandom();
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < length; i++) {
			text.append(chars.charAt(random.nextInt(chars.length())));
		}
		return text.toString();
	}

	/**
	 * The text with its HTML character references (&amp;lt; &amp;#39; ...) turned back into characters.
	 */
	public static String unformatHtmlText(String text) {
		return text == null ? null : HtmlUtils.htmlUnescape(text);
	}
}
