/*
 * Checks the status code at the start of each reply before normal parsing. A reply whose first
 * four characters are not "0000" becomes errorCode and errorMsg fields and a
 * GatewayBusinessException; any other reply goes to the superclass unchanged. Sends are passed
 * straight through.
 */
package com.tellelio.hdyh.gateway.processor;

import com.tellelio.core.base.SystemConf;
import com.tellelio.core.data.DataElement;
import com.tellelio.core.data.DataField;
import com.tellelio.core.data.DataMap;
import com.tellelio.core.log.Trace;
import com.tellelio.gateway.bean.MessageDefine;
import com.tellelio.gateway.exception.GatewayBusinessException;
import com.tellelio.gateway.processor.AbstractProcessor;
import com.tellelio.chbank.util.StringUtil;

public class WYHLProcessor extends AbstractProcessor{
	/**
	 * Charset used to turn the reply into bytes and to decode the error text.
	 */
	private String encode = "GBK";
	private SystemConf systemConf;
	@Override
	public Object beforeSend(Object sendObj, DataMap headMap, DataMap dataMap,
			MessageDefine messageDefine) throws Exception{
		return super.beforeSend(sendObj, headMap, dataMap, messageDefine);
	}
	@Override
	public String afterReceive(String recMsg, DataMap headMap,
			DataMap dataMap, MessageDefine messagedefine) throws Exception{
		//首先从串报文中解析统一返回码
		String respCode = StringUtil.getLatin(recMsg.substring(0, 4).trim());
		Trace.log("CONNECT", 0, "respCode's:", new Object[]{respCode});
		//通信错误，抛错到上层
		if(!respCode.equals("0000")){
			// The error text is the 60 bytes after offset 4 in this charset. Because the offset
			// counts bytes while the code was cut by characters, the two line up only when the
			// first four characters are single-byte. A reply shorter than 64 bytes makes arraycopy
			// throw IndexOutOfBoundsException.
			byte[] bErrMsg = new byte[60];
			System.arraycopy(recMsg.getBytes(this.encode), 4, bErrMsg, 0, 60);
			String gbkErrMsg = new String(bErrMsg,this.encode).trim();
			String u8ErrMsg = StringUtil.getUTF8StringFromGBKString(gbkErrMsg);
			dataMap.put("errorCode", new DataField("errorCode",respCode));
			dataMap.put("errorMsg", new DataField("errorMsg",u8ErrMsg));
			// Both fields are set before throwing, so the caller still finds the code and message
			// in dataMap.
			throw new GatewayBusinessException(respCode, u8ErrMsg);
		}
		return super.afterReceive(recMsg, headMap, dataMap, messagedefine);
	}
	public SystemConf getSystemConf() {
		return systemConf;
	}
	public void setSystemConf(SystemConf systemConf) {
		this.systemConf = systemConf;
	}
	
}
