package com.tellelio.core.errorcode;

import com.tellelio.core.data.ErrorElement;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the platform's error code factory (bean "errorCodeFactory"): error code entries by
 * code, loaded by init. Exception handling takes the message of a known code from it.
 */
public abstract class AbstractErrorCodeFactory {

	protected Map<String, ErrorElement> errorMap = new HashMap<String, ErrorElement>();

	public abstract void init();

	public ErrorElement getErrorElement(String errorCode) {
		return errorMap.get(errorCode);
	}
}
