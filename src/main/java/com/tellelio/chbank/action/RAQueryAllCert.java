/*
 * Query action for all certificates: it holds a fixed transaction code in a local variable and
 * returns 0, reading nothing from confMap or the data map and writing nothing back.
 */
package com.tellelio.chbank.action;

import com.tellelio.chbank.util.RACertProcessServiceImpl;
import com.tellelio.core.context.BlogicContext;
import com.tellelio.core.data.DataMap;
import com.tellelio.core.exception.BaseException;
import com.tellelio.core.flow.action.AbstractAction;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * 查询全部证书
 *
 */
public class RAQueryAllCert extends AbstractAction{
	
	@Autowired
	private RACertProcessServiceImpl process;
	
	public int execute(BlogicContext context, DataMap confMap) throws BaseException {
		String txCode = "7101";
		return 0;
	}

}
