package com.tellelio.chbank.action;

import com.tellelio.core.context.BlogicContext;
import com.tellelio.core.data.DataList;
import com.tellelio.core.data.DataMap;
import com.tellelio.core.exception.BaseException;
import com.tellelio.core.flow.action.AbstractAction;

import org.apache.commons.lang.StringUtils;

/**
 * 功能描述1：[remark]判断是否为企业账户，企业账户账号长度为6位
 */
public class GetAccountTypeAction extends AbstractAction{
	@Override
	public int execute(BlogicContext context, DataMap confMap)
			throws BaseException {
		DataMap dataMap = context.getDataMap();
		String collName = confMap.getElementValue("collName");
		String StringName = confMap.getElementValue("StringName");
		String fileName = confMap.getElementValue("fileName");
 		
		if (StringUtils.isEmpty(collName)||StringUtils.isEmpty(StringName)||StringUtils.isEmpty(fileName)) {
			throw new BaseException("控件解密必须参数配置为空");
		}
		
		DataList dataList = (DataList)dataMap.get(collName);
		String company = dataMap.getElementValue(StringName);
		// The account value comes from the field named by StringName, and its length decides the
		// result: more than 5 characters returns 1, whatever the rows hold, also with no rows.
		int cSize =company.length();
		for (int i = 0; i < dataList.size(); i++) {
			DataMap dtMap = (DataMap)dataList.get(i);
			String fieldDate = dtMap.getElementValue(fileName);
			
			// For 5 characters or fewer, the result is 1 only if some row's fileName value occurs
			// inside the account value.
			if(company.contains(fieldDate) && cSize<=5){
				return 1;
			}
			
			if(cSize>5){
				return 1;
			}
		}
		return cSize>5 ? 1 : 0;
	}
	

}
