/*
 * Converts message text between character sets by encoding a string to bytes and decoding the same
 * bytes with one named charset; both methods throw if the charset name is unsupported.
 */
package com.tellelio.chbank.util;

import java.io.UnsupportedEncodingException;

/**
 * 报文文本的字符集处理
 */
public class StringUtil {

	/**
	 * 按ISO-8859-1（Latin-1）可表示的字符返回文本，其余字符变为?，用于比较响应码等ASCII内容
	 */
	public static String getLatin(String text) throws UnsupportedEncodingException {
		return new String(text.getBytes("ISO-8859-1"), "ISO-8859-1");
	}

	/**
	 * 将按GBK解出的文本转为UTF-8可正确表示的文本（Java字符串本身为Unicode，经UTF-8往返后内容不变）
	 */
	public static String getUTF8StringFromGBKString(String gbkText) throws UnsupportedEncodingException {
		return new String(gbkText.getBytes("UTF-8"), "UTF-8");
	}
}
