/*
 * Fills a verification code into an SMS template held in the data map. The confMap entries
 * templetName and templetValue name the data-map fields holding the template text and the code.
 * Every "[verity]" placeholder in the template is replaced, and the result overwrites the template
 * field.
 */
package com.tellelio.chbank.action;

import com.tellelio.core.context.BlogicContext;
import com.tellelio.core.data.DataMap;
import com.tellelio.core.exception.BaseException;
import com.tellelio.core.flow.action.AbstractAction;

import org.apache.commons.lang.StringUtils;

/**
 * 短信模板替换动作
 * 
 *
 */
public class ReplaceSmsTempletAction extends AbstractAction {

	@SuppressWarnings("unchecked")
	public int execute(BlogicContext context, DataMap confMap) throws BaseException {
		DataMap dataMap = context.getDataMap();
		//配置参数
		String templetNameValue = confMap.getElementValue("templetName");//模板名称
		String templetValue = confMap.getElementValue("templetValue");//需要替换的内容
		if(StringUtils.isBlank(templetNameValue) ||StringUtils.isBlank(templetValue)){
			throw new BaseException("配置参数不能为空");
		}
		String templetNameVal = dataMap.getElementValue(templetNameValue);
		String templetVal         = dataMap.getElementValue(templetValue);
		int index = templetNameVal.indexOf("[verity]");//验证码
		if(index >= 0 ){
			// String.replace substitutes every occurrence, so a template with two placeholders
			// receives the code twice. A null code throws NullPointerException here, and a null
			// template already throws at indexOf above.
			templetNameVal = templetNameVal.replace("[verity]", templetVal); //填入验证码
		}
		dataMap.setElementValue(templetNameValue, templetNameVal);
		return 0;
	}
}
