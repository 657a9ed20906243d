package com.tellelio.chbank.interceptor;

import com.tellelio.core.context.ClogicContext;
import com.tellelio.core.context.IContext;
import com.tellelio.core.exception.BaseException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * A session interceptor as a channel builds it on CommonSessionInterceptor: a session for a new
 * client, the repeat-submit guard around the business logic, the eCIFID cache after it.
 */
public class SessionGuard extends CommonSessionInterceptor {

	/**
	 * A client without a valid session id gets a new one first, so getSession below finds a
	 * session. checkSession then guards against repeat submits before the parent's own checks.
	 */
	public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object context) throws Exception {
		ClogicContext clContext = (ClogicContext) context;
		if (!checkSessionId(clContext)) {
			createSession(request, response, clContext);
		}
		checkSession(sessionManager.getSession(clContext.getSessionName(),
				(String) clContext.getValue(clContext.getSessionName())), clContext);
		return super.preHandle(request, response, context);
	}

	public void preHandle(IContext context) throws BaseException {
		ClogicContext clContext = (ClogicContext) context;
		// The logic runs first, and only then is its eCIFID mapped to the current session id.
		execLogic(context);
		saveSessionByECIFID(clContext, (String) clContext.getValue("eCIFID"),
				(String) clContext.getValue(clContext.getSessionName()));
	}

	/**
	 * This runs whether or not the logic failed.
	 */
	public void afterCompletion(IContext context, BaseException exception) {
		updateTransInfo((ClogicContext) context);
	}

	public String sessionOf(String eCIFID) {
		return getSessionIdByECIFID(eCIFID);
	}
}
