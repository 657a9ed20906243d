/*
 * Flow action that stores the length of one data map string, as decimal text, under another data
 * map field. Both field names come from the propParam and sizeName settings.
 */
package com.tellelio.chbank.action;

import com.tellelio.core.context.BlogicContext;
import com.tellelio.core.data.DataMap;
import com.tellelio.core.exception.BaseException;
import com.tellelio.core.flow.action.AbstractAction;

import org.apache.commons.lang.StringUtils;

public class GetStringLengthAction extends AbstractAction {

	@Override
	public int execute(BlogicContext context, DataMap confMap)
			throws BaseException {
		
		DataMap dataMap = context.getDataMap();
		
		String propParam = confMap.getElementValue("propParam");
		String sizeName = confMap.getElementValue("sizeName");
		
		if (StringUtils.isBlank(propParam) || StringUtils.isBlank(sizeName)) {
			throw new BaseException("配置参数不能为空");
		}
		
		String sourceValue = dataMap.getElementValue(propParam);
		// length() counts UTF-16 code units, so abc gives 3 and each Chinese character counts 1. A
		// null value throws NullPointerException.
		int len = sourceValue.length();
		
		//写入字符串长度
		dataMap.setElementValue(sizeName, len+"");
		
		
		return 0;
	}

}
