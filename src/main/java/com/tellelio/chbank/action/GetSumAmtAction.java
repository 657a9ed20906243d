/*
 * Flow action that totals one amount column over the rows of a data list. It writes the sum and
 * the row count back into the data map, under the names given by the totalAmt and totalRows
 * settings.
 */
package com.tellelio.chbank.action;

import com.tellelio.core.context.BlogicContext;
import com.tellelio.core.data.DataList;
import com.tellelio.core.data.DataMap;
import com.tellelio.core.exception.BaseException;
import com.tellelio.core.flow.action.AbstractAction;

import java.math.BigDecimal;

import org.apache.commons.lang.StringUtils;

public class GetSumAmtAction extends AbstractAction {

	
	
	@Override
	public int execute(BlogicContext context, DataMap confMap)
			throws BaseException {
		
		DataMap dataMap = context.getDataMap();
		
		//datalist数组对象名
		String collName = confMap.getElementValue("collName"); 
		//datalist中存入map对象的key
		String amtName = confMap.getElementValue("amtName"); 
		String totalAmt = confMap.getElementValue("totalAmt");
		String totalRows = confMap.getElementValue("totalRows");
		
		DataList dataList = (DataList)dataMap.get(collName);
		int rows = dataList.size();
		BigDecimal amt1 = null;
		BigDecimal tAmt = new BigDecimal("0");
		
		for(int i=0; i<rows; i++){
			DataMap dtMap = (DataMap)dataList.get(i);
			String amtValue = dtMap.getElementValue(amtName);
			// Blank amounts count as zero; any other non-numeric text makes BigDecimal throw
			// NumberFormatException.
			if (StringUtils.isBlank(amtValue)) {
				amtValue = "0";
			}
			amt1 = new BigDecimal(amtValue);
			// BigDecimal keeps decimals exact: rows 1.50, blank and 2.25 give 3.75 with a row
			// count of 3, and an empty list gives 0 and 0.
			tAmt = tAmt.add(amt1);
		}
		dataMap.put(totalAmt, tAmt+"");
		dataMap.put(totalRows, rows+"");
		
		return 0;
	}
	
	

}
