/*
 * Computes a fee for a fixed trade amount of 1000.00, using the tier list "billConfig" and the
 * "discount" factor from the context's DataMap. It prints the fee with two decimals and returns 0.
 */
package com.tellelio.chbank.test;

import com.tellelio.chbank.action.AbstractAuthAction;
import com.tellelio.core.context.BlogicContext;
import com.tellelio.core.data.DataList;
import com.tellelio.core.data.DataMap;
import com.tellelio.core.exception.BaseException;

import java.math.BigDecimal;
import java.text.DecimalFormat;

public class CalculateFee extends AbstractAuthAction {
	
	@Override
	public int execute(BlogicContext blContext, DataMap confMap) throws BaseException {
		DataMap dataMap = blContext.getDataMap();
		BigDecimal discount = new BigDecimal(dataMap.getElementValue("discount"));
		DataList feeConfig = (DataList) dataMap.get("billConfig");
		BigDecimal transAmount = new BigDecimal("1000.00");
		BigDecimal feeResult = BigDecimal.ZERO;
		if(feeConfig.size() > 0) {
			for(int i = 0; i < feeConfig.size(); i++) {
				DataMap dtMap = (DataMap) feeConfig.get(i);
				BigDecimal startTramsAmt = new BigDecimal(dtMap.getElementValue("startTransAmt"));
				BigDecimal endTransAmt = new BigDecimal(dtMap.getElementValue("endTransAmt"));
				BigDecimal minFeeAmt = new BigDecimal(dtMap.getElementValue("billAmtMin"));
				BigDecimal maxFeeAmt = new BigDecimal(dtMap.getElementValue("billAmtMax"));
				String billType = dtMap.getElementValue("billType");
				// A tier matches when the amount is above its start and at most its end, so
				// 1000.00 falls in a 0–1000 tier but not in a 1000–5000 tier.
				if((transAmount.compareTo(startTramsAmt) == 1) && (transAmount.compareTo(endTransAmt) <= 0)) {
					// Type "0" is a flat fee times the discount; for example, a flat 5 with
					// discount 0.8 prints 4.00.
					if("0".equals(billType)) {
						BigDecimal feeTemp = new BigDecimal(dtMap.getElementValue("billRateOrAmount"));
						feeResult = discount.multiply(feeTemp);
						break;
					} else {
						// Any other type is a rate on the amount. A rate of 0.003 gives 3.00,
						// which is then raised to the tier minimum and cut to the maximum before
						// the discount applies; a minimum of 5 would lift it to 5.
						BigDecimal rate	= new BigDecimal(dtMap.getElementValue("billRateOrAmount"));
						BigDecimal feeTemp = rate.multiply(transAmount);
						if(feeTemp.compareTo(minFeeAmt) < 0) {
							feeTemp = minFeeAmt;
						}
						if(feeTemp.compareTo(maxFeeAmt) > 0) {
							feeTemp = maxFeeAmt;
						}
						feeResult = feeTemp.multiply(discount);
					}
				}
			}
		} else {
			feeResult = BigDecimal.ZERO;
		}
		DecimalFormat fm = new DecimalFormat("#.00"); 
		System.out.println("手续费计算结果："+fm.format(feeResult));
		return 0;
	}
}
