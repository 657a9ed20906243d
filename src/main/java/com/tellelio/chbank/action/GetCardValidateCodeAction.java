/*
 * Picks up to four random character positions of the account number held in the field named by
 * acNo. It writes the comma-joined positions to the field named by code and the characters at
 * those positions to the field named by viCode. getRandomArray draws distinct indices as strings,
 * and isInArray does the membership test both while drawing and while extracting. The digits
 * follow account order, not draw order, so positions "7,2" on "1234567890" yield "38".
 */
package com.tellelio.chbank.action;

import com.tellelio.core.context.BlogicContext;
import com.tellelio.core.data.DataMap;
import com.tellelio.core.exception.BaseException;
import com.tellelio.core.flow.action.AbstractAction;

import java.util.Random;

import org.springframework.util.StringUtils;

/**
 * 功能描述1：[remark]生成页面所展示的银行卡卡号信息，逻辑：从一串阿拉伯数字中，随机生成其中的4个，并在指定位置输出具体内容
 * <p>
 * 参数配置：<br>
 * acNo：账号域名<br>
 * code：随机位置输出域名<br>
 * viCode：对应位置数字输出域名
 * </p>
 */
public class GetCardValidateCodeAction extends AbstractAction {

	@Override
	public int execute(BlogicContext context, DataMap confMap)
			throws BaseException {
		DataMap dataMap = context.getDataMap();
		String acNo = confMap.getElementValue("acNo");
		String accountNo = dataMap.getElementValue(acNo);
		if (!StringUtils.hasText(accountNo)) {
			throw new BaseException("账户不能为空");
		}
		String code = confMap.getElementValue("code");
		String viCode = confMap.getElementValue("viCode");

		char[] accountArr = accountNo.toCharArray();

		// This picks 4 distinct indices in [0, length-1], or every index of an account shorter
		// than 4 characters.
		String[] array = getRandomArray(0, accountArr.length-1, Math.min(4, accountArr.length));
		String positions = "";

		for (int i = 0; i < array.length; i++) {
			if (i == 0) {
				positions = array[i];
			} else {
				positions = positions + "," + array[i];
			}
		}
		
		// Splitting the joined string gives back the same entries as array, so positionArray holds
		// exactly the drawn indices.
		String[] positionArray = positions.split(",");
		String digits ="";
		// Each index of the account is tested against the drawn positions, which is why the output
		// is ordered by position.
		for (int k = 0; k < accountArr.length; k++) {
			if(isInArray(String.valueOf(k),positionArray)){
				digits = digits+accountArr[k];
			}
		}
		digits = digits.trim();
		
		dataMap.put(code, positions);
		dataMap.put(viCode, digits);

		return 0;
	}
	
	/**
	 * 在[min, max]范围内生成needNum个互不相同的随机数
	 */
	private static String[]  getRandomArray(int min,int max,int needNum){
		// Slots start as null, and isInArray never matches a null entry, so unfilled slots do not
		// block any value.
		String[] randomArray = new String[needNum];
		int i = 0;
		Random r = new Random();
		while (i<needNum){
			r = new Random();
			// nextInt(max-min+1)+min yields a value in [min, max], so a 10-character account gives
			// 0 to 9. A duplicate is redrawn, so the loop only ends because the caller never asks
			// for more values than the range holds.
			String s = r.nextInt(max-min+1)+min+"";
			if(!isInArray(s,randomArray)){
				randomArray[i] = s;
				++i;
			}
		}
		
		return randomArray;
	}
	
	private static boolean  isInArray(String str,String[] array){
		for(String s : array){
			// A blank str never counts as present, and null entries in the array never equal str.
			if(StringUtils.hasText(str) && str.equals(s)){
				return true;
			}
		}
		return false;
	}
	
	public static void main(String[] args) {
		String sample = "5789";
		char[] chars = sample.toCharArray();
		
		int length = chars.length;
		

	}

}
