/*
 * Provides an init method that only prints a fixed line to standard output.
 */
package com.tellelio.chbank.test;

/**
 * 初始化  注入名
 *
 */
class Init {
	
	public void init() {
		System.out.println("structor init");
	}
}
