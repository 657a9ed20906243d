package com.tellelio.core.exception;

/**
 * Stand-in for the platform's exception telling that an action failed.
 */
public class ActionException extends BaseException {

	private static final long serialVersionUID = 1L;

	public ActionException() {
		super();
	}

	public ActionException(String errorMessage) {
		super(errorMessage);
	}

	public ActionException(String errorCode, String errorMessage) {
		super(errorCode, errorMessage);
	}

	public ActionException(String errorMessage, Throwable cause) {
		super(errorMessage, cause);
	}

	public ActionException(Throwable cause) {
		super(cause);
	}

}
