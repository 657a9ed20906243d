/*
 * Flow action that writes tomorrow's date, as eight-digit yyyyMMdd text, into the data map field
 * named by the columnName setting. The date comes from the JVM clock in the default time zone, so
 * runs on either side of midnight give different results.
 */
package com.tellelio.chbank.action;

import com.tellelio.core.context.BlogicContext;
import com.tellelio.core.data.DataMap;
import com.tellelio.core.exception.BaseException;
import com.tellelio.core.flow.action.jdbc.AbstractJDBCAction;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class GetNextDateAction extends AbstractJDBCAction {

	
	/**
	 * 取当前日期后一天的日期
	 */
	@Override
	public int execute(BlogicContext context, DataMap confMap)
			throws BaseException {
		
		DataMap dataMap = context.getDataMap();
		
		//返回值参数
		String columnName = confMap.getElementValue("columnName");
		
		Date data = new Date();
		Calendar calerdar = new GregorianCalendar();
		calerdar.setTime(data);
		
		// Adding to Calendar.DATE rolls month and year over, for example 20170228 becomes
		// 20170301.
		calerdar.add(Calendar.DATE, 1);//把日期往后增加一天.整数往后推,负数往前移动
		data = calerdar.getTime(); //这个时间就是日期往后推一天的结果
		 
		DateFormat format1 = new SimpleDateFormat("yyyyMMdd");
		
		// Example: a run on 20171231 stores 20180101 under the configured name.
		dataMap.put(columnName, format1.format(data));
		return 0;
	}	
}
