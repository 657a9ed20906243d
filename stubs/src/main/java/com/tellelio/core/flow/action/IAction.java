package com.tellelio.core.flow.action;

import com.tellelio.core.context.BlogicContext;
import com.tellelio.core.data.DataMap;
import com.tellelio.core.exception.BaseException;

/**
 * Stand-in for the platform's action: one step of a flow. It works on the context's data map with
 * the step's configuration and returns 0 to go on, or a branch code the flow reads.
 */
public interface IAction {

	int execute(BlogicContext context, DataMap confMap) throws BaseException;
}
