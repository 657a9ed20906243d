/*
 * Flow action that requires a crypField setting, logs a fixed result string and writes it into the
 * data map. The value goes to the field named by outputField when that setting has text. Otherwise
 * it overwrites the field named by crypField.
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

public class HXCrypAction extends AbstractAction{
	HXConnetor hxConnetor;
	

	@Override
	public int execute(BlogicContext context, DataMap confMap) throws BaseException {
		DataMap dataMap = context.getDataMap();

		try{
			//需要加密的信息
			String crypField = confMap.getElementValue("crypField");
			// Only the setting, a field name, is checked here, not that field's value in the data
			// map.
			if(!StringUtil.hasText(crypField)) {
				throw new ActionException("加密字段不能为空!");
			}
			String result = "123456";
			Trace.log("ACTION",0,"加密结果为:{}",result);
			
			String outputField = confMap.getElementValue("outputField");
			if(StringUtil.hasText(outputField)) {
				dataMap.setElementValue(outputField,result);
			}else {
				dataMap.setElementValue(crypField,result);
			}
		}catch(BaseException e) {
			throw e;
		}catch(Exception e) {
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
