/*
 * Formats the current moment as date or time strings; each method reads the clock and builds its
 * own formatter, so calling getDate and then getTime may straddle midnight.
 */
package com.tellelio.chbank.util;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 当前日期、时间的格式化
 */
public class DateUtilFormate {

	/**
	 * 当前日期，格式yyyyMMdd，如20240105
	 */
	public static String getDate() {
		return new SimpleDateFormat("yyyyMMdd").format(new Date());
	}

	/**
	 * 当前时间，格式HHmmss，如143005
	 */
	public static String getTime() {
		return new SimpleDateFormat("HHmmss").format(new Date());
	}

	/**
	 * 当前日期的短格式yyMMdd，如240105，用于流水号
	 */
	public static String getDateTwo() {
		return new SimpleDateFormat("yyMMdd").format(new Date());
	}
}
