/*
 * Checks whether a timestamp held in the data map lies no more than a configured number of
 * milliseconds before the current time. It writes "true" or "false" to a configured output field.
 * The three configuration keys are read into the instance fields on every call, which overwrites
 * any values given through the setters. The getters and setters only read and write those fields.
 */
package com.tellelio.chbank.action;

import com.tellelio.core.context.BlogicContext;
import com.tellelio.core.data.DataMap;
import com.tellelio.core.exception.BaseException;
import com.tellelio.core.flow.action.AbstractAction;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.apache.commons.lang.StringUtils;

public class TimeCalculateAction extends AbstractAction {

	/**
	 * 参数1
	 */
	private String timeParam;
	
	/**
	 * 参数2
	 */
	private String timeParam1;
	
	/**
	 * 输出字段
	 */
	private String outField;
	
	@Override
	public int execute(BlogicContext context, DataMap confMap)
			throws BaseException {
		timeParam = confMap.getElementValue("timeParam");
		timeParam1 = confMap.getElementValue("timeParam1");
		outField = confMap.getElementValue("outField");
		
		DataMap dataMap = context.getDataMap();
		
		boolean result = false;
		
		// All three keys must be non-blank, but the data-map value named by timeParam is not
		// checked here.
		if(StringUtils.isBlank(timeParam) || StringUtils.isBlank(timeParam1) || StringUtils.isBlank(outField)){
			throw new BaseException("配置参数不能为空");
		}
		
		String timeValue=dataMap.getElementValue(timeParam);
		
		// The value must be a four-digit year followed by two digits each for month, day, hour,
		// minute and second. It is read in the default time zone.
		SimpleDateFormat sdf=new SimpleDateFormat("yyyyMMddHHmmss");
		Calendar calendar = null;
		try {
			Date date=sdf.parse(timeValue);
			calendar=Calendar.getInstance();
			calendar.setTime(date);
		} catch (ParseException e) {
			throw new BaseException(e);
		} 
		
		Calendar now = Calendar.getInstance();
		long nowLongTime = now.getTimeInMillis();
		long compareLongTime = calendar.getTimeInMillis();
		// The lag is negative when the timestamp is later than now, and a negative lag always
		// passes the check.
		long timeLag = nowLongTime-compareLongTime;
		String timeLagText = String.valueOf(timeLag);
		
		BigDecimal lagValue = new BigDecimal(timeLagText);
		// timeParam1 is a literal millisecond limit, not a field name. E.g. a lag of 300000
		// against a limit of 600000 gives true, and an equal lag also gives true.
		BigDecimal limitValue = new BigDecimal(timeParam1);
		
		result = (lagValue.compareTo(limitValue) <= 0);
		
		if(result){
			dataMap.setElementValue(this.outField, Boolean.TRUE.toString());
		}else{
			dataMap.setElementValue(this.outField, Boolean.FALSE.toString());
		}
		
		
		return 0;
	}

	public String getTimeParam() {
		return timeParam;
	}

	public void setTimeParam(String timeParam) {
		this.timeParam = timeParam;
	}

	public String getTimeParam1() {
		return timeParam1;
	}

	public void setTimeParam1(String timeParam1) {
		this.timeParam1 = timeParam1;
	}

	public String getOutField() {
		return outField;
	}

	public void setOutField(String outField) {
		this.outField = outField;
	}

}
