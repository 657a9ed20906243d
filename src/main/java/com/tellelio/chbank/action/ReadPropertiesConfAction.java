/*
 * Replaces data-map fields with values looked up through CommonPropsUtil.getProperty. confMap
 * propParam lists field names joined by the action's field separator. For each name, the looked-up
 * property is written back into that same field, overwriting its previous content. Any exception
 * raised in the loop is wrapped in a BaseException.
 */
package com.tellelio.chbank.action;

import com.tellelio.chbank.util.CommonPropsUtil;
import com.tellelio.core.context.BlogicContext;
import com.tellelio.core.data.DataMap;
import com.tellelio.core.exception.BaseException;
import com.tellelio.core.flow.action.AbstractAction;

import org.apache.commons.lang.StringUtils;

/**
 * 目标变量读取propConf配置
 *
 */
public class ReadPropertiesConfAction extends AbstractAction {
	
	@SuppressWarnings("unchecked")
	public int execute(BlogicContext context, DataMap confMap) throws BaseException {
		DataMap dataMap = context.getDataMap();
		//配置参数
		String  propParamValue = confMap.getElementValue("propParam");
		String keyValue = confMap.getElementValue("keyValue");
		if(StringUtils.isBlank(propParamValue )){
			throw new BaseException("配置参数不能为空");
		}
		String[]	sourceFiledNames = propParamValue.split(this.getFieldSeperatorRegex());
		String propValue = null;
		String sourceName = null;
		try {
			for(int i = 0; i < sourceFiledNames.length; i ++){
				// A keyValue of "1" uses the field name itself as the property key; any other
				// value uses the field's current content as the key, e.g. a field holding "A" is
				// replaced by property A. A missing keyValue throws NullPointerException here,
				// which the catch below wraps.
				if(keyValue.equals("1")){
					propValue = CommonPropsUtil.getProperty(sourceFiledNames[i]);//读取key值
				}else{
					sourceName = dataMap.getElementValue(sourceFiledNames[i]);
					propValue = CommonPropsUtil.getProperty(sourceName);// 读取VALUE值
				}
				dataMap.setElementValue(sourceFiledNames[i],propValue);
			}
		} catch (Exception e) {
			throw new BaseException(e);
		} 
		return 0;
	}
}
