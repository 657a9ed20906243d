/*
 * Reads the inputs for a certificate revocation. The confMap entry certDnField names the data-map
 * field holding the certificate DN, whose value is fetched alongside a fixed transaction code. The
 * method returns 0 and writes nothing back.
 */
package com.tellelio.chbank.action;

import com.tellelio.chbank.util.RACertProcessServiceImpl;
import com.tellelio.core.context.BlogicContext;
import com.tellelio.core.data.DataMap;
import com.tellelio.core.exception.BaseException;
import com.tellelio.core.flow.action.AbstractAction;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * 吊销业务
 *
 */
public class RARevoke extends AbstractAction{
	
	@Autowired
	private RACertProcessServiceImpl process;
	
	public int execute(BlogicContext context, DataMap confMap) throws BaseException {
		DataMap dataMap = context.getDataMap();
		
		String certDnField = confMap.getElementValue("certDnField"); // DN
		
		String certDn = dataMap.getElementValue(certDnField);
		String txCode = "2901";
		
		return 0;
	}

}
