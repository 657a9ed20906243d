/*
 * Maps the time part of an order date-time string to a slot flag. The characters from index 8 on
 * are parsed as an integer, and timeFlag returns "1" to "4" for two-hour windows from 080000 to
 * 160000, or "-1" outside them. The result is written to the field named orderFlag.
 */
package com.tellelio.chbank.action;

import com.tellelio.core.context.BlogicContext;
import com.tellelio.core.data.DataMap;
import com.tellelio.core.exception.BaseException;
import com.tellelio.core.flow.action.AbstractAction;

import org.apache.commons.lang.StringUtils;

/**
 * 功能描述1：[remark]根据预约时间来指定时间段标记
 * <p>
 * 参数配置：<br>
 * <property name="orderDate" category="string"><![CDATA[< 代取时间]]></property>
 * <property name="orderFlag" category="string"><![CDATA[< 代取时间标记]]></property>
 * </p>
 */
public class GetDateTimeFlagAction extends AbstractAction{
	
	@Override
	public int execute(BlogicContext context, DataMap confMap)
			throws BaseException {
		DataMap dataMap = context.getDataMap();
		String orderDate = confMap.getElementValue("orderDate");
		String orderFlag = confMap.getElementValue("orderFlag");
		if (StringUtils.isBlank(orderDate)||StringUtils.isBlank(orderFlag)) {
			throw new BaseException("组件配置错误");
		}
		String orderDateValue = dataMap.getElementValue(orderDate);//预约时间
		if(StringUtils.isBlank(orderDateValue)){
			throw new BaseException("参数值不能为空");
		}
		if(orderDateValue.length()<10){
			throw new BaseException("日期时间长度不足");
		}
		// For a 14-character value, this leaves the last six digits, so "110001" is 11:00:01 and
		// falls in slot 2. A value of exactly 10 characters leaves two digits, which are under
		// 80000 and give "-1"; non-digit characters make parseInt throw.
		String timeFlag = orderDateValue.substring(8, orderDateValue.length()); 
		String flag = timeFlag(timeFlag);

		flag = flag.trim();
		
		dataMap.put(orderFlag, flag);
		
		return 0;
	}
	
	private static String timeFlag(String timeFlag) throws BaseException{
		int tf=Integer.parseInt(timeFlag);
		String ckTime = null;
		// Each boundary belongs to the earlier slot: 100000 is slot 1 and 100001 is slot 2, while
		// 160000 is slot 4 and 160001 is "-1".
		if(tf<80000){
			ckTime="-1";
		}else if(tf>=80000 &&tf<=100000){
			ckTime="1";
		}else if(tf>100000 && tf<=120000){
			ckTime="2";
		}else if(tf>120000 && tf<=140000){
			ckTime="3";
		}else if(tf>140000 && tf<=160000){
			ckTime="4";
		}else{
			ckTime="-1";
		}
		return ckTime;
		
	}
	
	/**
	 * Runs a sample value through the same substring and timeFlag steps and prints each step to
	 * standard output.
	 */
	public static void main(String[] args) throws BaseException {
		String orderDate2 = "20171213110001";
		String timeFlag = orderDate2.substring(8, orderDate2.length());
		System.out.println("timeFlag》》》》》"+timeFlag);
		int tf=Integer.parseInt(timeFlag);
		System.out.println("tf》》》》》"+tf+"");
		String u=timeFlag(timeFlag);
		System.out.println("u》》》》》"+u+"");

	}

}
