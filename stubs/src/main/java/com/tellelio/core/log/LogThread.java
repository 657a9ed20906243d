package com.tellelio.core.log;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Stand-in for the platform's log context of one request: its id and the correlation records
 * logged so far.
 */
public class LogThread {

	private final String currentId = UUID.randomUUID().toString().replace("-", "");

	private final List<FlumeLogInf> flumeLogInfList = new ArrayList<FlumeLogInf>();

	public String getCurrentId() {
		return currentId;
	}

	public List<FlumeLogInf> getFlumeLogInfList() {
		return flumeLogInfList;
	}
}
