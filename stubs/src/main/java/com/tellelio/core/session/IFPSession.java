package com.tellelio.core.session;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the platform's session, kept in memory by the session manager.
 */
public class IFPSession implements Session {

	private final String id;

	private final Map<String, Object> attributes = new ConcurrentHashMap<String, Object>();

	public IFPSession(String id) {
		this.id = id;
	}

	public String getId() {
		return id;
	}

	public Object getAttribute(String name) {
		return attributes.get(name);
	}

	public void setAttribute(String name, Object value) {
		attributes.put(name, value);
	}
}
