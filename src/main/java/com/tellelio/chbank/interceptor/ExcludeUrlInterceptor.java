/*
 * Decides which requests bypass an interceptor's pre- and post-handling by matching the request
 * path, without the context path, against configured wildcard patterns. setExcludeUrl fills the
 * pattern list, and both isExclude overloads read it. The preHandle and postHandle overrides call
 * the superclass only for paths that match no pattern. preHandle also stores the compared path in
 * the ClogicContext under "interceptor_requestURI" so that getRequestURI can log it later. The
 * static and instance helpers load the "sessionManager" bean and look up the caller's session,
 * client IP or validate code.
 */
package com.tellelio.chbank.interceptor;

import com.tellelio.chbank.bean.ValidateCode;
import com.tellelio.core.context.ClogicContext;
import com.tellelio.core.exception.BaseException;
import com.tellelio.core.log.Trace;
import com.tellelio.core.session.IFPSession;
import com.tellelio.core.session.Session;
import com.tellelio.core.session.SessionManager;
import com.tellelio.core.util.SpringContextsUtil;
import com.tellelio.web.interceptor.IFPInterceptorAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.springframework.web.servlet.ModelAndView;

/**
 * Abstract base class: subclasses put their interception logic in the superclass hooks and inherit
 * the exclusion check.
 */
@SuppressWarnings("unchecked")
public abstract class ExcludeUrlInterceptor extends IFPInterceptorAdapter {

	/**
	 * Prefix for the context keys this class writes, so they do not clash with ordinary data keys.
	 */
	public static final String INTERCEPTOR_PREFIX = "interceptor_";

	/**
	 * Patterns in configuration order; matching stops at the first one that matches.
	 */
	private List<String> excludeUrl = new ArrayList<String>();

	/**
	 * @param excludeUrl
	 *            url patterns separated by ',', '|' or ';'.
	 */
	public void setExcludeUrl(String excludeUrl) {
		// A null or blank value leaves the list unchanged. Each call appends, so repeated calls
		// add to the patterns already set.
		if (StringUtils.isBlank(excludeUrl)) {
			return;
		}
		for (String url : excludeUrl.split("\\,|\\||;")) {
			this.excludeUrl.add(url.trim());
		}
	}

	/**
	 * if url matches one of the exclude patterns return true, else false.
	 * 
	 * @param url
	 *            url without context path.
	 * @return true, false.
	 */
	protected boolean isExclude(String url) {
		boolean match = false;
		for (String pattern : excludeUrl) {
			match = Pattern.matches(pattern.replaceAll("\\*\\*", "(*/)+").replaceAll("\\*", ".*"), url);
			if (match) {
				return true;
			}
		}
		return match;
	}

	/**
	 * if request is exclude return true, else false. <b>Example:</b>
	 * 
	 * <pre>
	 * <b>input uri</b>
	 * request uri ==> /idrop/updateClaimAmount.view
	 * contextPath ==> /idrop
	 * </pre>
	 * 
	 * @param request
	 *            {@link HttpServletRequest}.
	 * @return true, false.
	 */
	protected boolean isExclude(HttpServletRequest request, ClogicContext... context) {
		String requestURI = request.getRequestURI();
		Trace.log("INTERCEPTOR", 0, "request uri ==> {}", requestURI);
		String contextPath = request.getContextPath();
		Trace.log("INTERCEPTOR", 0, "contextPath ==> {}", contextPath);
		// Compares servletPath plus pathInfo, with a null pathInfo treated as "". This leaves the
		// context path out, so the same patterns work under any deployment context.
		requestURI = request.getServletPath() + StringUtils.defaultString(request.getPathInfo());
		Trace.log("INTERCEPTOR", 0, "compare url ==> {}", requestURI);
		// The context is optional; the path is stored only when a context is passed.
		if (null != context && context.length > 0) {
			context[0].setValue(INTERCEPTOR_PREFIX + "requestURI", requestURI);
		}
		return isExclude(requestURI);
	}

	/**
	 * @param context
	 *            {@link ClogicContext}.
	 * @return request url.
	 */
	protected String getRequestURI(ClogicContext context) {
		// Returns null if isExclude was never called with this context.
		return (String) context.getValue(INTERCEPTOR_PREFIX + "requestURI");
	}

	/*
	 * (non-Javadoc)
	 * @see com.tellelio.web.interceptor.IFPInterceptorAdapter#
	 * preHandle(javax.servlet.http.HttpServletRequest,
	 * javax.servlet.http.HttpServletResponse, java.lang.Object)
	 */
	@Override
	public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object context) throws Exception {
		// The Object context is cast to ClogicContext and passed as the single varargs element,
		// which records the path for the log line below.
		if (isExclude(request, (ClogicContext) context)) {
			Trace.log("INTERCEPTOR", 0, "{} does not need to intercept by preHandle.",
					getRequestURI((ClogicContext) context));
			return true;
		}
		return super.preHandle(request, response, context);
	}

	/*
	 * (non-Javadoc)
	 * @see com.tellelio.web.interceptor.IFPInterceptorAdapter#
	 * postHandle(javax.servlet.http.HttpServletRequest,
	 * javax.servlet.http.HttpServletResponse, java.lang.Object,
	 * org.springframework.web.servlet.ModelAndView)
	 */
	@Override
	public void postHandle(HttpServletRequest request, HttpServletResponse response, Object context, ModelAndView mav)
			throws Exception {
		// No context is passed here, so this call stores nothing. The logged path is whatever
		// isExclude stored in this context during preHandle, if anything.
		if (isExclude(request)) {
			Trace.log("INTERCEPTOR", 0, "{} does not need to intercept by postHandle.",
					getRequestURI((ClogicContext) context));
			return;
		}
		super.postHandle(request, response, context, mav);
	}
	
    /**
     * Get Ip Address
     * @return String
     */
    protected static final String getIpAddress(ClogicContext c){
        // The session is keyed by the context's session name together with the value the context
        // holds under that name. toString throws NullPointerException if that value is missing.
        SessionManager sessionManager = (SessionManager)SpringContextsUtil.getBean("sessionManager");
        IFPSession session = (IFPSession)sessionManager.getSession(c.getSessionName(), c.getValue(c.getSessionName()).toString());
        return (String) session.getAttribute("CLIENT_IP");
    }
    
	/**
	 * Performs the same session lookup as getIpAddress but returns the whole session.
	 */
	protected Session getSession(ClogicContext c) throws BaseException {

		SessionManager sessionManager = (SessionManager) SpringContextsUtil.getBean("sessionManager");
		return (IFPSession) sessionManager.getSession(c.getSessionName(), c.getValue(c.getSessionName())
				.toString());
	}
	
	protected ValidateCode getValidateCode(ClogicContext c) throws BaseException {
		SessionManager sessionManager = (SessionManager) SpringContextsUtil.getBean("sessionManager");
		// Reads the "ValidateCode" entry of the same session through getSessionInfo and casts it
		// to ValidateCode.
		return (ValidateCode)sessionManager.getSessionInfo(c.getSessionName(), "ValidateCode", c.getValue(c.getSessionName()).toString(), null);
	}
}
