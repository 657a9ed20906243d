/*
 * Adds a step after the parent TCP service's unformat: once the parent has parsed the reply into
 * headMap and dataMap, the HxProcessor post-processes those filled maps.
 */
package com.tellelio.chbank.gateway.service;

import com.tellelio.chbank.gateway.processor.HxProcessor;
import com.tellelio.gateway.bean.MessageDefine;

import java.util.Map;

public class HXService2 extends com.tellelio.gateway.service.TcpService1 {
	
	@Override
	public void unformat(Map headMap, Map dataMap, String recMsg, MessageDefine messageDefine) 
			throws Exception {
		super.unformat(headMap, dataMap, recMsg, messageDefine);
		HxProcessor hxProcessor = (HxProcessor) getProcessor();
        hxProcessor.processReceive(headMap, dataMap, messageDefine);
	}
}
