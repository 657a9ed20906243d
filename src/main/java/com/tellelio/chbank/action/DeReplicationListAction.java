/*
 * Removes entries from a data map list in place so that only the first entry for each value of the
 * configured key field remains.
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

public class DeReplicationListAction extends AbstractAction {
	@Override
	public int execute(BlogicContext context, DataMap confMap)
			throws BaseException {

		DataMap dataMap = context.getDataMap();
		String columnName = confMap.getElementValue("columnName");
		String key = confMap.getElementValue("key");
		// 集合名称为空、不存在或非集合类型时抛出异常
		if (!StringUtils.hasText(columnName)) {
			throw new ActionException("数据集合名称为null");
		}
		if (!dataMap.containsKey(columnName)) {
			throw new ActionException("数据集合不存在: " + columnName);
		}
		DataElement dataElement = dataMap.get(columnName);
		if (!(dataElement instanceof DataList)) {
			throw new ActionException("非集合类型: " + columnName);
		}
		DataList dataList = (DataList) dataElement;
		try {
			// The bound is re-read on each pass as the list shrinks. For keys [A,B,A,C,B], i=0
			// removes index 2 giving [A,B,C,B], i=1 removes index 3 giving [A,B,C], and then i=2
			// ends the loop.
			for (int i = 0; i < dataList.size() - 1; i++) {
				DataMap one = (DataMap) dataList.get(i);

				// Walking j down from the end keeps each removal from shifting entries that have
				// not yet been compared.
				for (int j = dataList.size() - 1; j > i; j--) {

					DataMap two = (DataMap) dataList.get(j);
					if (one.getElementValue(key).equals(
							two.getElementValue(key))) {

						dataList.remove(j);

					}
				}

			}
		} catch (Exception e) {
			// Only the message is kept, and the original exception is not attached.
			throw new ActionException(e.getMessage());
		}

		return 0;
	}

	
}
