package com.tellelio.core.exception;

/**
 * Stand-in for the platform's unchecked exception.
 */
public class BaseRuntimeException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public BaseRuntimeException(Throwable cause) {
		super(cause);
	}
}
