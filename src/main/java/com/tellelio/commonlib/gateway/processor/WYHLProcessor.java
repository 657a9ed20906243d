/*
 * Checks the first four characters of a received message as a response code. "0000" hands the
 * message on to the parent's afterReceive. Any other code takes the next 60 bytes in encode as the
 * error text. It puts the code and the text into the data map as errorCode and errorMsg, then
 * throws them as a GatewayBusinessException. beforeSend adds nothing to the parent's handling.
 */
package com.tellelio.commonlib.gateway.processor;

import com.tellelio.chbank.util.StringUtil;
import com.tellelio.core.base.SystemConf;
import com.tellelio.core.data.DataElement;
import com.tellelio.core.data.DataField;
import com.tellelio.core.data.DataMap;
import com.tellelio.core.log.Trace;
import com.tellelio.gateway.bean.MessageDefine;
import com.tellelio.gateway.exception.GatewayBusinessException;
import com.tellelio.gateway.processor.AbstractProcessor;

/**
 * 
 * 类描述:消息出入处理
 *
 */


public class WYHLProcessor extends AbstractProcessor {
	
	/**
	 * Charset used to turn the message into bytes when cutting out the 60-byte error text.
	 */
	private String encode;
	
	public WYHLProcessor() {
		super();
		encode="GBK";
	}

	private SystemConf systemConf;
	
	@Override
	public Object beforeSend(Object sendObj, DataMap headMap,DataMap dataMap, MessageDefine messageDefine) throws Exception {
		
		
		
		return super.beforeSend(sendObj, headMap, dataMap, messageDefine);
	}
	
	@Override
	public String afterReceive(String recMsg, DataMap headMap,
			DataMap dataMap, MessageDefine messagedefine) throws Exception {
		String respCode=StringUtil.getLatin(recMsg.substring(0, 4).trim());
		Trace.log("CONNECT", 0, "respCode's:", new Object[]{respCode});
		if(!respCode.equals("0000")){
			byte[] bErrMsg=new byte[60];
			// Copies bytes 4 to 63 of the encoded message, so a message shorter than 64 bytes
			// makes arraycopy throw IndexOutOfBoundsException.
			System.arraycopy(recMsg.getBytes(encode), 4, bErrMsg, 0, 60);
			String gbkErrMsg=new String(bErrMsg,encode).trim();
			String u8ErrMsg=StringUtil.getUTF8StringFromGBKString(gbkErrMsg);
			// The code and text are put into dataMap before the throw, so they can still be read
			// from the map once the exception is caught.
			dataMap.put("errorCode", new DataField("errorCode", respCode));
			dataMap.put("errorMsg", new DataField("errorMsg", u8ErrMsg));
			throw new GatewayBusinessException(respCode,u8ErrMsg);
		}	
		return  super.afterReceive(recMsg, headMap, dataMap, messagedefine);
	}

	public SystemConf getSystemConf() {
		return systemConf;
	}

	public void setSystemConf(SystemConf systemConf) {
		this.systemConf = systemConf;
	}
}
