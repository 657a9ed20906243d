/*
 * Completes the log record begun by the parent processor. It takes the map stored under the
 * "blogicMap" temp key and stamps it with the response time. Unless the inherited switch map turns
 * it off, it also adds the whole response DataMap as text. The parent's process must already have
 * run on the same context, because this method fetches the map rather than creating it.
 */
package com.tellelio.chbank.processor;

import com.tellelio.core.context.BlogicContext;
import com.tellelio.core.context.Context;
import com.tellelio.core.data.DataMap;
import com.tellelio.core.exception.BaseException;
import com.tellelio.core.util.DateUtil;
import com.tellelio.core.util.StringUtil;

import java.util.Map;

/**
 * 后置业务拦截器
 */
public class BLAfterProcessor extends BLBeforeProcessor {

	@Override
	public void process(Context blogicContext) throws BaseException {
		BlogicContext blContext = (BlogicContext) blogicContext;
		// Null if the parent processor has not run on this context, in which case the put below
		// throws NullPointerException.
		Map<String, Object> blogicMap = (Map) blContext.getTemp("blogicMap");
		DataMap blogicDataMap = blContext.getDataMap();
		String transCode = blogicDataMap.getElementValue("transCode");
		blogicMap.put("repTime", DateUtil.getStringToday());
		if(isOpenRepText(transCode)) {
			blogicMap.put("repText", blogicContext.getDataMap().toString());
		} else {
			blogicMap.put("repText", "");
		}
	}
	
	/**
	 * 是否打开报文日志
	 * @param transCode
	 * @return
	 */
	private boolean isOpenRepText(String transCode) {
		// Same lookup order as the parent's request check, but on the "<transCode>_repText" and
		// "isOpenRepText" keys; with neither set, the response text is logged.
		if(getContextOpen() != null) {
			String transCodeIsOpenRepText = (String) getContextOpen().get(transCode+"_repText");
			if (StringUtil.hasText(transCodeIsOpenRepText)) {
				return Boolean.parseBoolean(transCodeIsOpenRepText);
			} else {
				String isOpenRepText = (String) getContextOpen().get("isOpenRepText");
				if (StringUtil.hasText(isOpenRepText)) {
					return Boolean.parseBoolean(isOpenRepText);
				}
			}
		}
		return true;
	}

}
