/*
 * Compares two decimal amounts read from context fields and returns 1 when the first is smaller, 2
 * when it is larger and 0 when they are equal.
 */
package com.tellelio.chbank.action;

import com.tellelio.core.context.BlogicContext;
import com.tellelio.core.data.DataMap;
import com.tellelio.core.exception.BaseException;
import com.tellelio.core.flow.action.AbstractAction;

import java.math.BigDecimal;

import org.apache.commons.lang.StringUtils;

/**
 * 比较两个表单中的大小
 */
public class CompareAmountAction extends AbstractAction {

    @Override
    public int execute(BlogicContext context, DataMap confMap) throws BaseException {
        DataMap dataMap = context.getDataMap();

        // 第一个金额的字段名
        String columnName = confMap.getElementValue("columnName");

        // 第二个金额的字段名
        String fieldName = confMap.getElementValue("fieldName");

        if (StringUtils.isEmpty(columnName) || StringUtils.isEmpty(fieldName)) {
            throw new BaseException("控件解密必须参数配置为空");
        }

        String sourceValue = dataMap.getElementValue(columnName);
        String targetValue = dataMap.getElementValue(fieldName);
        // Both amounts must be non-empty, and text that is not a decimal number makes the
        // BigDecimal constructor throw NumberFormatException.
        if (StringUtils.isEmpty(sourceValue) || StringUtils.isEmpty(targetValue)) {
            throw new BaseException("金额为空");
        }

        BigDecimal amt1 = new BigDecimal(sourceValue);

        BigDecimal amt2 = new BigDecimal(targetValue);

        // compareTo ignores scale, so 1.0 and 1.00 count as equal and return 0, while 3 against 5
        // returns 1 and 5 against 3 returns 2.
        if (amt1.compareTo(amt2) == -1) {
            return 1;
        } else if (amt1.compareTo(amt2) == 1) {
            return 2;
        } else {
            return 0;

        }

    }

}
