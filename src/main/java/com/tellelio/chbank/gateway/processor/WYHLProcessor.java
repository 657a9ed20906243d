/*
 * Checks the fixed-layout reply before normal parsing: its first four characters are the response
 * code, and anything other than "0000" stops processing. On failure, the next 60 bytes in GBK are
 * taken as the error text and converted to UTF-8. The code and text are stored as errorCode and
 * errorMsg in the data map and thrown as a GatewayBusinessException. Successful replies pass to
 * the parent afterReceive unchanged.
 */
package com.tellelio.chbank.gateway.processor;

import com.tellelio.chbank.util.StringUtil;
import com.tellelio.core.base.SystemConf;
import com.tellelio.core.data.DataElement;
import com.tellelio.core.data.DataField;
import com.tellelio.core.data.DataMap;
import com.tellelio.core.log.Trace;
import com.tellelio.gateway.bean.MessageDefine;
import com.tellelio.gateway.exception.GatewayBusinessException;
import com.tellelio.gateway.processor.AbstractProcessor;

public class WYHLProcessor extends AbstractProcessor {
	private String encode = "GBK";
	private SystemConf systemConf;
	
	@Override
	public Object beforeSend(Object sendObj, DataMap header, DataMap data, MessageDefine messageDefine) throws Exception {
		return super.beforeSend(sendObj, header, data, messageDefine);
	}
	
    /**
     * 在处理接收报文之前调用
     */
	@Override
	public String afterReceive(String recMsg, DataMap headMap, DataMap dataMap,
			MessageDefine messagedefine) throws Exception {
		
		String respCode = StringUtil.getLatin(recMsg.substring(0, 4).trim());
		
		Trace.log("CONNECT", 0, "respCode's:",new Object[] { respCode});
		
		//处理响应码
		if(!respCode.equals("0000")){
			byte[] bErrMsg = new byte[60];
			// Bytes 4 to 63 of the GBK-encoded reply hold the message, so arraycopy throws if the
			// encoded reply is shorter than 64 bytes.
			System.arraycopy(recMsg.getBytes(encode), 4, bErrMsg, 0, 60);
            String gbkErrMsg = new String(bErrMsg,encode).trim();
            String u8ErrMsg = StringUtil.getUTF8StringFromGBKString(gbkErrMsg);
			dataMap.put("errorCode", new DataField("errorCode", respCode));
			dataMap.put("errorMsg", new DataField("errorMsg", u8ErrMsg));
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
