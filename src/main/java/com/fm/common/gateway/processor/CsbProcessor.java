/*
 * Runs as a processor hook before sending and returns the outgoing object unchanged, so messages
 * pass through without modification.
 */
package com.fm.common.gateway.processor;

import com.tellelio.core.data.DataMap;
import com.tellelio.gateway.bean.MessageDefine;
import com.tellelio.gateway.processor.AbstractProcessor;

import java.util.Map;

public class CsbProcessor extends AbstractProcessor {

	@Override
	public Object beforeSend(Object sendObj, DataMap headMap, DataMap dataMap, MessageDefine messageDefine) throws Exception {
		if (null != sendObj) {
			Map map = (Map) sendObj;
		}
		return sendObj;
	}
}
