package com.tellelio.core.exception;

/**
 * Stand-in for the platform's checked exception: an error code and an error message. A message
 * given alone takes the default code.
 */
public class BaseException extends Exception {

	private static final long serialVersionUID = 1L;

	public static final String DEFAULT_ERROR_CODE = "999999";

	private String errorCode;

	private String errorMessage;

	public BaseException() {
		this(DEFAULT_ERROR_CODE, null, null);
	}

	public BaseException(String errorMessage) {
		this(DEFAULT_ERROR_CODE, errorMessage, null);
	}

	public BaseException(String errorCode, String errorMessage) {
		this(errorCode, errorMessage, null);
	}

	public BaseException(String errorMessage, Throwable cause) {
		this(DEFAULT_ERROR_CODE, errorMessage, cause);
	}

	/**
	 * Wraps a cause; a BaseException cause hands on its code and message, any other its message.
	 */
	public BaseException(Throwable cause) {
		this(cause instanceof BaseException ? ((BaseException) cause).getErrorCode() : DEFAULT_ERROR_CODE,
				cause instanceof BaseException ? ((BaseException) cause).getErrorMessage()
						: cause.getMessage() != null ? cause.getMessage() : cause.toString(), cause);
	}

	public BaseException(String errorCode, String errorMessage, Throwable cause) {
		super(errorMessage, cause);
		this.errorCode = errorCode;
		this.errorMessage = errorMessage;
	}

	public String getErrorCode() {
		return errorCode;
	}

	public void setErrorCode(String errorCode) {
		this.errorCode = errorCode;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}

	public String getMessage() {
		return errorMessage;
	}
}
