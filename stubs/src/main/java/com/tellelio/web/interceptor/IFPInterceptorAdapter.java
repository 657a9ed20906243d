package com.tellelio.web.interceptor;

import com.tellelio.core.context.IContext;
import com.tellelio.core.exception.BaseException;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.servlet.ModelAndView;

/**
 * Stand-in for the platform's interceptor base. For each request the host calls, in chain order,
 * preHandle(request, response, context) (false stops the chain), which hands on to
 * preHandle(context) unless a subclass overrides it; then, in reverse order, postHandle and
 * afterCompletion. Its attributes are the settings the interceptor's
 * bean declaration gives it.
 */
public abstract class IFPInterceptorAdapter {

	private Map<String, String> attributes = new HashMap<String, String>();

	public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object context) throws Exception {
		preHandle((IContext) context);
		return true;
	}

	public void preHandle(IContext context) throws BaseException {
	}

	public void postHandle(HttpServletRequest request, HttpServletResponse response, Object context,
			ModelAndView modelAndView) throws Exception {
	}

	public void afterCompletion(IContext context, BaseException exception) throws BaseException {
	}

	public String getAttributeValue(IContext context, String name) {
		return attributes.get(name);
	}

	public void setAttributes(Map<String, String> attributes) {
		this.attributes = attributes;
	}
}
