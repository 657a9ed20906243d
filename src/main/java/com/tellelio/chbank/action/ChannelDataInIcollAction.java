/*
 * Filters a context collection in place, keeping or dropping each row by comparing one of its
 * fields with a configured value under one of four match modes. execute reads the parameters,
 * looks up the list in the context data map and walks it once, removing rows as it goes. It
 * returns 1 when the list is absent and 0 after filtering.
 */
package com.tellelio.chbank.action;

import com.tellelio.core.context.BlogicContext;
import com.tellelio.core.data.DataList;
import com.tellelio.core.data.DataMap;
import com.tellelio.core.exception.BaseException;
import com.tellelio.core.flow.action.AbstractAction;

import org.apache.commons.lang.StringUtils;

/**
 * 通过一些列判断条件对集合进行过滤
 */
public class ChannelDataInIcollAction extends AbstractAction {

    @Override
    public int execute(BlogicContext context, DataMap confMap) throws BaseException {
        DataMap dataMap = context.getDataMap();

        // 我司的原文件记录
        String collName = confMap.getElementValue("collName");

        // 第三方文件记录
        String fileName = confMap.getElementValue("fileName");

        // 匹配类型
        String fieldType = confMap.getElementValue("fieldType");

        // 匹配属性
        String fieldMapping = confMap.getElementValue("fieldMapping");

        if (StringUtils.isEmpty(fieldMapping) || StringUtils.isEmpty(fieldType) || StringUtils.isEmpty(fileName)) {
            throw new BaseException("组件参数配置为空");
        }
        // 获取集合
        DataList dataList = (DataList) dataMap.get(collName);

        if (null == dataList) {
            return 1;
        }

        // 字段值
        String fieldValue = null;

        // fieldType must parse as an integer, or this throws NumberFormatException before any row
        // is touched.
        int fieldTypeCode = Integer.parseInt(fieldType);

        // 所有文件集合
        for (int i = 0; i < dataList.size(); i++) {
            DataMap dtMap = (DataMap) dataList.get(i);

            // 第三方文件集合中字段
            String rowValue = dtMap.getElementValue(fileName);

            switch (fieldTypeCode) {
            // 0:相等
            case 0:
                fieldValue = dataMap.getElementValue(fieldMapping);
                // Mode 0 drops rows whose field equals the context value named by fieldMapping: a
                // context value A removes rows holding A and keeps rows holding B.
                if (fieldValue.equals(rowValue)) {
                    dataList.remove(i);
                    // The list shifts left after a removal, so the index steps back to examine the
                    // element that moved into slot i.
                    i--;
                }
                break;
            // 1：包含
            case 1:
                // Mode 1 treats fieldMapping itself as a separator-split list of literal values,
                // not a context key: with values A and C, a row B is removed and rows A and C
                // stay.
                boolean isRemove = true;
                String[] fieldMappings = fieldMapping.split(getFieldSeperatorRegex());
                for (String fMapping : fieldMappings) {
                    if (fMapping.equals(rowValue)) {
                        isRemove = false;
                    }
                }
                if (isRemove) {
                    dataList.remove(i);
                    i--;
                }
                break;
            // 2:大于、等于
            case 2:
                fieldValue = dataMap.getElementValue(fieldMapping);
                // Mode 2 keeps rows whose numeric value is at most the context value: context 5
                // keeps row 5 and removes row 6.
                if (Integer.parseInt(fieldValue) < Integer.parseInt(rowValue)) {
                    dataList.remove(i);
                    i--;
                }
                break;
            // 3：小于、等于
            case 3:
                fieldValue = dataMap.getElementValue(fieldMapping);
                // Mode 3 is the mirror case: rows below the context value go, so context 5 removes
                // row 4 and keeps row 5.
                if (Integer.parseInt(fieldValue) > Integer.parseInt(rowValue)) {
                    dataList.remove(i);
                    i--;
                }
                break;

            // Any other mode code leaves every row in place.
            default:
                break;
            }
        }
        return 0;
    }
}
