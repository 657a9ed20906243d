package com.tellelio.chbank.action;

import com.tellelio.core.context.BlogicContext;
import com.tellelio.core.data.DataList;
import com.tellelio.core.data.DataMap;
import com.tellelio.core.exception.BaseException;
import com.tellelio.core.flow.action.AbstractAction;

/**
 * 功能描述1：[remark]遍历集合，把下标写入指定数据域
 */
public class GetIcollIndexAction extends AbstractAction{
	@Override
	public int execute(BlogicContext context, DataMap confMap)
			throws BaseException {
		DataMap dataMap = (DataMap)context.getDataMap();
		String iCollName = confMap.getElementValue("collName");
		String indexName = confMap.getElementValue("indexNo");
		DataList dataList = (DataList)dataMap.get(iCollName);
		for (int i = 0; i < dataList.size(); i++) {
			// The row itself is not used.
			DataMap dtMap = (DataMap)dataList.get(i);
			// Every pass overwrites the same field, so only the last index, size-1, remains. An
			// empty list writes nothing.
			dataMap.put(indexName, i+"");
		}
		
		return 0;
	}
}
