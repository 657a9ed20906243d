/*
 * Converts a money amount to its written Chinese capital form. changeNumberToZH formats the amount
 * to two decimals. groupNumber then puts the decimal pair under key 0 and four-digit integer
 * groups under keys 1 upward, starting from the low end. Each group is converted and prepended, so
 * higher groups end up on the left.
 */
package com.tellelio.chbank.util;

import com.tellelio.core.log.Trace;
import com.tellelio.core.util.StringUtil;

import java.util.HashMap;

/**
 * 
 * 将金额数字转换为中文大写金额
 *
 */
public class NumberToZH {

	/**
	 * Index i holds the capital numeral for digit i, so getIntNumber's result indexes it directly.
	 */
	private static final String[] ZH_NUMBER = {"零","壹","贰","叁","肆","伍","陆","柒","捌","玖"};
	
	//每个组内数字单位存放数组
	private static final String[] ZH_NUMBER_WEIGHT = {"仟","佰","拾"};
	
	//小数位单位
	private static final String[] ZH_DECIMAL_UNIT={"角","分"};
	
	//组单位
	private static final String[] ZH_GROUP_UNIT={"元","万","亿","兆"};

	/**
	 * Example 10005.3: "10005.30" splits into "30", "0005" and "1", giving 叁角零分, then 零伍元, then
	 * 壹万, so the result is 壹万零伍元叁角零分. A zero decimal pair gives 整 instead.
	 */
	public String changeNumberToZH(double number) throws Exception {
		Trace.log("MESSAGE", 1, this + " changeNumberToZH() receive number = " + number);
		
		String numberToZH = "";
		String sNumber = String.format("%.2f", number);
		HashMap<Integer,String> hmGroupNum = groupNumber(sNumber);
		for(int order=0;order<hmGroupNum.size();order++){
			if(0==order){
				String decimal = hmGroupNum.get(0);
				int decimalVal = Integer.parseInt(decimal);
				if(0==decimalVal){
					numberToZH = "整";
				}else{
					numberToZH = getDecimalToZH(decimal);					
				}
			}else{
				// Only when the whole integer part is a single zero group, as in 0.45, does the
				// text start with 零元, giving 零元肆角伍分.
				if(2==hmGroupNum.size()&&0==Integer.parseInt(hmGroupNum.get(1))){
					numberToZH = "零元" + numberToZH;
				}else{
					numberToZH = getSingleGroupNumToZH(hmGroupNum.get(order),order) + numberToZH;
				}				
			}
		}
		Trace.log("MESSAGE", 1, this + " changeNumberToZH() number to ZH is: " + numberToZH);
		return numberToZH;		
	}

	/**
	 * 
	 * 描述:小数转为汉字
	 * @param decimal 小数点后二位数字
	 * @return
	 */
	private String getDecimalToZH(String decimal) throws Exception{
		String decimalToZH = "";
		if(2!=decimal.length()){
			throw new Exception("小数位不符合标准");
		}else{
			for(int order=0;order<2;order++){
				decimalToZH = decimalToZH + ZH_NUMBER[getIntNumber(decimal.charAt(order))] + ZH_DECIMAL_UNIT[order];
			}
		}
		return decimalToZH;
	}

	/**
	 * 
	 * 描述:每4个数字作为一组，将每组的数字转为汉字
	 * @param singleGroupNum
	 * @param groupOrder
	 * @return
	 */
	private String getSingleGroupNumToZH(String singleGroupNum,int groupOrder) throws Exception {
		String singleGroupNumZH = "";
		boolean isPreZero = false;
		int singleGroupNumLen = singleGroupNum.length();
		// A run of zeros becomes one 零, and only when a nonzero digit follows, so trailing zeros
		// in a group add nothing.
		for(int order=0;order<singleGroupNumLen;order++){
			int charNum = getIntNumber(singleGroupNum.charAt(order));
			if(0==charNum){
				isPreZero = true;
			}else{
				if(isPreZero){
					singleGroupNumZH = singleGroupNumZH + ZH_NUMBER[0];
					isPreZero = false;
				}
				singleGroupNumZH = singleGroupNumZH + ZH_NUMBER[charNum];
				// The weight index counts positions as if the group were padded to four digits. In
				// "1234" the digits take 仟, 佰, 拾 and none; in "12" the 1 takes 拾.
				String charNumWeight = (4-singleGroupNumLen+order)<3?ZH_NUMBER_WEIGHT[4-singleGroupNumLen+order]:"";
				singleGroupNumZH = singleGroupNumZH + charNumWeight;				
			}
		}
		//数字 单位
		if(groupOrder-1>3){
			throw new Exception("金额过大，请核对金额");
		}else{
			if(0!=Integer.parseInt(singleGroupNum)){
				singleGroupNumZH = singleGroupNumZH + ZH_GROUP_UNIT[groupOrder-1];
			}else{
				// An all-zero group gets no unit unless it is the lowest. So 100000000 gives 元 for
				// the first group, nothing for the second and 壹亿 for the third: 壹亿元整.
				singleGroupNumZH = 1==groupOrder?singleGroupNumZH + ZH_GROUP_UNIT[groupOrder-1]:singleGroupNumZH;				
			}
			
		}
		return singleGroupNumZH;
	}

	/**
	 * 
	 * 描述:字符转为int
	 * @param cNum
	 * @return
	 */
	private static int getIntNumber(char cNum) {
		return Integer.parseInt(String.valueOf(cNum));
	}

	/**
	 * 
	 * 描述:将金额分为小数点后的2位数字，整数部分每四位数字为一组
	 * @param sNumber
	 * @return
	 */
	private HashMap<Integer,String> groupNumber(String sNumber) {
		HashMap<Integer,String> hmNumber = new HashMap<Integer,String>();
		if(StringUtil.hasText(sNumber)){
			int indexDot = sNumber.indexOf(".");
			if(-1!=indexDot){
				hmNumber.put(0, sNumber.substring(indexDot+1));
				groupIntNumber(sNumber.substring(0, indexDot), hmNumber);
			}
		}
		return hmNumber;
	}

	/**
	 * 
	 * 描述:整数部分从低位起每4个数字为一组，最高位一组可不足四位
	 * @param intNumber
	 * @param hmNumber
	 */
	private void groupIntNumber(String intNumber,HashMap<Integer,String> hmNumber) {
		int intNumLen = intNumber.length();
		int intGroupTotal = 0;
		if(0!=intNumLen%4){
			intGroupTotal = intNumLen/4+1;
		}else{
			intGroupTotal = intNumLen/4;
		}
		for(int groupOrder=0;groupOrder<intGroupTotal;groupOrder++){
			int start = intNumber.length()-4*(groupOrder+1);
			if(start<0){
				start=0;
			}
			int end = intNumber.length()-4*groupOrder;
			hmNumber.put(groupOrder+1, intNumber.substring(start,end));
		}			
	}

}
