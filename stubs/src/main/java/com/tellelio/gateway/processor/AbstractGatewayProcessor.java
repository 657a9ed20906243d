package com.tellelio.gateway.processor;

import com.tellelio.core.data.DataMap;

import java.util.Map;

/**
 * Stand-in for the platform gateway's processor with plain map hooks: processSend and
 * processReceive see the head and data as maps.
 */
public abstract class AbstractGatewayProcessor extends AbstractProcessor {

	public void processSend(DataMap headMap, DataMap dataMap) throws Exception {
		processSend((Map) headMap, (Map) dataMap);
	}

	public void processReceive(DataMap headMap, DataMap dataMap) throws Exception {
		processReceive((Map) headMap, (Map) dataMap);
	}

	public void processSend(Map headMap, Map dataMap) throws Exception {
	}

	public void processReceive(Map headMap, Map dataMap) throws Exception {
	}
}
