/*
 * Builds a log record for a business request. It copies request identifiers, trade codes and
 * channel fields out of the context's DataMap into a fresh map, stamps the request time, and may
 * add the whole request text. The finished map is saved in the context temp area under
 * "blogicMap". The switch map decides whether message text is logged, and the platform
 * configuration supplies the application code; both are injected through setters before process
 * runs.
 */
package com.tellelio.chbank.processor;

import com.tellelio.core.base.SystemConf;
import com.tellelio.core.context.BlogicContext;
import com.tellelio.core.context.Context;
import com.tellelio.core.data.DataMap;
import com.tellelio.core.exception.BaseException;
import com.tellelio.core.flow.interceptor.processor.IProcessor;
import com.tellelio.core.util.DateUtil;
import com.tellelio.core.util.StringUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * 前置业务拦截器
 */
public class BLBeforeProcessor implements IProcessor {
	
	/** 平台配置参数 */
	private SystemConf systemConf;
	/** 开关配置 */
	private Map contextOpen = new HashMap();

	public void process(Context blogicContext) throws BaseException {
		BlogicContext blContext = (BlogicContext)blogicContext;
		DataMap blogicDataMap = (DataMap)blogicContext.getDataMap();
		Map logDataMap = new HashMap();
		
		/** Flume Log */
		String flumeReqIp = blogicDataMap.getElementValue("reqIp");		//请求方IP
		String flumeReqId = blogicDataMap.getElementValue("reqId");		//请求方请求ID
		String flumePid = blogicDataMap.getElementValue("pcid");		//平台报文ID
		String flumeCid = blogicDataMap.getElementValue("cid");			//后台报文ID
		String transCode = blogicDataMap.getElementValue("transCode");	//业务交易码
		logDataMap.put("reqIp", flumeReqIp);
		logDataMap.put("reqId", flumeReqId);
		logDataMap.put("pcid", flumePid);
		logDataMap.put("cid", flumeCid);
		logDataMap.put("reqTime", DateUtil.getStringToday());
		logDataMap.put("transCode", blogicDataMap.getElementValue("transCode"));
		logDataMap.put("svrTranscode", blogicDataMap.getElementValue("svrTranscode"));
		// Only an explicit non-true switch turns this off; in that case an empty string still
		// keeps the "reqText" key present.
		if(isOpenReqText(transCode)) {
			logDataMap.put("reqText", blogicContext.getDataMap().toString());
		} else {
			logDataMap.put("reqText", "");
		}
		logDataMap.put("channelIP", blogicDataMap.getElementValue("channelIP"));
		logDataMap.put("channel", blogicDataMap.getElementValue("channel"));
		// Needs setSystemConf to have been called first; a null configuration throws
		// NullPointerException here.
		logDataMap.put("appId", getSystemConf().getConfByKey("appCode"));
		
		/** 返回值 */
		blContext.setTemp("blogicMap", logDataMap);
	}
	
	/**
	 * 是否打开报文日志
	 * @param transCode
	 * @return
	 */
	private boolean isOpenReqText(String transCode) {
		// The per-code key "<transCode>_reqText" wins over the global "isOpenReqText", and with
		// neither set the text is logged. Example: with
		// {"T001_reqText":"false","isOpenReqText":"true"}, T001 gives false and any other code
		// gives true. Boolean.parseBoolean reads any text other than "true" (any case) as false.
		if(getContextOpen() != null) {
			String transCodeIsOpenReqText = (String) getContextOpen().get(transCode+"_reqText");
			if (StringUtil.hasText(transCodeIsOpenReqText)) {
				return Boolean.parseBoolean(transCodeIsOpenReqText);
			} else {
				String isOpenReqText = (String) getContextOpen().get("isOpenReqText");
				if (StringUtil.hasText(isOpenReqText)) {
					return Boolean.parseBoolean(isOpenReqText);
				}
			}
		}
		return true;
	}
	
	public SystemConf getSystemConf() {
		return systemConf;
	}

	public void setSystemConf(SystemConf systemConf) {
		this.systemConf = systemConf;
	}

	public Map getContextOpen() {
		return contextOpen;
	}

	public void setContextOpen(Map contextOpen) {
		this.contextOpen = contextOpen;
	}
	

}
