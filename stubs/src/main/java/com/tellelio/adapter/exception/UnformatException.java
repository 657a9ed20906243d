package com.tellelio.adapter.exception;

import com.tellelio.core.exception.BaseException;

/**
 * Stand-in for the platform adapter's exception telling that a message could not be parsed.
 */
public class UnformatException extends BaseException {

	private static final long serialVersionUID = 1L;

	public UnformatException(String errorCode, String errorMessage, Throwable cause) {
		super(errorCode, errorMessage, cause);
	}
}
