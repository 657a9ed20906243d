/*
 * Defines a flow action whose execute ignores both the context and the configuration and always
 * returns 0, so placing it in a flow does no work.
 */
package com.tellelio.chbank.test;

import com.tellelio.core.context.BlogicContext;
import com.tellelio.core.data.DataMap;
import com.tellelio.core.exception.BaseException;
import com.tellelio.core.flow.action.AbstractAction;

public class TestUpLoad extends AbstractAction{

	@Override
	public int execute(BlogicContext blContext, DataMap confMap) throws BaseException {
		return 0;
	}

}
