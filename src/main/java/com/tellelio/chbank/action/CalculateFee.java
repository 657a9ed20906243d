/*
 * Computes a fee for a transaction amount fixed at 1000.00 from the tier rows in billConfig and
 * the discount factor, then prints it. A tier applies when the amount is above startTransAmt and
 * at most endTransAmt.
 */
package com.tellelio.chbank.action;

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
        DataList feeConfig = (DataList)dataMap.get("billConfig");
        BigDecimal transAmount = new BigDecimal("1000.00");
        BigDecimal feeResult = BigDecimal.ZERO;
        if(feeConfig.size()>0){
            for (int i = 0; i < feeConfig.size(); i++){
                DataMap dtMap = (DataMap)feeConfig.get(i);
                BigDecimal startTramsAmt = new BigDecimal(dtMap.getElementValue("startTransAmt"));
                BigDecimal endTransAmt = new BigDecimal(dtMap.getElementValue("endTransAmt"));
                BigDecimal minFeeAmt = new BigDecimal(dtMap.getElementValue("billAmtMin"));
                BigDecimal maxFeeAmt = new BigDecimal(dtMap.getElementValue("billAmtMax"));
                String billType = dtMap.getElementValue("billType");
                //获取交易金额在交易金额区间范围
                if((transAmount.compareTo(startTramsAmt)) == 1 && transAmount.compareTo(endTransAmt) <= 0){
                    // billType "0" is a flat fee: billRateOrAmount times discount, for example 3 ×
                    // 0.8 = 2.4. The loop stops at this row.
                    if ("0".equals(billType)){
                        BigDecimal feeTemp = new BigDecimal(dtMap.getElementValue("billRateOrAmount"));
                        feeResult = discount.multiply(feeTemp);
                        break;
                    }
                    // Otherwise billRateOrAmount is a rate: 0.005 × 1000.00 = 5.00000, clamped to
                    // billAmtMin..billAmtMax, then × 0.8 gives 4.000000. This case does not break,
                    // so a later matching row replaces the result.
                    BigDecimal rate = new BigDecimal(dtMap.getElementValue("billRateOrAmount"));
                    BigDecimal feeTemp = rate.multiply(transAmount);
                    if (feeTemp.compareTo(minFeeAmt) < 0){
                        feeTemp = minFeeAmt;
                    }
                    if(feeTemp.compareTo(maxFeeAmt) > 0){
                        feeTemp = maxFeeAmt;
                    }
                    feeResult = feeTemp.multiply(discount);
                }
            }
        } else {
            feeResult = BigDecimal.ZERO;
        }
        // "#.00" forces no integer digit, so a zero fee, such as from an empty billConfig, prints
        // as ".00", and 0.5 prints as ".50".
        DecimalFormat fm = new DecimalFormat("#.00");
        System.out.println("手续费计算结果：" + fm.format(feeResult));
        return 0;
    }
}
