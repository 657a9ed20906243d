/*
 * Flags an order date as wrong when it lies in the past, or when it is today and the current hour
 * has passed the cut-off tied to the order's flag. execute reads two context fields named by the
 * configuration. checkTime compares them with the current date and hour from getDate, and execute
 * turns its F or S result into 1 or 0.
 */
package com.tellelio.chbank.action;

import com.tellelio.core.context.BlogicContext;
import com.tellelio.core.data.DataMap;
import com.tellelio.core.exception.BaseException;
import com.tellelio.core.flow.action.AbstractAction;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import org.apache.commons.lang.StringUtils;

/**
 * 判断下单日期错误
 */
public class CheckOrderDateAction extends AbstractAction {

    public int execute(BlogicContext context, DataMap confMap) throws BaseException {
        DataMap dataMap = context.getDataMap();

        // 下单日期字段名
        String orderDate = confMap.getElementValue("orderDate");

        // 下单标识字段名
        String orderFlag = confMap.getElementValue("orderFlag");

        if (StringUtils.isBlank(orderDate) || StringUtils.isBlank(orderFlag)) {
            throw new BaseException("组件配置错误");
        }

        String orderDateValue = dataMap.getElementValue(orderDate);
        String orderFlagValue = dataMap.getElementValue(orderFlag);
        // Both values must be non-blank, so checkTime can rely on a non-null date and flag.
        if (StringUtils.isBlank(orderDateValue) || StringUtils.isBlank(orderFlagValue)) {
            throw new BaseException("参数值不能为空");
        }

        // 处理后返回值
        String ckTime = checkTime(orderDateValue, orderFlagValue);

        if ("F".equals(ckTime)) {
            return 1;
        } else {
            return 0;
        }

    }

    /**
     * 按当前小时和下单标识判断下单日期是否错误
     * 
     * @param oDate
     *            获取上游过来的日期和时间
     * @param oFlag
     *            获取日期清算标识
     * @return 返回页面标识
     */
    private static String checkTime(String oDate, String oFlag) throws BaseException {
        // 处理后返回值
        String ckTime = null;

        // Only the leading eight digits (yyyyMMdd) are compared, so any time part after them is
        // dropped; a shorter value is parsed as it is.
        if (oDate.length() > 8) {
            oDate = oDate.substring(0, 8);
        }

        // 获取当前日期加时间
        String toDate = getDate();
        // 截取日期
        String comPareDate = toDate.substring(0, 8);
        // 截取时间
        String timeFlag = toDate.substring(8, toDate.length());

        // Both dates parse as yyyyMMdd numbers, so numeric order matches calendar order; non-digit
        // input throws NumberFormatException.
        long orderDay = Long.parseLong(oDate);

        long tDate = Long.parseLong(comPareDate);

        if (orderDay > tDate) {

            ckTime = "S";// 正常
        } else if (orderDay == tDate) {

            // timeFlag is the two-digit hour, 00 to 23. Before 8 every flag passes. From 8 to 10
            // flag 1 fails; 11 and 12 fail flags 1 and 2; 13 and 14 fail flags 1, 2 and 3; from 15
            // on every flag fails. At hour 13, for example, flag 3 gives F and flag 4 gives S.
            int tf = Integer.parseInt(timeFlag);

            if (tf < 8) {
                ckTime = "S";// 正常

            } else if (tf >= 8 && tf <= 10) {
                if ("1".equals(oFlag)) {
                    ckTime = "F";// 日期错误
                } else {
                    ckTime = "S";// 正常
                }

            } else if (tf > 10 && tf <= 12) {
                if ("1".equals(oFlag) || "2".equals(oFlag)) {
                    ckTime = "F";// 日期错误
                } else {
                    ckTime = "S";// 正常
                }
            } else if (tf > 12 && tf <= 14) {
                if ("1".equals(oFlag) || "2".equals(oFlag) || "3".equals(oFlag)) {
                    ckTime = "F";// 日期错误
                } else {
                    ckTime = "S";// 正常
                }
            } else if (tf > 14) {
                ckTime = "F";// 日期错误
            }

        } else {
            // An order date before today is always wrong, whatever the flag or hour.
            ckTime = "F";// 日期错误
        }
        return ckTime;
    }

    /**
     * 获取当前日期加时间
     * 
     * @return 返回当前日期加时间
     */
    private static String getDate() throws BaseException {
        Date now = new Date();
        Calendar calerdar = new GregorianCalendar();
        calerdar.setTime(now);
        now = calerdar.getTime();
        // The pattern yyyyMMddHH yields ten characters in the default time zone, which is the
        // split that substring(0, 8) and substring(8) in checkTime expect.
        DateFormat formatter = new SimpleDateFormat("yyyyMMddHH");
        return formatter.format(now);
    }
}
