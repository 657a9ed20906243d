/*
 * Appends one row to a list held in the context's data map. The configured sourceName lists field
 * names, and each named field is put by reference into a new row map that shares the list's field
 * definitions. The row is then added to the list named by dataListName, and the action returns 0
 * on success.
 */
package com.fm.common.action;

import com.tellelio.core.context.BlogicContext;
import com.tellelio.core.data.DataField;
import com.tellelio.core.data.DataList;
import com.tellelio.core.data.DataMap;
import com.tellelio.core.exception.ActionException;
import com.tellelio.core.exception.BaseException;
import com.tellelio.core.flow.action.AbstractAction;

public class AddDataList extends AbstractAction {

	@Override
	public int execute(BlogicContext context, DataMap confMap) throws BaseException {
		DataMap dataMap = context.getDataMap();

		// 获取原子数据域的名称
		String collName = confMap.getElementValue("sourceName");
		// 获取原子数据域的数组名
		String dataListName = confMap.getElementValue("dataListName");
		// 根据数组名获取buffer域
		DataList dataListField = (DataList) dataMap.get(dataListName);
		// 新建数据列表map
		DataMap rowMap = new DataMap();
		// 将buffer域的map详情赋给新的列表map
		rowMap.setDefineMap(dataListField.getDefineMap());

		// 循环遍历原子数据项，将对应的数据映射到列表map中
		String[] collNames = collName.split(getFieldSeperatorRegex());
		// A name with no matching field gives a null df, so df.getName() throws; that is wrapped
		// in an ActionException and the row is never added.
		try {
			for (int i = 0; i < collNames.length; i++) {
				DataField df = (DataField) dataMap.get(collNames[i]);
				// The key is the field's own name, which matches the configured name only if the
				// field was stored under it.
				rowMap.put(df.getName(), df);
			}
			// 最后将列表map加入buffer域中
			dataListField.add(rowMap);
		} catch (Exception e) {
			throw new ActionException(e);
		}
		return 0;
	}

}
