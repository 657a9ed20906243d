package com.tellelio.core.handle;

import com.tellelio.core.data.ErrorElement;
import com.tellelio.core.errorcode.AbstractErrorCodeFactory;
import com.tellelio.core.exception.BaseException;
import com.tellelio.core.util.SpringContextsUtil;
import com.tellelio.core.util.StringUtil;

/**
 * Stand-in for the platform's exception handling: an exception leaves with a code and a message;
 * a code the error code factory knows takes the factory's message.
 */
public class ExceptionHandle {

	public static BaseException handleBaseException(BaseException e) {
		if (!StringUtil.hasText(e.getErrorCode())) {
			e.setErrorCode(BaseException.DEFAULT_ERROR_CODE);
		}
		if (SpringContextsUtil.containsBean("errorCodeFactory")) {
			ErrorElement element = ((AbstractErrorCodeFactory) SpringContextsUtil.getBean("errorCodeFactory"))
					.getErrorElement(e.getErrorCode());
			if (element != null && StringUtil.hasText(element.getErrorMsg())) {
				e.setErrorMessage(element.getErrorMsg());
			}
		}
		if (!StringUtil.hasText(e.getErrorMessage())) {
			e.setErrorMessage(e.getCause() == null ? e.getErrorCode() : String.valueOf(e.getCause()));
		}
		return e;
	}
}
