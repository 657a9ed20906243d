/*
 * Writes values from the context data map into every row of a named list, pairing each configured
 * field name with a source field name by position. With operateType "1" the list is emptied before
 * the loop. Errors during the update come back wrapped in ActionException.
 */
package com.tellelio.chbank.action;

import com.tellelio.core.context.BlogicContext;
import com.tellelio.core.data.DataElement;
import com.tellelio.core.data.DataList;
import com.tellelio.core.data.DataMap;
import com.tellelio.core.exception.ActionException;
import com.tellelio.core.exception.BaseException;
import com.tellelio.core.flow.action.AbstractAction;

import org.springframework.util.StringUtils;

/**
 * 目标数据集合添加元素
 */
public class AddValueToCollectionAction extends AbstractAction {

	@Override
	public int execute(BlogicContext context, DataMap confMap)
			throws BaseException {
		DataMap dataMap = context.getDataMap();
		String collName = confMap.getElementValue("collName");
		if (!StringUtils.hasText(collName)) {
			throw new ActionException("数据集合名称为null");
		}
		
		String operateType = confMap.getElementValue("operateType");
		if (!StringUtils.hasText(operateType)) {
			// A missing operateType falls back to "0", which leaves the existing rows in place.
			operateType = "0";
		}
		
		String fieldName = confMap.getElementValue("fieldName");
		String fieldValue = confMap.getElementValue("fieldValue");
		if (!StringUtils.hasText(fieldName)) {
			throw new ActionException("字段名称为null");
		}
		
		DataElement dataElement = dataMap.get(collName);
		if (!(dataElement instanceof DataList)) {
			throw new ActionException("非集合类型: " + collName);
		} else {
			try {
				// Both settings are split on "||". For "a||b" and "x||y", each row gets a set to
				// the data-map value of x and b set to the data-map value of y.
				String[] fNames = fieldName.split("\\|\\|");
				String[] fValues = fieldValue.split("\\|\\|");
				if (fNames.length != fValues.length) {
					// This is thrown inside the try, so the catch below wraps it in a second
					// ActionException.
					throw new ActionException("数据匹配有误");
				}
				DataList dataList = (DataList) dataElement;
				//如果是重置，则先将dataList清空
				if("1".equals(operateType)){
					dataList.clear();
				}
				for (int i = 0; i < fNames.length; i++) {
					String fName = fNames[i];
					DataMap dtMap = null;
					String fValue = fValues[i];
					for(int k=0; k<dataList.size(); k++){//列表里面的每行值都要做修改
						dtMap = (DataMap) dataList.get(k);
						dtMap.put(fName, dataMap.getElementValue(fValue));
					}
				}
				return 0;
			} catch (Exception e) {
				throw new ActionException(e);
			}
		}
	}

}
