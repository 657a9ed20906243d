/*
 * Flow action that stamps every row of a data list with a numeric serial. Each serial joins the
 * date, the data map's flow number, an optional run of random digits and the suffix 1000 as text.
 * That text is read as a BigInteger and increased by the row index. The date is today's, from
 * getDate, unless a dateTime field is configured. getKey supplies the random digits.
 */
package com.tellelio.chbank.action;

import com.tellelio.core.context.BlogicContext;
import com.tellelio.core.data.DataList;
import com.tellelio.core.data.DataMap;
import com.tellelio.core.exception.BaseException;
import com.tellelio.core.flow.action.AbstractAction;

import java.math.BigInteger;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Random;

import org.apache.commons.lang.StringUtils;

public class GetSequenceListAction extends AbstractAction {

	@Override
	public int execute(BlogicContext context, DataMap confMap)
			throws BaseException {
		
		DataMap dataMap = context.getDataMap();
		//datalist数组对象名
		String collName = confMap.getElementValue("collName"); 
		//流水号字段名
		String seqNo = confMap.getElementValue("seqNo"); 
		String stringName = confMap.getElementValue("stringName");
		String dateTime = confMap.getElementValue("dateTime");
		String scanKey = confMap.getElementValue("scanKey");
		
		
		DataList dataList = (DataList)dataMap.get(collName);
		
		String dTime = null;
		if (StringUtils.isBlank(dateTime)) {
			dTime = getDate();
		} else {
			dTime = dataMap.getElementValue(dateTime);
		}
		String flowNo = dataMap.getElementValue(seqNo);
		String number = null;
		String key = "";
		for(int i=0; i<dataList.size(); i++){
			if ("0".equals(scanKey) || StringUtils.isBlank(scanKey)) {
				// A scanKey of 0 or blank means no random part. Example: date 20170228 and flow
				// number 42 give rows 20170228421000, 20170228421001 and 20170228421002.
				number = dTime + flowNo + "1000";
			} else {
				// Otherwise scanKey is the count of random digits, and fresh digits are drawn for
				// each row.
				key = getKey(scanKey);
				number = dTime + flowNo + key + "1000";
			}
			
			// The joined text must be all digits: a null flow number joins as the word null, and
			// BigInteger then throws NumberFormatException.
			BigInteger nums = new BigInteger(number);
			BigInteger newI = new BigInteger(i + "");
			nums.add(newI);
			DataMap dtMap = (DataMap)dataList.get(i);
			// The stored value is the joined number plus the row index i, written as decimal text.
			dtMap.put(stringName, nums.add(newI) + "");
		}
		
		return 0;
	}
	
	/**
	 * 传入一个整数，生成该长度的随机数字字符串
	 */
	public static String getKey(String len){
		// Non-numeric len throws NumberFormatException, and zero or a negative length gives an
		// empty string.
		int length=Integer.parseInt(len);
        Random random = new Random();  
        StringBuilder randStr = new StringBuilder();  
        for(int i=0 ; i<length; i++){  
            // nextInt(10)+48 is the character code of a digit 0 to 9; the round trip through a
            // string gives back the same number.
            char a = (char)Integer.parseInt(random.nextInt(10)+48+"");  
            randStr.append(a);  
        }  
        return randStr.toString();  
    }
	
	/**
	 * Returns today's date from the JVM clock as yyyyMMdd text.
	 */
	public static String getDate() {
		Date data = new Date();
		Calendar calerdar = new GregorianCalendar();
		calerdar.setTime(data);
		data = calerdar.getTime(); //当前日期
		DateFormat format1 = new SimpleDateFormat("yyyyMMdd");
		return format1.format(data);
	};
}
