/*
 * Checks one transaction amount against a limit chosen by account kind. When the companyFlag field
 * holds "1", the personal limit applies; otherwise the company limit does. The field named type is
 * set to "1" only when the amount is strictly greater than that limit. Limits come from the fields
 * named pearAmt and compareAmt and default to 50000 and 1000000 when blank.
 */
package com.tellelio.chbank.action;

import com.tellelio.core.context.BlogicContext;
import com.tellelio.core.data.DataMap;
import com.tellelio.core.exception.BaseException;
import com.tellelio.core.flow.action.AbstractAction;

import java.math.BigDecimal;

import org.apache.commons.lang.StringUtils;

/**
 * 功能描述1：[remark]代收限额的判断
 * <p>
 * 参数配置：<br>
 * <property name="amount" category="string"><![CDATA[< 交易金额]]></property>
 * <property name="companyFlag" category="string"><![CDATA[< 是否为企业]]></property>
 * </p>
 */
public class GetLandTypleAction extends AbstractAction{
	
	@Override
	public int execute(BlogicContext context, DataMap confMap)
			throws BaseException {
		DataMap dataMap = context.getDataMap();
		String amount = confMap.getElementValue("amount");
		String companyFlag = confMap.getElementValue("companyFlag");
		String pearAmt = confMap.getElementValue("pearAmt");
		String compareAmt = confMap.getElementValue("compareAmt");
		String type = confMap.getElementValue("type");
		// Only amount and companyFlag are validated here; pearAmt, compareAmt and type are used as
		// given.
		if (StringUtils.isBlank(amount)||StringUtils.isBlank(companyFlag)) {
			throw new BaseException("组件配置错误");
		}
		String amountValue = dataMap.getElementValue(amount);
		String companyFlagValue= dataMap.getElementValue(companyFlag);  //1代表个人
		String perAmtValue = dataMap.getElementValue(pearAmt);
		String companyAmtValue=dataMap.getElementValue(compareAmt);
		if(StringUtils.isBlank(amountValue)||StringUtils.isBlank(companyFlagValue)){
			throw new BaseException("参数值不能为空");
		}
		//未配置限额时使用默认值
		if( StringUtils.isBlank(perAmtValue)){
			perAmtValue="50000";
		}
		if( StringUtils.isBlank(companyAmtValue)){
			companyAmtValue="1000000";
		}
		BigDecimal perAmt = new BigDecimal(perAmtValue);
		BigDecimal companyAmt = new BigDecimal(companyAmtValue);
		BigDecimal suAmount = new BigDecimal(amountValue);
		int compareType = 0;
		//是个人
		if("1".equals(companyFlagValue)){
			compareType=suAmount.compareTo(perAmt);
			// Against the default personal limit, 50000 leaves type untouched and 50000.01 sets
			// it; nothing resets type when the amount is within the limit.
			if(compareType==1){
				dataMap.put(type, "1");
			}
		}else{
			//企业
			compareType = suAmount.compareTo(companyAmt);
			if(compareType==1){
				dataMap.put(type, "1");
			}
		}
		
		
		
		return 0;
	}
}
