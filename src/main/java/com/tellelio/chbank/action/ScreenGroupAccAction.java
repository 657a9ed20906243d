/*
 * Filters a DataList in the data map in place. confMap listName names the list, while field and
 * value give a column and the flag value to match. Rows whose flag equals value but whose cstNo
 * differs from the request's top-level cstNo are removed. Rows of that customer and all rows with
 * another flag stay.
 */
package com.tellelio.chbank.action;

import com.tellelio.core.context.BlogicContext;
import com.tellelio.core.data.DataList;
import com.tellelio.core.data.DataMap;
import com.tellelio.core.exception.BaseException;
import com.tellelio.core.flow.action.AbstractAction;

import java.util.Iterator;

public class ScreenGroupAccAction extends AbstractAction{

	@Override
	public int execute(BlogicContext context, DataMap confMap)
			throws BaseException {
		DataMap dMap = context.getDataMap();
		String listName = confMap.getElementValue("listName");//获取数据集合名称
		String field = confMap.getElementValue("field");
		String value = confMap.getElementValue("value");
		
		DataList dataList = (DataList) dMap.get(listName);
		
		String cstNo = dMap.getElementValue("cstNo");//客户号
		
		Iterator<DataMap> it = dataList.iterator();
		while(it.hasNext())
		{
			DataMap groupMap = it.next();
			String groupFlag = groupMap.getElementValue(field);//集团标志
			String accCstNo = groupMap.getElementValue("cstNo");//账户客户号
			//判断集团标志是否属于该集团标志,且账户客户号是否属于另外一个客户，满足条件，移除满足条件的集团客户信息
			if(groupFlag.equals(value)&&!(cstNo.equals(accCstNo)))
			{
				// Removing through the iterator avoids ConcurrentModificationException. E.g. with
				// value "1" and cstNo C1, a row {flag 1, cstNo C2} is dropped, while {flag 1,
				// cstNo C1} and {flag 0, cstNo C2} stay. A row with no flag value throws
				// NullPointerException at the comparison.
				it.remove();
			}
		}
		return 0;
	}

}
