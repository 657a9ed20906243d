/*
 * Checks that a context collection holds as many rows as a count stored in another context field.
 * It returns 0 when they agree and 1 when they differ or the list is absent.
 */
package com.tellelio.chbank.action;

import com.tellelio.core.context.BlogicContext;
import com.tellelio.core.data.DataList;
import com.tellelio.core.data.DataMap;
import com.tellelio.core.exception.BaseException;
import com.tellelio.core.flow.action.AbstractAction;

/**
 * 比较第三方文汇总份数和文件件数 是否相等
 */
public class CompareIcollSizeAction extends AbstractAction {
    @Override
    public int execute(BlogicContext context, DataMap confMap) throws BaseException {
        DataMap dataMap = context.getDataMap();

        // 获取集合名称
        String icoll = confMap.getElementValue("collName");

        // 获取字段
        String size = confMap.getElementValue("tollSize");

        // 获取待比较的对应的集合
        DataList dataList = (DataList) dataMap.get(icoll);

        // 获取汇总份数
        String totalSize = dataMap.getElementValue(size);

        // The list check comes first, so a missing collection returns 1 before the count is
        // parsed.
        if (null == dataList) {
            return 1;
        }

        // 第三方集合数量
        int icollSize = dataList.size();

        // 所传入的数据
        int sum = Integer.parseInt(totalSize);

        // The count must be an integer string: a list of three rows with count 3 returns 0, and
        // with count 4 it returns 1.
        if (icollSize != sum) {
            return 1;
        } else {
            return 0;
        }
    }

}
