package com.tellelio.core.handle;

import com.tellelio.core.exception.BaseException;
import com.tellelio.core.util.StringUtil;

/**
 * Stand-in for the platform's exception handling: an exception leaves with a code and a message.
 */
public class ExceptionHandle {

	public static BaseException handleBaseException(BaseException e) {
		if (!StringUtil.hasText(e.getErrorCode())) {
			e.setErrorCode(BaseException.DEFAULT_ERROR_CODE);
		}
		if (!StringUtil.hasText(e.getErrorMessage())) {
			e.setErrorMessage(e.getCause() == null ? e.getErrorCode() : String.valueOf(e.getCause()));
		}
		return e;
	}
}
