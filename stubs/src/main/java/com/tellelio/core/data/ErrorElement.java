package com.tellelio.core.data;

/**
 * Stand-in for the platform's error code entry: code, message, language, level, channel and the
 * system it belongs to.
 */
public class ErrorElement {

	private String errorCode;

	private String errorMsg;

	private String language;

	private String level;

	private String channel;

	private String syscode;

	public String getErrorCode() {
		return errorCode;
	}

	public void setErrorCode(String errorCode) {
		this.errorCode = errorCode;
	}

	public String getErrorMsg() {
		return errorMsg;
	}

	public void setErrorMsg(String errorMsg) {
		this.errorMsg = errorMsg;
	}

	public void setLanguage(String language) {
		this.language = language;
	}

	public void setLevel(String level) {
		this.level = level;
	}

	public void setChannel(String channel) {
		this.channel = channel;
	}

	public void setSyscode(String syscode) {
		this.syscode = syscode;
	}
}
