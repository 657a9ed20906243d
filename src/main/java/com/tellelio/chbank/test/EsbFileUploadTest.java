/*
 * Holds an empty entry point for a simulated file upload client, so running it does nothing.
 */
package com.tellelio.chbank.test;

/**
 * 文件上传模拟客户端
 *
 */
public class EsbFileUploadTest {
		
	public static void main(String[] args) {
	}

}
