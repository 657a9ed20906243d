package com.tellelio.core.monitor;

/**
 * Stand-in for the platform's monitor of one running logic: its code and monitor id.
 */
public class Monitor {

	private String logicCode;

	private String monitorId;

	public String getLogicCode() {
		return logicCode;
	}

	public void setLogicCode(String logicCode) {
		this.logicCode = logicCode;
	}

	public String getMonitorId() {
		return monitorId;
	}

	public void setMonitorId(String monitorId) {
		this.monitorId = monitorId;
	}
}
