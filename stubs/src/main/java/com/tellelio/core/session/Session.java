package com.tellelio.core.session;

/**
 * Stand-in for the platform's session: an id and named attributes.
 */
public interface Session {

	String getId();

	Object getAttribute(String name);

	void setAttribute(String name, Object value);
}
