/*
 * Reads a certificate serial number for a public-key lookup. The confMap entry serialNoField names
 * the data-map field that holds the serial number, which is fetched along with a fixed transaction
 * code. The method returns 0 and leaves the data map unchanged.
 */
package com.tellelio.chbank.action;

import com.tellelio.chbank.util.RACertProcessServiceImpl;
import com.tellelio.core.context.BlogicContext;
import com.tellelio.core.data.DataMap;
import com.tellelio.core.exception.BaseException;
import com.tellelio.core.flow.action.AbstractAction;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * 证书关联公钥查询
 *
 */
public class RAQueryCertPK extends AbstractAction{
	
	@Autowired
	private RACertProcessServiceImpl process;
	
	public int execute(BlogicContext context, DataMap confMap) throws BaseException {
		DataMap dataMap = context.getDataMap();
		
		String serialNoField = confMap.getElementValue("serialNoField"); // 证书序列号(传进来)
		
		String serialNo = dataMap.getElementValue(serialNoField);
		String txCode = "7103";
		
		return 0;
	}
}
