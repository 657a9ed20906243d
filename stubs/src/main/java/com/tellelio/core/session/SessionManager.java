package com.tellelio.core.session;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Stand-in for the platform's session manager (bean "sessionManager"): sessions by session name
 * (the channel, e.g. "ebank") and id, kept in memory. A new session's id goes to the client as a
 * cookie named after the session name; the host hands it back as the context value of that name.
 */
public class SessionManager {

	private final Map<String, Session> sessions = new ConcurrentHashMap<String, Session>();

	public Session createSession(HttpServletResponse response, HttpServletRequest request, String sessionName) {
		Session session = new IFPSession(UUID.randomUUID().toString().replace("-", ""));
		session.setAttribute("CLIENT_IP", request.getRemoteAddr());
		sessions.put(sessionName + "." + session.getId(), session);
		response.addCookie(new Cookie(sessionName, session.getId()));
		return session;
	}

	/**
	 * The session of that name and id; null when there is none.
	 */
	public Session getSession(String sessionName, String sessionId) {
		return sessions.get(sessionName + "." + sessionId);
	}

	/**
	 * The sessions kept now: session name and id to id.
	 */
	public Map<String, String> getSessions() {
		Map<String, String> ids = new HashMap<String, String>();
		for (Map.Entry<String, Session> entry : sessions.entrySet()) {
			ids.put(entry.getKey(), entry.getValue().getId());
		}
		return ids;
	}

	public void updateSession(Session session) {
		for (Map.Entry<String, Session> entry : sessions.entrySet()) {
			if (entry.getValue().getId().equals(session.getId())) {
				entry.setValue(session);
			}
		}
	}

	/**
	 * The session's info of that name; when it has none yet, the given one (if any) is kept and
	 * returned.
	 */
	public Object getSessionInfo(String sessionName, String infoName, String sessionId, SessionInfo info) {
		Session session = getSession(sessionName, sessionId);
		if (session == null) {
			return null;
		}
		Object current = session.getAttribute(infoName);
		if (current == null && info != null) {
			session.setAttribute(infoName, info);
			current = info;
		}
		return current;
	}
}
