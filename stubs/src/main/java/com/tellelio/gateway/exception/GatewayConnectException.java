package com.tellelio.gateway.exception;

import com.tellelio.core.exception.BaseException;

/**
 * Stand-in for the platform gateway's exception telling that no connection to a back end could be
 * had.
 */
public class GatewayConnectException extends BaseException {

	private static final long serialVersionUID = 1L;

	public GatewayConnectException(String errorMessage) {
		super(errorMessage);
	}
}
