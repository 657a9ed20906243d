package com.tellelio.core.util;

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
}
