/*
 * Flow action that writes yesterday's date, as yyyyMMdd text, into the data map field named by the
 * columnName setting. The date comes from the JVM's current time and default time zone.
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

public class GetOldDateTimeAction extends AbstractJDBCAction {

	
	/**
	 * 取当前日期前一天的日期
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
		// Going back on Calendar.DATE crosses the month from a first day, for example
		// 20170301 becomes 20170228.
		calerdar.add(Calendar.DATE, -1);//把日期往前移动一天.整数往后推,负数往前移动
		data = calerdar.getTime(); //这个时间就是日期往前推一天的结果
		// The yyyyMMdd pattern gives zero-padded eight-digit text, so a run on 20180102 yields
		// 20180101, and a run on 20180101 crosses the year to 20171231.
		DateFormat format1 = new SimpleDateFormat("yyyyMMdd");
		
		dataMap.put(columnName, format1.format(data));
		return 0;
	}	
}
