/*
 * Decides whether payments marked as paid through another bank break a company limit, either one
 * by one or in total, and records the outcome in the context. execute reads the limit from the
 * context and scans the rows flagged 1. It writes 1 into the field named by capauthCodeType when a
 * single amount or the running sum exceeds the limit. It returns 0 in every case, so callers must
 * read that field rather than the return code.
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
 * 校验一个集合中的同一字段值是否在一个区间内
 */
public class CkeckCollCapauthCodeAction extends AbstractAction {

    @Override
    public int execute(BlogicContext context, DataMap confMap) throws BaseException {
        DataMap dataMap = context.getDataMap();

        // 第三方文件集合
        String collName = confMap.getElementValue("collName");

        // 是否在企业支付的标识
        String isouterFlag = confMap.getElementValue("isouterFlag");

        // 存放字段
        String capauthCodeType = confMap.getElementValue("capauthCodeType");

        // 企业限额
        String capauthCodeAmt = confMap.getElementValue("amt");

        if (StringUtils.isBlank(collName) || StringUtils.isBlank(isouterFlag) || StringUtils.isBlank(capauthCodeAmt)) {
            throw new BaseException("组件参数配置为空");
        }

        DataList dataList = (DataList) dataMap.get(collName);
        if (null == dataList) {
            throw new BaseException("参数值为空");
        }

        // The limit comes from the context field whose name is configured under amt; a blank value
        // falls back to 1000000.
        String capAmt = dataMap.getElementValue(capauthCodeAmt);

        if (StringUtils.isBlank(capAmt)) {
            capAmt = "1000000";
        }

        BigDecimal companyAmt = new BigDecimal(capAmt);

        // 银行付款的记录的金额总计
        BigDecimal otherBankAmt = new BigDecimal("0");

        // 校验是否有单笔金额超过支付限额，同时并累计银行付款的记录的金额
        for (int i = 0; i < dataList.size(); i++) {
            DataMap dtMap = (DataMap) dataList.get(i);

            // 是否他行付款标识
            String outerFlag = dtMap.getElementValue(isouterFlag);

            if ("1".equals(outerFlag)) {
                // Each row's own amount is always read from the literal key amt, and it must parse
                // as a BigDecimal.
                String amt = dtMap.getElementValue("amt");
                BigDecimal suAmount = new BigDecimal(amt);

                // 比较单笔金额是否在单笔的限额内
                int compareType = suAmount.compareTo(companyAmt);

                otherBankAmt = otherBankAmt.add(suAmount);

                // BigDecimal.compareTo returns 1 only when the amount is strictly greater, so an
                // amount equal to the limit passes.
                if (compareType == 1) {
                    dataMap.put(capauthCodeType, "1");// 超过限额
                    return 0;
                }
            }
        }

        // 银行付款的记录的金额总计校验是否超过企业的限额
        int compareBankType = otherBankAmt.compareTo(companyAmt);
        // Catches the case where no single amount is over but the sum is: a limit of 1000000 with
        // 600000 and 500000 gives 1100000 and sets the flag. The field is left untouched when
        // nothing exceeds the limit.
        if (compareBankType == 1) {
            dataMap.put(capauthCodeType, "1");// 超过限额
            return 0;
        }

        return 0;
    }
}
