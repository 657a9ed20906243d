/*
 * Reads a date in yyyyMMdd form from the field named dateTimeFiledName and writes three derived
 * values: the day of the month, the last day of that month, and the weekday number. getLastDay and
 * getWeek parse the date with SimpleDateFormat, with any ParseException wrapped in an
 * ActionException; getDay only takes a substring. The output field names are checked after the
 * computation, so a bad date fails before a missing output name is reported.
 */
package com.tellelio.chbank.action;

import com.tellelio.core.context.BlogicContext;
import com.tellelio.core.data.DataMap;
import com.tellelio.core.exception.ActionException;
import com.tellelio.core.exception.BaseException;
import com.tellelio.core.flow.action.AbstractAction;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.springframework.util.StringUtils;

/**
 * 
 * 功能描述1：[remark]时间常量获取
 * <p>
 * 获取当月的第几天，本月最后一天，星期几
 * </p>
 * 
 */

public class GetDateUtilAction extends AbstractAction{

	@Override
	public int execute(BlogicContext context, DataMap confMap)
			throws BaseException {
		DataMap dataMap = context.getDataMap();
	    String dateTimeFiledName = confMap.getElementValue("dateTimeFiledName");
	    if (!StringUtils.hasText(dateTimeFiledName)) {
			throw new ActionException("时间常数不能为空");
		}
	    // The value itself is not checked: getDay needs at least 6 characters, and parse reads a
	    // yyyyMMdd prefix, ignoring trailing characters.
	    String dateTimeValue = dataMap.getElementValue(dateTimeFiledName);
	    String day = ""; //当月的第几天
	    String lastDay = ""; //当月最后一天
	    String week = ""; //星期
	    
		day=this.getDay(dateTimeValue);
		try {
			lastDay=this.getLastDay(dateTimeValue);
		} catch (ParseException e) {
			throw new ActionException(e);
		}
		try {
			week=this.getWeek(dateTimeValue);
		} catch (ParseException e) {
			throw new ActionException(e);
		}
		
		String dayFiledName = confMap.getElementValue("dayFiledName");
		if(!StringUtils.hasText(dayFiledName)){
			throw new ActionException("目标数据域列表为null");
		}
		String lastDayFiledName = confMap.getElementValue("lastDayFiledName");
		if(!StringUtils.hasText(lastDayFiledName)){
			throw new ActionException("目标数据域列表为null");
		}
		String weekFiledName = confMap.getElementValue("weekFiledName");
		if(!StringUtils.hasText(weekFiledName)){
			throw new ActionException("目标数据域列表为null");
		}
		
		dataMap.setElementValue(dayFiledName, day);
		dataMap.setElementValue(lastDayFiledName, lastDay);
		dataMap.setElementValue(weekFiledName, week);
		
		return 0;
	}
	
	//获取当前日期是当月第几天
	public String getDay(String currentDay){
		// substring(6) keeps everything after yyyyMM, so a value ending in "05" gives "5" and one
		// ending in "25" stays "25"; a value longer than 8 characters keeps the extra characters.
		String day = currentDay.substring(6);	
		if(day.startsWith("0")){
			//不含0返回的结果
			return day.substring(1);
		}
			return day;
	}
	
	//获取当月最后一天
	public String getLastDay(String currentDay) throws ParseException{
		//转换日期格式
		 SimpleDateFormat  sf = new SimpleDateFormat("yyyyMMdd");
		 //获取当前日期
		 Date date= sf.parse(currentDay);
		//获取Calendar
		 Calendar calendar = Calendar.getInstance();
		 // SimpleDateFormat is lenient by default, so an out-of-range month or day rolls over into
		 // a later date instead of failing.
		 calendar.setTime(date);
		 //把需要计算的月份的天数设为最大
		  calendar.set(Calendar.DAY_OF_MONTH,calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
		  //获取格式化date类型
		 String lastDate=sf.format(calendar.getTime());
		 String lastDayText = lastDate.substring(6);	
			if(lastDayText.startsWith("0")){
				return   lastDayText.substring(1);
			}
			return lastDayText;
	}
	
	//获取当前日期是星期几
	public String getWeek(String currentDay) throws ParseException, ActionException{
		//转换日期格式
		 SimpleDateFormat  sf = new SimpleDateFormat("yyyyMMdd");
		 //获取当前日期
		 Date date= sf.parse(currentDay);
		 //转换星期格式
		 SimpleDateFormat dateFm = new SimpleDateFormat("EEEE", Locale.CHINA);
		 //获取星期
		 String weekName = dateFm.format(date);
		 // The weekday name is produced with the Chinese locale, so the comparisons below use its
		 // full names; Sunday maps to "0" and Monday to Saturday map to "1" to "6".
		 if(""==weekName || null == weekName){
			 throw new ActionException("查询星期出错");
		 }else if("星期一".equals(weekName)){
			 return "1";
		 }else if("星期二".equals(weekName)){
			 return "2";
		 }else if("星期三".equals(weekName)){
			 return "3";
		 }else if("星期四".equals(weekName)){
			 return "4";
		 }else if("星期五".equals(weekName)){
			 return "5";
		 }else if("星期六".equals(weekName)){
			 return "6";
		 }else if("星期日".equals(weekName)){
			 return "0";
		 }
		// A name that matches none of the seven gives an empty string.
		return "";
	}

}
