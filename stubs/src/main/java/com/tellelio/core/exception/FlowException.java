package com.tellelio.core.exception;

/**
 * Stand-in for the platform's exception telling that a flow failed.
 */
public class FlowException extends BaseException {

	private static final long serialVersionUID = 1L;

	public FlowException(String errorMessage) {
		super(errorMessage);
	}

	public FlowException(String errorCode, String errorMessage, Throwable cause) {
		super(errorCode, errorMessage, cause);
	}
}
