package com.tellelio.gateway.processor;

import com.tellelio.core.data.DataMap;
import com.tellelio.gateway.bean.MessageDefine;

/**
 * Stand-in for the platform gateway's processor: the hooks a gateway service runs around a call,
 * in this order: processSend (on the data), beforeSend (on the formatted message), afterReceive
 * (on the reply text), processReceive (on the unformatted data). Each hook leaves things as they
 * are unless a subclass says otherwise.
 */
public abstract class AbstractProcessor {

	public void processSend(DataMap headMap, DataMap dataMap) throws Exception {
	}

	public Object beforeSend(Object sendObj, DataMap headMap, DataMap dataMap, MessageDefine messageDefine)
			throws Exception {
		return sendObj;
	}

	public String afterReceive(String recMsg, DataMap headMap, DataMap dataMap, MessageDefine messageDefine)
			throws Exception {
		return recMsg;
	}

	public void processReceive(DataMap headMap, DataMap dataMap) throws Exception {
	}
}
