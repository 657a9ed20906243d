/*
 * Holds an empty entry point for a simulated file download client, so running it does nothing.
 */
package com.tellelio.chbank.test;

/**
 * 文件下载模拟客户端
 */
public class EsbFileDowmloadTest {
	
	public static void main(String[] args) {
	}

}
