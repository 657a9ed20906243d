/*
 * Converts encodings around the parent processor. Outgoing text is turned into its GBK bytes
 * carried in an ISO8859-1 string, and incoming text is decoded back the same way. ISO8859-1 maps
 * each byte to exactly one char, so every GBK byte survives the round trip.
 */
package com.tellelio.chbank.gateway.processor;

import com.tellelio.core.base.SystemConf;
import com.tellelio.core.data.DataMap;
import com.tellelio.gateway.bean.MessageDefine;
import com.tellelio.gateway.processor.AbstractProcessor;

/**
 * 银联报文解析处理类
 *
 */
public class YLProcessor extends AbstractProcessor {
	private String encode = "GBK";
	private SystemConf systemConf;

	@Override
	public Object beforeSend(Object sendObj, DataMap header, DataMap data, MessageDefine messageDefine) throws Exception {
		// The message goes out as its encode (GBK) bytes through the ISO8859-1 connector.
		return super.beforeSend(new String(((String) sendObj).getBytes(encode), "ISO8859-1"), header, data, messageDefine);
	}
	
    /**
     * 在处理接收报文之前调用
     */
	@Override
	public String afterReceive(String recMsg, DataMap headMap, DataMap dataMap,MessageDefine messagedefine) throws Exception {
		// Reverses beforeSend by recovering the raw bytes and decoding them as GBK before parsing.
		recMsg = new String(recMsg.getBytes("ISO8859-1"),"gbk");
		return super.afterReceive(recMsg, headMap, dataMap, messagedefine);
	}

	public SystemConf getSystemConf() {
		return systemConf;
	}

	public void setSystemConf(SystemConf systemConf) {
		this.systemConf = systemConf;
	}
}
