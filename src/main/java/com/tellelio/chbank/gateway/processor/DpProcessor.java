/*
 * Checks a received reply. processReceive returns quietly only when errCode is "1" and errMsg is
 * empty. Every other reply becomes a GatewayBusinessException built from errCode and errMsg.
 */
package com.tellelio.chbank.gateway.processor;

import com.tellelio.core.data.DataMap;
import com.tellelio.core.util.StringUtil;
import com.tellelio.gateway.exception.GatewayBusinessException;
import com.tellelio.gateway.processor.AbstractProcessor;

/**
 * 报文解析处理类
 *
 */
public class DpProcessor extends AbstractProcessor {

	@Override
	public void processReceive(DataMap headMap, DataMap dataMap)
			throws Exception {
		// 错误码为1且无错误信息视为成功，否则按错误码处理
		if("1".equals(dataMap.getElementValue("errCode")) && !StringUtil.hasText(dataMap.get("errMsg"))){
			return;
		}
		throw new GatewayBusinessException(dataMap.getElementValue("errCode"), 
				dataMap.getElementValue("errMsg"));
	}
	
}
