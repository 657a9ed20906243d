package com.tellelio.core.util;

import java.security.SecureRandom;

import org.springframework.web.util.HtmlUtils;

/**
 * Stand-in for the platform's string helpers.
 */
public class StringUtil {

	/**
	 * True when the value's text holds a non-blank character.
	 */
	public static boolean hasText(Object value) {
		return value != null && value.toString().trim().length() > 0;
	}

	/**
	 * The text with its HTML character references (&amp;lt; &amp;#39; ...) turned back into characters.
	 */
	public static String generateRandomString(int length) {
		String chars = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ";
		SecureRandom random = new SecureRandom();
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < length; i++) {
			text.append(chars.charAt(random.nextInt(chars.length())));
		}
		return text.toString();
	}

	public static String unformatHtmlText(String text) {
		return text == null ? null : HtmlUtils.htmlUnescape(text);
	}
}
