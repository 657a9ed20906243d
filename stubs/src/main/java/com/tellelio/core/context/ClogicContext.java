package com.tellelio.core.context;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the platform's communication context: one web request, its transaction code, the
 * name of the session it belongs to, the request data (a map of texts and lists of row maps) and
 * values the interceptors hand on to each other.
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

	public Object getValue(String name) {
		return values.get(name);
	}

	public void setValue(String name, Object value) {
		values.put(name, value);
	}
}
