/*
 * Checks whether every row of a named context collection carries the same value in one field. It
 * returns 0 when they all match and 1 at the first differing row, and a missing list throws
 * BaseException.
 */
package com.tellelio.chbank.action;

import com.tellelio.core.context.BlogicContext;
import com.tellelio.core.data.DataList;
import com.tellelio.core.data.DataMap;
import com.tellelio.core.exception.BaseException;
import com.tellelio.core.flow.action.AbstractAction;

/**
 * 校验集合中是否所有同一字段值相同（日期字段集合）
 */
public class CheckIdInCollectionAction extends AbstractAction {
    @Override
    public int execute(BlogicContext context, DataMap confMap) throws BaseException {

        DataMap dataMap = context.getDataMap();
        // 获取对应的集合
        String collName = confMap.getElementValue("collName");
        // 获取字段
        String fileName = confMap.getElementValue("fileName");

        String firstValue = "";

        // 存放标记是否所有字段值相同，true是，false不是
        boolean allSame = true;

        DataList dataList = (DataList) dataMap.get(collName);

        if (null == dataList) {
            throw new BaseException("集合不能为空");
        }

        // Row 0 sets the reference value and each later row is compared with it by equals, so an
        // empty or one-row list counts as all the same. Values A, A, B stop the loop at the third
        // row.
        for (int i = 0; i < dataList.size(); i++) {
            DataMap dtMap = (DataMap) dataList.get(i);
            String fieldDate = dtMap.getElementValue(fileName);
            // 判断其他集合的字段是否和第一个字段相同
            if (i == 0) {
                // 将第一个集合的字段值赋值给firstValue
                firstValue = fieldDate;
            } else {
                if (!firstValue.equals(fieldDate)) {
                    allSame = false;
                    break;
                }
            }
        }
        if (allSame) {
            return 0;
        } else {
            return 1;
        }
    }
}
