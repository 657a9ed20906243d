/*
 * Builds a random code of a configured length with SecureRandom, using a character set chosen by
 * the type key, and stores it in the data-map field named by the field key.
 */
package com.tellelio.chbank.action;

import com.tellelio.core.context.BlogicContext;
import com.tellelio.core.data.DataMap;
import com.tellelio.core.exception.BaseException;
import com.tellelio.core.flow.action.AbstractAction;

import java.security.SecureRandom;

import org.apache.commons.lang.math.NumberUtils;

public class ValidateCodeAction extends AbstractAction {

	@Override
	public int execute(BlogicContext context, DataMap confMap)
			throws BaseException {
		// The fallback length is the default value of the "field" entry read as an int, or 0 if it
		// is not numeric. It applies when "length" is missing or not numeric, and a length of 0 or
		// less yields an empty code.
		int defalutLength = NumberUtils.toInt(confMap.getElementDefaultValue("field"));
		int length = NumberUtils.toInt(confMap.getElementValue("length"), defalutLength);
		String field = confMap.getElementValue("field"); //生成验证码域
		String type = confMap.getElementValue("type"); //生成验证码类型：字符+数字
		
		// The lowercase letters in these sets skip i, while the uppercase letters keep I.
		String codes1 = "0123456789abcdefghjklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ";
		String codes2 = "0123456789abcdefghjklmnopqrstuvwxyz";
		String codes3 = "abcdefghjklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ";
		String codes4 = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ";
		String codes5 = "0123456789";
		String codes6 = "abcdefghjklmnopqrstuvwxyz";
		String codes7 = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
		
		String codes = null;
		
		DataMap dataMap = context.getDataMap();
		SecureRandom random = new SecureRandom();
		StringBuilder randStr = new StringBuilder();
		// Types 1 to 7 each select a set, and any other value falls back to digits only. type must
		// be present, because equals is called on it.
		if(type.equals("1")){
			codes = codes1;
		}else if(type.equals("2")){
			codes = codes2;
		}else if(type.equals("3")){
			codes = codes3;
		}else if(type.equals("4")){
			codes = codes4;
		}else if(type.equals("5")){
			codes = codes5;
		}else if(type.equals("6")){
			codes = codes6;
		}else if(type.equals("7")){
			codes = codes7;
		}else{
			codes = codes5;
		}
		for(int i = 0 ; i < length ; i++){
			// Each character is drawn independently and uniformly, so repeats can occur; e.g. type
			// 5 with length 6 gives six random digits.
			char ch = codes.charAt(random.nextInt(codes.length()));
			randStr.append(ch);			
		}
		
		dataMap.setElementValue(field, randStr.toString());
		return 0;
	}

}
