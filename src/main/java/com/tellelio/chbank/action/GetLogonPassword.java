/*
 * Flow action whose execute returns 0 right away and leaves the context's data map unchanged.
 */
package com.tellelio.chbank.action;

import com.tellelio.chbank.util.SysPinTransUtil;
import com.tellelio.core.context.BlogicContext;
import com.tellelio.core.data.DataMap;
import com.tellelio.core.exception.BaseException;
import com.tellelio.core.flow.action.AbstractAction;

import org.springframework.beans.factory.annotation.Autowired;

public class GetLogonPassword extends AbstractAction {

	/**
	 * Filled by Spring field injection, so this is set only when the action is created as a Spring
	 * bean.
	 */
	@Autowired
	private SysPinTransUtil sysPinTransUtil;
	
	@Override
	public int execute(BlogicContext context, DataMap confMap) throws BaseException {
		
		return 0;
	}

	
}
