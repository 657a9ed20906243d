/*
 * Flow action that formats the current month as yyyy-MM and splits it into year and month.
 * getQuarter maps the month to its quarter. Both values are written into the data map fields named
 * by the yearFiledName and quarterDayFiledName settings. The date is read before the settings are
 * checked, and either blank setting raises ActionException.
 */
package com.tellelio.chbank.action;

import com.tellelio.core.context.BlogicContext;
import com.tellelio.core.data.DataMap;
import com.tellelio.core.exception.ActionException;
import com.tellelio.core.exception.BaseException;
import com.tellelio.core.flow.action.AbstractAction;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.springframework.util.StringUtils;

/**
 * 根据当前日期获取当前年份和当前季度
 */
public class GetYearAndQuarterAction extends AbstractAction{

	@Override
	public int execute(BlogicContext context, DataMap confMap) throws BaseException {
		DataMap dataMap = context.getDataMap();
		Date date = new Date();
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM");
		String time = df.format(date);
		// Example: in August 2017 the text 2017-08 yields year 2017 and quarter 3.
		String[] dataSplit = time.split("-");
		String year = dataSplit[0];
		String month = dataSplit[1];
		String quarter = this.getQuarter(month);
		
		String yearFiledName = confMap.getElementValue("yearFiledName");
		if (!StringUtils.hasText(yearFiledName)) {
			throw new ActionException("目标数据域列表为null");
		}
		String quarterDayFiledName = confMap.getElementValue("quarterDayFiledName");
		if (!StringUtils.hasText(quarterDayFiledName)) {
			throw new ActionException("目标数据域列表为null");
		}
		dataMap.setElementValue(yearFiledName,year);
		dataMap.setElementValue(quarterDayFiledName,quarter);
		return 0;
	}

	/**
	 * Maps the two-digit months 01 to 12 to quarters 1 to 4. Any other text, including an unpadded
	 * 8, gives an empty string.
	 */
	public String getQuarter(String month){
		String quatret = "";
		if("01".equals(month)){
			quatret = "1";
		}else if("01".equals(month)){
			quatret = "1";
		}else if("02".equals(month)){
			quatret = "1";
		}else if("03".equals(month)){
			quatret = "1";
		}else if("04".equals(month)){
			quatret = "2";
		}else if("05".equals(month)){
			quatret = "2";
		}else if("06".equals(month)){
			quatret = "2";
		}else if("07".equals(month)){
			quatret = "3";
		}else if("08".equals(month)){
			quatret = "3";
		}else if("09".equals(month)){
			quatret = "3";
		}else if("10".equals(month)){
			quatret = "4";
		}else if("11".equals(month)){
			quatret = "4";
		}else if("12".equals(month)){
			quatret = "4";
		}
		return quatret;
	}
}
