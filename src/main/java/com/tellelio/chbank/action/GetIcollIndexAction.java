/*
 * Writes each row's zero-based position, as a string, into that row under the field name given by
 * indexNo, so the first row gets "0" and the third "2". An empty list changes nothing, and a
 * missing list fails at the size call.
 */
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
		DataMap dataMap = context.getDataMap();
		String iCollName = confMap.getElementValue("collName");
		String indexName = confMap.getElementValue("indexNo");
		DataList dataList = (DataList)dataMap.get(iCollName);
		for (int i = 0; i < dataList.size(); i++) {
			DataMap dtMap = (DataMap)dataList.get(i);
			dtMap.put(indexName, i+"");
		}
		
		return 0;
	}
}
