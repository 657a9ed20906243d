/*
 * Checks a file's leading bytes against a fixed table of expected headers keyed by lower-case
 * extension; the header's hex text sets how many bytes are read, and those bytes, written as
 * upper-case hex, must equal it.
 */
package com.tellelio.chbank.util;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * 按文件头判断文件类型
 */
public class FileTypeChecker {

	/** 文件类型对应的文件头（十六进制） */
	private static final Map<String, String> FILE_HEADS = new HashMap<String, String>();

	static {
		FILE_HEADS.put("xls", "D0CF11E0A1B11AE1");
		FILE_HEADS.put("xlsx", "504B0304");
		FILE_HEADS.put("png", "89504E470D0A1A0A");
		FILE_HEADS.put("jpg", "FFD8FF");
		FILE_HEADS.put("gif", "47494638");
	}

	/**
	 * 文件头与类型相符时返回true
	 * @param fileType 文件类型，如xls、png
	 * @param in 文件输入流，由调用方关闭
	 * @param strict 为true时，未登记文件头的类型一律不通过
	 * @return boolean
	 */
	public static boolean checkFileType(String fileType, FileInputStream in, boolean strict) {
		String head = FILE_HEADS.get(fileType.toLowerCase());
		if (head == null) {
			return !strict;
		}
		// Two hex digits make one byte, so an 8-character header reads 4 bytes.
		byte[] bytes = new byte[head.length() / 2];
		try {
			// A short read, such as from an empty stream, fails the check.
			if (in.read(bytes) < bytes.length) {
				return false;
			}
		} catch (IOException e) {
			return false;
		}
		StringBuilder read = new StringBuilder();
		for (byte b : bytes) {
			read.append(String.format("%02X", b & 0xFF));
		}
		return head.equals(read.toString());
	}
}
