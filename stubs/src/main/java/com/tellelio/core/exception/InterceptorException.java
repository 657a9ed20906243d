package com.tellelio.core.exception;

/**
 * Stand-in for the platform's exception telling that an interceptor refused or failed.
 */
public class InterceptorException extends BaseException {

	private static final long serialVersionUID = 1L;

	public InterceptorException(String errorMessage) {
		super(errorMessage);
	}

	public InterceptorException(String errorCode, String errorMessage) {
		super(errorCode, errorMessage);
	}

	public InterceptorException(Throwable cause) {
		super(cause);
	}

}
