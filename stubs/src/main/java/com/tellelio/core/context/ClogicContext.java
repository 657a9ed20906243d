package com.tellelio.core.context;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the platform's communication context: one web request, its transaction code, the
 * name of the session it belongs to, the request data (a map of texts and lists of row maps) and
 * values: those the host and the interceptors set (the session id under the session name), then
 * the request fields.
 */
public class ClogicContext extends Context {

	private String transCode;

	private String sessionName;

	private Map<String, Object> values = new HashMap<String, Object>();

	public ClogicContext(String transCode, String sessionName, HashMap<String, Object> dataMap) {
		this.transCode = transCode;
		this.sessionName = sessionName;
		setData(dataMap);
	}

	public String getTransCode() {
		return transCode;
	}

	public String getSessionName() {
		return sessionName;
	}

	@SuppressWarnings("unchecked")
	public Object getValue(String name) {
		return values.containsKey(name) ? values.get(name) : ((Map<String, Object>) getDataMap()).get(name);
	}

	public void setValue(String name, Object value) {
		values.put(name, value);
	}
}
