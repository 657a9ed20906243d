/*
 * Flow action that reads a yyyyMMdd date from the data map field named by orderDate, adds one day
 * and writes the result to the field named by newDate. Blank settings, a blank value or an
 * unparseable date each raise BaseException. getTime does the parse, shift and format. main runs
 * the same steps on a fixed date and prints the result.
 */
package com.tellelio.chbank.action;

import com.tellelio.core.context.BlogicContext;
import com.tellelio.core.data.DataMap;
import com.tellelio.core.exception.BaseException;
import com.tellelio.core.flow.action.AbstractAction;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import org.apache.commons.lang.StringUtils;

public class GetStringDateAction extends AbstractAction {

	
	@Override
	public int execute(BlogicContext context, DataMap confMap)
			throws BaseException {
		
		DataMap dataMap = context.getDataMap();
		
		String orderDate = confMap.getElementValue("orderDate");
		String newDate = confMap.getElementValue("newDate");
		if (StringUtils.isBlank(orderDate) 
				|| StringUtils.isBlank(newDate)) {
			throw new BaseException("组件配置错误");
		}
		String orderDateValue = dataMap.getElementValue(orderDate);
		if (StringUtils.isBlank(orderDateValue)) {
			throw new BaseException("参数值不能为空");
		}
		String newTime = "";
		try {
			newTime = getTime(orderDateValue);
		} catch (ParseException e) {
			throw new BaseException("日期生成失败");
		}
		
		dataMap.put(newDate, newTime);
		return 0;
	}
	
	private static String getTime(String orderDate) throws BaseException, ParseException{
		// SimpleDateFormat is lenient by default, so 20170230 parses as 20170302 and comes back as
		// 20170303 instead of failing.
		DateFormat format1 = new SimpleDateFormat("yyyyMMdd");
		Date data = format1.parse(orderDate);
		Calendar calerdar = new GregorianCalendar();
		calerdar.setTime(data);
		// The shift rolls over months and years, so 20171231 becomes 20180101.
		calerdar.add(Calendar.DATE, 1);//把日期往后增加一天.整数往后推,负数往前移动
		data = calerdar.getTime(); //这个时间就是日期往后推一天的结果
		return format1.format(data);
	}
	
	public static void main(String[] args) {
		// With this input the program prints 20170301.
		String columnName = "20170228";
		DateFormat format1 = new SimpleDateFormat("yyyyMMdd");
		Date data = null;
		try {
			data = format1.parse(columnName);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		Calendar calerdar = new GregorianCalendar();
		calerdar.setTime(data);
		calerdar.add(Calendar.DATE, 1);//把日期往后增加一天.整数往后推,负数往前移动
		data = calerdar.getTime(); //这个时间就是日期往后推一天的结果
		System.out.println(format1.format(data));
		
	}
}
