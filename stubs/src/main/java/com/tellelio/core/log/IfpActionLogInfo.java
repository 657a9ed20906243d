package com.tellelio.core.log;

/**
 * Stand-in for the platform's action log settings of a flow step: the business code it logs under
 * and the format of its log text (#name takes the data field name).
 */
public class IfpActionLogInfo {

	private String businessCode;

	private String logFormat;

	public String getBusinessCode() {
		return businessCode;
	}

	public void setBusinessCode(String businessCode) {
		this.businessCode = businessCode;
	}

	public String getLogFormat() {
		return logFormat;
	}

	public void setLogFormat(String logFormat) {
		this.logFormat = logFormat;
	}
}
