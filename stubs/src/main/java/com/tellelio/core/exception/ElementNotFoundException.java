package com.tellelio.core.exception;

/**
 * Stand-in for the platform's exception telling that a data map has no element of that name.
 */
public class ElementNotFoundException extends ActionException {

	private static final long serialVersionUID = 1L;

	public ElementNotFoundException(String name) {
		super("数据域不存在:" + name);
	}
}
