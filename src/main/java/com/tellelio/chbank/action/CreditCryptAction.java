/*
 * Passes the data map field named by the crypField setting through hxConnetor.despswd. The result
 * goes to the field named by outputField, or back into crypField when outputField is blank.
 */
package com.tellelio.chbank.action;

import com.tellelio.chbank.gateway.connetor.HXConnetor;
import com.tellelio.core.context.BlogicContext;
import com.tellelio.core.data.DataMap;
import com.tellelio.core.exception.ActionException;
import com.tellelio.core.exception.BaseException;
import com.tellelio.core.flow.action.AbstractAction;
import com.tellelio.core.log.Trace;
import com.tellelio.core.util.StringUtil;

public class CreditCryptAction extends AbstractAction {
	
	/**
	 * Set through setHxConnetor; it must be set before execute runs.
	 */
	HXConnetor hxConnetor;

	public int execute(BlogicContext context, DataMap confMap)
			throws BaseException {
		DataMap dataMap = context.getDataMap();
		try {
			String crypField = confMap.getElementValue("crypField");
			
			if(!StringUtil.hasText(crypField))
				throw new ActionException("加密字段不能为空!");
			
			String result = hxConnetor.despswd(dataMap.getElementValue(crypField));
			
			Trace.log("ACTION", 0, "加密结果为:{}", result);
			
			String outputField = confMap.getElementValue("outputField");
			// A blank outputField means the source value is overwritten in place.
			if(StringUtil.hasText(outputField))
				dataMap.setElementValue(outputField, result);
			else
				dataMap.setElementValue(crypField, result);	
		} catch (BaseException e) {
			// BaseException passes through unchanged, and anything else is wrapped in
			// ActionException.
			throw e;
		} catch (Exception e) {
			throw new ActionException(e);
		}
		return 0;
	}

	public HXConnetor getHxConnetor() {
		return hxConnetor;
	}

	public void setHxConnetor(HXConnetor hxConnetor) {
		this.hxConnetor = hxConnetor;
	}

}
