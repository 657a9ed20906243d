package com.tellelio.core.base;

/**
 * Stand-in for the platform's per-request base information: the version of the flows it runs.
 */
public class BaseInfo {

	private Long version;

	public Long getVersion() {
		return version;
	}

	public void setVersion(Long version) {
		this.version = version;
	}
}
