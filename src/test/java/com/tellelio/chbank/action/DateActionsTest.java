/*
 * Drives the date and time flow actions one at a time through FlowRun, setting input fields and
 * configuration pairs and then checking the result code, an output field or the error text. The
 * today helper builds the expected values that depend on the clock from the current Calendar, so
 * those checks hold for whatever day the test runs on. Most tests also check at least one
 * configuration or input error.
 */
package com.tellelio.chbank.action;

import static org.junit.Assert.assertEquals;

import com.tellelio.test.FlowRun;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.junit.Test;

/**
 * Date and time fields, run as flow steps.
 */
public class DateActionsTest {

	/**
	 * Shifts the current time by addDays calendar days and formats it with the given
	 * SimpleDateFormat pattern; for example, addDays 1 with yyyyMMdd gives tomorrow as eight
	 * digits. Calendar.add rolls months and years over, so the last day of a month plus one gives
	 * the first day of the next month.
	 */
	private static String today(int addDays, String pattern) {
		Calendar calendar = Calendar.getInstance();
		calendar.add(Calendar.DATE, addDays);
		return new SimpleDateFormat(pattern).format(calendar.getTime());
	}

	@Test
	public void checkOrderDateRejectsPastDates() throws Exception {
		// Tomorrow passes with code 0. Yesterday, given with the hour as ten digits, gives code 1.
		assertEquals(0, order(today(1, "yyyyMMdd")).code);
		assertEquals(1, order(today(-1, "yyyyMMddHH")).code);
		// When only orderDate is configured, the action fails on its settings. When both names are
		// configured but neither field is set, it fails on the empty value instead.
		assertEquals("组件配置错误", new FlowRun("checkOrderDateAction").conf("orderDate", "d").error());
		assertEquals("参数值不能为空", new FlowRun("checkOrderDateAction").conf("orderDate", "d", "orderFlag", "f").error());
	}

	private FlowRun order(String date) throws Exception {
		return new FlowRun("checkOrderDateAction").field("d", date, "f", "1").conf("orderDate", "d", "orderFlag", "f")
				.execute();
	}

	@Test
	public void getDateTimeFlagGivesPeriodOfTime() throws Exception {
		// These are the boundaries checked: 09:00:00 gives period 1, 11:00:01 gives 2, 16:00:00
		// gives 4, and 17:00:00 falls outside every period as -1.
		assertEquals("1", period("20171213090000"));
		assertEquals("2", period("20171213110001"));
		assertEquals("4", period("20171213160000"));
		assertEquals("-1", period("20171213170000"));
		// Nine characters are too short for the date-time the action reads.
		assertEquals("日期时间长度不足", new FlowRun("getDateTimeFlagAction").field("d", "201712131")
				.conf("orderDate", "d", "orderFlag", "p").error());
	}

	private String period(String time) throws Exception {
		return new FlowRun("getDateTimeFlagAction").field("d", time).conf("orderDate", "d", "orderFlag", "p").execute()
				.value("p");
	}

	@Test
	public void getDateUtilGivesDayLastDayAndWeekday() throws Exception {
		FlowRun run = new FlowRun("getDateUtilAction").field("d", "20240205")
				.conf("dateTimeFiledName", "d", "dayFiledName", "day", "lastDayFiledName", "last", "weekFiledName", "week")
				.execute();
		// 2024-02-05 is the fifth day of the month. February 2024 is a leap month, so its last day
		// is 29, and the date is a Monday, reported as week 1.
		assertEquals("5", run.value("day"));
		assertEquals("29", run.value("last"));
		assertEquals("1", run.value("week"));
		// The action refuses to run when lastDayFiledName is left out of the configuration.
		assertEquals("目标数据域列表为null", new FlowRun("getDateUtilAction").field("d", "20240205")
				.conf("dateTimeFiledName", "d", "dayFiledName", "day", "weekFiledName", "week").error());
	}

	@Test
	public void getNextAndOldDate() throws Exception {
		// Both actions write into the field that columnName names; they need no input field.
		assertEquals(today(1, "yyyyMMdd"), new FlowRun("getNextDateAction").conf("columnName", "d").execute().value("d"));
		assertEquals(today(-1, "yyyyMMdd"), new FlowRun("getOldDateTimeAction").conf("columnName", "d").execute().value("d"));
	}

	@Test
	public void getStringDateGivesFollowingDay() throws Exception {
		// 2017 is not a leap year, so the day after 2017-02-28 is 2017-03-01, which checks the
		// rollover across a month end.
		assertEquals("20170301", new FlowRun("getStringDateAction").field("d", "20170228")
				.conf("orderDate", "d", "newDate", "n").execute().value("n"));
		assertEquals("日期生成失败", new FlowRun("getStringDateAction").field("d", "x")
				.conf("orderDate", "d", "newDate", "n").error());
		assertEquals("参数值不能为空", new FlowRun("getStringDateAction").conf("orderDate", "d", "newDate", "n").error());
	}

	@Test
	public void getYearAndQuarterOfToday() throws Exception {
		FlowRun run = new FlowRun("getYearAndQuarterAction").conf("yearFiledName", "y", "quarterDayFiledName", "q").execute();
		assertEquals(today(0, "yyyy"), run.value("y"));
		// The quarter is (month + 2) / 3 in integer division: month 3 gives 5 / 3 = 1, month 4
		// gives 2, and month 12 gives 4.
		assertEquals(String.valueOf((Integer.parseInt(today(0, "MM")) + 2) / 3), run.value("q"));
		assertEquals("目标数据域列表为null", new FlowRun("getYearAndQuarterAction").conf("yearFiledName", "y").error());
	}

	@Test
	public void timeCalculateWithinLimit() throws Exception {
		// The limit timeParam1 is 300000. A time 60 seconds ago is within it and one 600 seconds
		// ago is not, which matches a limit counted in milliseconds.
		assertEquals("true", elapsed(-60).value("ok"));
		assertEquals("false", elapsed(-600).value("ok"));
		assertEquals("配置参数不能为空", new FlowRun("timeCalculateAction").conf("timeParam", "t").error());
	}

	private FlowRun elapsed(int seconds) throws Exception {
		// Shifts now by the given seconds (negative means the past) and formats the result as the
		// fourteen-digit text that the action reads from field t.
		Calendar calendar = Calendar.getInstance();
		calendar.add(Calendar.SECOND, seconds);
		String time = new SimpleDateFormat("yyyyMMddHHmmss").format(calendar.getTime());
		return new FlowRun("timeCalculateAction").field("t", time)
				.conf("timeParam", "t", "timeParam1", "300000", "outField", "ok").execute();
	}
}
