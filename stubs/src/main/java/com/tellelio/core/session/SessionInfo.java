package com.tellelio.core.session;

import java.io.Serializable;

/**
 * Stand-in for the platform's session info: the base of the named objects a session keeps.
 */
public class SessionInfo implements Serializable {

	private static final long serialVersionUID = 1L;
}
