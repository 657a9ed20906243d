package com.tellelio.chbank.interceptor;

import com.tellelio.core.context.ClogicContext;
import com.tellelio.core.context.IContext;
import com.tellelio.core.exception.BaseException;

/**
 * An interceptor as a channel builds it on DubboInterceptor: the transaction's remote flow runs
 * instead of a local one.
 */
public class RemoteFlowGuard extends DubboInterceptor {

	public void preHandle(IContext context) throws BaseException {
		ClogicContext clContext = (ClogicContext) context;
		// The flow named by remoteLogicId runs instead of a local one, and its results land in the
		// same context.
		exceDubboFlow(clContext, (String) clContext.getValue("remoteLogicId"));
	}
}
