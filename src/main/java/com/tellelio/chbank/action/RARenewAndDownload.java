/*
 * Reads the inputs for a certificate renewal. The confMap entries certDnField and p10Field name
 * the data-map fields that hold the original certificate DN and the p10 string. Their values are
 * fetched together with a fixed transaction code, and execute returns 0 with the data map left
 * unchanged.
 */
package com.tellelio.chbank.action;

import com.tellelio.chbank.util.RACertProcessServiceImpl;
import com.tellelio.core.context.BlogicContext;
import com.tellelio.core.data.DataMap;
import com.tellelio.core.exception.BaseException;
import com.tellelio.core.flow.action.AbstractAction;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * 证书更新
 * 
 *
 */
public class RARenewAndDownload extends AbstractAction{
	
	@Autowired
	private RACertProcessServiceImpl process;
	
	public int execute(BlogicContext context, DataMap confMap) throws BaseException {
		DataMap dataMap = context.getDataMap();
		
		String certDnField = confMap.getElementValue("certDnField"); // 原证书DN
		String p10Field = confMap.getElementValue("p10Field");  // p10串
		
		String certDn = dataMap.getElementValue(certDnField);
		String p10 = dataMap.getElementValue(p10Field);
		
		String txCode = "1201";
		
		return 0;
	}

}
