package com.tellelio.gateway.exception;

import com.tellelio.core.exception.BaseException;

/**
 * Stand-in for the platform gateway's exception telling that a back end refused or failed a call.
 */
public class GatewayBusinessException extends BaseException {

	private static final long serialVersionUID = 1L;

	public GatewayBusinessException(String errorMessage) {
		super(errorMessage);
	}

	public GatewayBusinessException(String errorCode, String errorMessage) {
		super(errorCode, errorMessage);
	}

	public GatewayBusinessException(String errorMessage, Throwable cause) {
		super(errorMessage, cause);
	}

	public GatewayBusinessException(Throwable cause) {
		super(cause);
	}
}
