/*
 * Sums the amounts of a collection list into three totals: other-bank personal, other-bank
 * corporate and own-bank personal. It sets the field named landImFlag to "1" when any of four
 * limit checks is exceeded. Row type and bank flag come from per-row fields whose names are
 * configured, while the amount always comes from the row field "amt". Limits are read from the
 * data map and fall back to 50000 per person and 1000000 for companies when blank. The flag is
 * written only when a limit is exceeded; otherwise its field is left as it was.
 */
package com.tellelio.chbank.action;

import com.tellelio.core.context.BlogicContext;
import com.tellelio.core.data.DataList;
import com.tellelio.core.data.DataMap;
import com.tellelio.core.exception.BaseException;
import com.tellelio.core.flow.action.AbstractAction;

import java.math.BigDecimal;

import org.apache.commons.lang.StringUtils;

/**
 * 功能描述1：[remark]代收记录中行外个人、行外企业、行内个人或行外合计金额超过限额时设置标记
 * <p>
 * 参数配置：<br>
 * <property name="collName" category="string"><![CDATA[< 迭代集合]]></property>
 * <property name="pearAmt" category="string"><![CDATA[< 个人标准交易金额]]></property>
 * </p>
 */
public class GetCollectionLandImAction extends AbstractAction{
	
	@Override
	public int execute(BlogicContext context, DataMap confMap)
			throws BaseException {
		DataMap dataMap = context.getDataMap();
		String collName = confMap.getElementValue("collName");
		String pearAmt = confMap.getElementValue("pearAmt");
		String compareAmt = confMap.getElementValue("compareAmt");
		String landImFlag = confMap.getElementValue("landImFlag");
		String recType = confMap.getElementValue("recType");
		String bankFlag = confMap.getElementValue("bankFlag");
		// landImFlag is not among the checked names.
		if (StringUtils.isEmpty(collName)||StringUtils.isEmpty(pearAmt)||StringUtils.isEmpty(compareAmt)||StringUtils.isEmpty(recType)||
				StringUtils.isEmpty(bankFlag)) {
			throw new BaseException("组件参数配置为空");
		}
		
		DataList dataList = (DataList)dataMap.get(collName);
		if(null == dataList){
			throw new BaseException("参数值为空");
		}
		// The configured names pearAmt and compareAmt point to data map fields holding the
		// personal and company limits.
		String perAmtValue = dataMap.getElementValue(pearAmt);
		String companyAmtValue = dataMap.getElementValue(compareAmt);
		//未配置限额时使用默认值
		if( StringUtils.isBlank(perAmtValue)){
			perAmtValue="50000";
		}
		if( StringUtils.isBlank(companyAmtValue)){
			companyAmtValue="1000000";
		}
		BigDecimal perAmt = new BigDecimal(perAmtValue);
		BigDecimal companyAmt = new BigDecimal(companyAmtValue);
		BigDecimal otherPerSumAmt = new BigDecimal("0");
		BigDecimal otherComSumAmt = new BigDecimal("0");
		BigDecimal benPerSumAmt=new BigDecimal("0");
		BigDecimal otherAllSumAmt = new BigDecimal("0");
		// Own-bank rows whose type is not "1" are added to no total. A blank or non-numeric amt
		// makes the BigDecimal constructor throw.
		for (int i = 0; i < dataList.size(); i++) {
			DataMap dtMap = (DataMap)dataList.get(i);
			String rowRecType = dtMap.getElementValue(recType);
			String rowBankFlag = dtMap.getElementValue(bankFlag);
			String amt = dtMap.getElementValue("amt");
			BigDecimal suAmount = new BigDecimal(amt);
			//行外
			if("1".equals(rowBankFlag)){
				//个人
				if("1".equals(rowRecType)){
					otherPerSumAmt=otherPerSumAmt.add(suAmount);
				}else{
					//企业
					otherComSumAmt=otherComSumAmt.add(suAmount);
				}
			}else{
				//行内  个人
				if ("1".equals(rowRecType)){
					benPerSumAmt=benPerSumAmt.add(suAmount);
				}
			}
		}
		// The combined other-bank total is tested against the company limit, so 40000 personal
		// plus 980000 corporate exceeds 1000000 even though each passes on its own.
		otherAllSumAmt = otherPerSumAmt.add(otherComSumAmt);
		
		//1.如果外部个人账户的金额大于单次最大交易个人金额  2.外部企业账户的金额大于最大交易企业金额
		//  3.行内个人金额大于最大交易个人 4. 外部个人+外部企业大于最大交易企业金额
		int otherPerType=otherPerSumAmt.compareTo(perAmt);
		int otherComType = otherComSumAmt.compareTo(companyAmt);
		int benPerType = benPerSumAmt.compareTo(perAmt);
		int otherAllType = otherAllSumAmt.compareTo(companyAmt);

		
		// Every check is strict, so a total equal to its limit does not set the flag: with default
		// limits, other-bank personal rows summing to 50000.01 set it and 50000 does not. The
		// first exceeded check returns, and all four write the same value.
		if(otherPerType==1){
			dataMap.put(landImFlag, "1");
			return 0;
		}
		if(otherComType == 1 ){
			dataMap.put(landImFlag, "1");
			return 0;
		}
		if(benPerType == 1 ){
			dataMap.put(landImFlag, "1");
			return 0;
		}
		if(otherAllType==1){
			dataMap.put(landImFlag, "1");
			return 0;
		}
		
		// The return value is 0 either way; the outcome is carried only by the flag field.
		return 0;
	}
}
