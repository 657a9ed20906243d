package com.tellelio.web.servlet;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.tellelio.core.base.BaseInfo;
import com.tellelio.core.base.IFPBaseManager;
import com.tellelio.core.context.ClogicContext;
import com.tellelio.core.exception.BaseException;
import com.tellelio.core.handle.ExceptionHandle;
import com.tellelio.core.log.LogHandle;
import com.tellelio.core.log.Trace;
import com.tellelio.core.util.SpringContextsUtil;
import com.tellelio.web.interceptor.IFPInterceptorAdapter;

import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Host part of the stand-in: the entry for POST /&lt;transCode&gt;.do. It makes a communication
 * context from the form fields or the JSON body (an array of objects becomes a list of row maps;
 * the fields of a "body" object are also put at the top level, and "body" is an empty map when
 * the request has none) and the session cookie, runs the interceptor chain (bean
 * "&lt;transCode&gt;.interceptors" when a flow file declares one, else "interceptorChain") and
 * answers with the data as JSON, with errorCode and errorMsg (also put into "body" before
 * afterCompletion) when a BaseException ended the request. An interceptor that wrote the reply
 * itself (a picture, a file: it set the content type) is left alone unless an error ended the
 * request. Each request runs with its base information (flow version 1) and a log context of its
 * own.
 */
public class TransServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;

	@SuppressWarnings("unchecked")
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
		request.setCharacterEncoding("UTF-8");
		String uri = request.getRequestURI();
		String transCode = uri.substring(uri.lastIndexOf('/') + 1, uri.length() - ".do".length());
		HashMap<String, Object> data = readData(request);
		if (data.get("body") instanceof Map) {
			data.putAll((Map<String, Object>) data.get("body"));
		} else {
			data.put("body", new HashMap<String, Object>());
		}
		String sessionName = getInitParameter("sessionName");
		ClogicContext context = new ClogicContext(transCode, sessionName, data);
		context.setMonitorId(UUID.randomUUID().toString());
		context.setCreateTime(String.valueOf(System.currentTimeMillis()));
		if (request.getCookies() != null) {
			for (Cookie cookie : request.getCookies()) {
				if (cookie.getName().equals(sessionName)) {
					context.setValue(sessionName, cookie.getValue());
				}
			}
		}

		BaseInfo baseInfo = new BaseInfo();
		baseInfo.setVersion(1L);
		IFPBaseManager.putBaseInfo(baseInfo);
		LogHandle logHandle = (LogHandle) SpringContextsUtil.getBean("logHandle");
		logHandle.init();
		logHandle.setFlumeLogInf((String) context.getValue(sessionName), transCode, context.getMonitorId(),
				logHandle.getLogThread().getCurrentId(), null, request.getRemoteAddr(), System.currentTimeMillis());
		try {
			serve(request, response, context, data);
		} finally {
			logHandle.destroy();
			IFPBaseManager.putBaseInfo(null);
		}
	}

	@SuppressWarnings("unchecked")
	private void serve(HttpServletRequest request, HttpServletResponse response, ClogicContext context,
			HashMap<String, Object> data) throws IOException {
		String transCode = context.getTransCode();
		String chainName = SpringContextsUtil.containsBean(transCode + ".interceptors") ? transCode + ".interceptors"
				: "interceptorChain";
		List<IFPInterceptorAdapter> chain = (List<IFPInterceptorAdapter>) SpringContextsUtil.getBean(chainName);
		List<IFPInterceptorAdapter> entered = new ArrayList<IFPInterceptorAdapter>();
		BaseException error = null;
		try {
			boolean go = true;
			for (int i = 0; go && i < chain.size(); i++) {
				IFPInterceptorAdapter interceptor = chain.get(i);
				entered.add(0, interceptor);
				go = interceptor.preHandle(request, response, context);
			}
			for (IFPInterceptorAdapter interceptor : entered) {
				interceptor.postHandle(request, response, context, null);
			}
		} catch (BaseException e) {
			error = e;
		} catch (Exception e) {
			error = new BaseException(e);
		}
		if (error != null) {
			error = ExceptionHandle.handleBaseException(error);
			Trace.log("MVC", 2, "{} ended with {}", transCode, error.getErrorCode(), error);
			Map<String, Object> body = (Map<String, Object>) data.get("body");
			data.put("errorCode", error.getErrorCode());
			data.put("errorMsg", error.getErrorMessage());
			body.put("errorCode", error.getErrorCode());
			body.put("errorMsg", error.getErrorMessage());
		}
		for (IFPInterceptorAdapter interceptor : entered) {
			try {
				interceptor.afterCompletion(context, error);
			} catch (BaseException e) {
				Trace.log("MVC", 3, "afterCompletion failed", e);
			}
		}
		if (!response.isCommitted() && (error != null || response.getContentType() == null)) {
			response.resetBuffer();
			response.setContentType("application/json;charset=UTF-8");
			response.getOutputStream().write(new GsonBuilder().serializeNulls().disableHtmlEscaping().create()
					.toJson(toJson(data)).getBytes("UTF-8"));
		}
	}

	@SuppressWarnings("unchecked")
	private HashMap<String, Object> readData(HttpServletRequest request) throws IOException {
		String contentType = request.getContentType();
		if (contentType != null && contentType.contains("json")) {
			JsonElement body = JsonParser.parseReader(new InputStreamReader(request.getInputStream(), "UTF-8"));
			return body.isJsonObject() ? (HashMap<String, Object>) toValue(body) : new HashMap<String, Object>();
		}
		HashMap<String, Object> data = new HashMap<String, Object>();
		if (contentType == null || !contentType.startsWith("multipart/")) {
			Enumeration<String> names = request.getParameterNames();
			while (names.hasMoreElements()) {
				String name = names.nextElement();
				data.put(name, request.getParameter(name));
			}
		}
		return data;
	}

	/**
	 * Maps and lists as they are, any other value (a File an interceptor put there) as its text.
	 */
	private Object toJson(Object value) {
		if (value instanceof Map) {
			Map<Object, Object> map = new HashMap<Object, Object>();
			for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
				map.put(entry.getKey(), toJson(entry.getValue()));
			}
			return map;
		}
		if (value instanceof List) {
			List<Object> list = new ArrayList<Object>();
			for (Object item : (List<?>) value) {
				list.add(toJson(item));
			}
			return list;
		}
		return value == null ? null : value.toString();
	}

	private Object toValue(JsonElement element) {
		if (element.isJsonObject()) {
			HashMap<String, Object> map = new HashMap<String, Object>();
			for (Map.Entry<String, JsonElement> entry : element.getAsJsonObject().entrySet()) {
				map.put(entry.getKey(), toValue(entry.getValue()));
			}
			return map;
		}
		if (element.isJsonArray()) {
			List<Object> list = new ArrayList<Object>();
			for (JsonElement item : element.getAsJsonArray()) {
				list.add(toValue(item));
			}
			return list;
		}
		return element.isJsonNull() ? null : element.getAsString();
	}
}
