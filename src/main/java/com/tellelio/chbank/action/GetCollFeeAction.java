/*
 * Computes collection fees for the rows of a list. For each row whose bankFlag is "1",
 * CalculateFee finds the fee band holding the row's amount. The result is split back onto that
 * row: the first part, after discount, goes to netFee and the second, before discount, to
 * receivableFee. The discount and the band list are read from the shared data map by the
 * configured names, while the amount is read per row. execute depends on CalculateFee returning
 * both values in one string joined by "||".
 */
package com.tellelio.chbank.action;

import com.tellelio.core.context.BlogicContext;
import com.tellelio.core.data.DataList;
import com.tellelio.core.data.DataMap;
import com.tellelio.core.exception.ActionException;
import com.tellelio.core.exception.BaseException;
import com.tellelio.core.flow.action.AbstractAction;

import java.math.BigDecimal;
import java.text.DecimalFormat;

import org.springframework.util.StringUtils;

/**
 * 代收手续费的计算
 *
 */
public class GetCollFeeAction extends AbstractAction {

    @Override
    public int execute(BlogicContext context, DataMap confMap) throws BaseException {
        DataMap dataMap = context.getDataMap();
        String collName = confMap.getElementValue("collName");//代收列表名称
        String billConfig = confMap.getElementValue("billConfig");//手续费配置列表（列表名称）
        String amt = confMap.getElementValue("amt");//代收交易的金额
        String discount = confMap.getElementValue("discount");//费用折扣

        if (!StringUtils.hasText(collName)) {
            throw new ActionException("数据集合名称为null");
        }

        // Only collName is checked, and a missing list fails at the size call below; rows whose
        // bankFlag is not "1" are left without fee fields.
        DataList dataList = (DataList) dataMap.get(collName);
        String transAmount = null;
        for (int k = 0; k < dataList.size(); k++) {
            DataMap dtMap = (DataMap) dataList.get(k);
            transAmount = dtMap.getElementValue(amt); //代收交易的金额
            String bankFlag = dtMap.getElementValue("bankFlag");
            if ("1".equals(bankFlag)) {//行外
                String fees=CalculateFee(discount,billConfig, transAmount,dataMap );
                String [] feeValues = fees.split("\\|\\|");
                dtMap.put("netFee", feeValues[0]);
                dtMap.put("receivableFee", feeValues[1]);
            }
        }
        return 0;
    }

    /**
     * 手续费计算
     * (1)固定金额模式：手续费=固定金额*折扣
     * (2)最小值和最大值模式：手续费=金额*费率/100*折扣，限定在最小值和最大值之间
     * 返回 "折扣后手续费||折扣前手续费"
     */
    public static String CalculateFee(String discountName, String billConfig, String tAmount, DataMap dataMap) {
        // The discount and every band figure go straight into the BigDecimal constructor, so a
        // blank or non-numeric value throws there.
        BigDecimal discount = new BigDecimal(dataMap.getElementValue(discountName));//折扣
        DataList feeConfig = (DataList) dataMap.get(billConfig);//手续费收费标准
        BigDecimal transAmount = new BigDecimal(tAmount);   //收费金额
        BigDecimal feeResult = BigDecimal.ZERO;     //计算结果
        BigDecimal netFee = BigDecimal.ZERO;        //折扣前手续费

        if (feeConfig.size() > 0) {
            for (int i = 0; i < feeConfig.size(); i++) {
                DataMap dtMap = (DataMap) feeConfig.get(i);
                BigDecimal startTramsAmt = new BigDecimal(dtMap.getElementValue("startTransAmt"));    //起始交易金额
                BigDecimal endTransAmt = new BigDecimal(dtMap.getElementValue("endTransAmt"));    //截止交易金额
                String billType = dtMap.getElementValue("billType");                //收费模式

                // A band covers amounts above startTransAmt up to and including endTransAmt, so
                // with bands 0–100 and 100–500 an amount of 100 falls in the first.
                // BigDecimal.compareTo returns exactly 1 when greater, which the == 1 test needs.
                if ((transAmount.compareTo(startTramsAmt) == 1) && (transAmount.compareTo(endTransAmt) <= 0)) {  //前者大返回1,相等返回0，后者大于前者返回-1
                    if ("0".equals(billType))  //固定金额
                    {
                        BigDecimal feeTemp = new BigDecimal(dtMap.getElementValue("billRateOrAmount"));
                        netFee = feeTemp;
                        feeResult = discount.multiply(feeTemp);
                        // Fixed mode stops at the first matching band; the rate branch has no
                        // break, so a later band that also matches replaces its result.
                        break;
                    } else  //最小值和最大值法
                    {
                        BigDecimal minFeeAmt = new BigDecimal(dtMap.getElementValue("billAmtMin"));    //最小金额
                        BigDecimal maxFeeAmt = new BigDecimal(dtMap.getElementValue("billAmtMax"));    //最大金额
                        BigDecimal rate = new BigDecimal(dtMap.getElementValue("billRateOrAmount"));        //费率
                        // The rate is a percentage: rate 0.3 on 20000 gives 60, times discount 0.8
                        // gives 48. Dividing by 100 always gives an exact result, so divide
                        // without a scale does not throw here.
                        netFee = rate.multiply(transAmount).divide(new BigDecimal(100));
                        feeResult = netFee.multiply(discount);

                        // Only the discounted fee is clamped: with min 2 and max 50, 48 stays 48,
                        // 0.5 becomes 2 and 80 becomes 50, while netFee keeps the unclamped value.
                        if (feeResult.compareTo(minFeeAmt) < 0) {                //如果计算出来的实际费用小于最小值
                            feeResult = minFeeAmt;
                        }
                        if (feeResult.compareTo(maxFeeAmt) > 0) {                //如果计算出来的实际费用大于最大值
                            feeResult = maxFeeAmt;
                        }
                    }
                }
            }
        } else {
            feeResult = BigDecimal.ZERO;
            netFee = BigDecimal.ZERO;
        }

        // "#0.00" keeps the leading zero, so 0.5 is formatted as "0.50" and zero as "0.00". An amount
        // that matches no band gives "0.00||0.00".
        DecimalFormat fm = new DecimalFormat("#0.00");
        // The discounted fee is also printed to standard output on each call.
        System.out.println("手续费计算结果：" + fm.format(feeResult));
        return fm.format(feeResult) + "||" + fm.format(netFee);
    }
}
