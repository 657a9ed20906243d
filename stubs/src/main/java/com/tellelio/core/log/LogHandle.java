package com.tellelio.core.log;

/**
 * Stand-in for the platform's log handle (bean "logHandle"): the log context of the current
 * thread. The host starts one for every request; a worker thread carries on its parent's.
 */
public class LogHandle {

	private static final ThreadLocal<LogThread> CURRENT = new ThreadLocal<LogThread>();

	private static final String APP_NAME = "chbank";

	public void init() {
		CURRENT.set(new LogThread());
	}

	public void init(LogThread logThread) {
		CURRENT.set(logThread);
	}

	public LogThread getLogThread() {
		if (CURRENT.get() == null) {
			init();
		}
		return CURRENT.get();
	}

	/**
	 * The newest correlation record of the current context, or null.
	 */
	public FlumeLogInf getFlumeLogInf() {
		int size = getLogThread().getFlumeLogInfList().size();
		return size == 0 ? null : getLogThread().getFlumeLogInfList().get(size - 1);
	}

	/**
	 * The correlation id of the newest record, or the context's id.
	 */
	public String getFlumeLogCid() {
		FlumeLogInf flumeLogInf = getFlumeLogInf();
		return flumeLogInf == null ? getLogThread().getCurrentId() : flumeLogInf.getFlumeCid();
	}

	public void setFlumeLogInf(String sessionId, String logicCode, String reqId, String cid, String pid, String reqIp,
			long time) {
		getLogThread().getFlumeLogInfList().add(new FlumeLogInf(sessionId, cid, reqIp));
		Trace.log("FLOW", 0, "log context {}: logic {}, request {}, cid {}, pid {}, ip {}, time {}", sessionId,
				logicCode, reqId, cid, pid, reqIp, time);
	}

	public void destroy() {
		CURRENT.remove();
	}

	public String getAppName() {
		return APP_NAME;
	}
}
