package com.tellelio.core.log;

/**
 * Stand-in for the platform's log correlation record: the session, logic, request, correlation
 * (cid) and parent (pid) ids, the client IP and the time of one logged call.
 */
public class FlumeLogInf {

	private final String sessionId;

	private final String cid;

	private final String reqIp;

	FlumeLogInf(String sessionId, String cid, String reqIp) {
		this.sessionId = sessionId;
		this.cid = cid;
		this.reqIp = reqIp;
	}

	public String getFlumeSessionId() {
		return sessionId;
	}

	public String getFlumeCid() {
		return cid;
	}

	public String getFlumeReqIP() {
		return reqIp;
	}
}
