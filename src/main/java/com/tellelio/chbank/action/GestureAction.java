/*
 * Reads a gesture request from the context: the value named by datamw holds a two-character
 * operation code followed by data, and alias and channel_id are resolved alongside it. Each known
 * code (60, 11, 20, 21, 30, 31) only produces log lines; execute writes nothing back and returns 0
 * when it completes.
 */
package com.tellelio.chbank.action;

import com.tellelio.core.base.SystemConf;
import com.tellelio.core.context.BlogicContext;
import com.tellelio.core.data.DataMap;
import com.tellelio.core.exception.BaseException;
import com.tellelio.core.flow.action.AbstractAction;
import com.tellelio.core.log.Trace;
import com.tellelio.core.util.StringUtil;

/**
 *手势密码验证功能
 *
 */
public class GestureAction extends AbstractAction {

	private SystemConf systemConf;

	@Override
	public int execute(BlogicContext context, DataMap config) throws BaseException {

		DataMap dataMap = context.getDataMap();
		String datamw = config.getElementValue("datamw");
		String alias = config.getElementValue("alias");
		String channel_id = config.getElementValue("channel_id");
		String returnUserId = config.getElementValue("returnUserId");
		String returnCode = config.getElementValue("returnCode");
		String returnResult = config.getElementValue("returnResult");

		if(!StringUtil.hasText(datamw)) {
			throw new BaseException("gesture cannot empty");
		}
		if(!StringUtil.hasText(returnUserId)) {
			throw new BaseException("returnUserId cannot empty");
		}
		if(!StringUtil.hasText(returnResult)) {
			throw new BaseException("returnResult cannot empty");
		}

		// A leading # is stripped, so #key and key both read the context value under key.
		if(datamw.startsWith("#")) {
			datamw = dataMap.getElementValue(datamw.substring(1));
		}else {
			datamw = dataMap.getElementValue(datamw);
		}

		// 前两位为操作码，其余为数据
		String dataop = datamw.substring(0,2);
		// For a value of 21abc the code is 21 and the data abc; a value shorter than two
		// characters makes the substring call above throw StringIndexOutOfBoundsException.
		datamw = datamw.substring(2);

		// alias must be set in the config, since startsWith is called on it without a blank check.
		if(alias.startsWith("#")) {
			alias = dataMap.getElementValue(alias.substring(1));
		}else {
			alias = dataMap.getElementValue(alias);
		}

		// With channel_id naming a context field that holds 005, the channel is 005; a blank key
		// or blank value gives the default 002.
		if(StringUtil.hasText(channel_id)&&StringUtil.hasText(dataMap.getElementValue(channel_id))){
			channel_id = dataMap.getElementValue(channel_id);
		}else{
			channel_id = "002";
		}

        // Codes outside the six listed fall through without any log line.
        try {
        	if("60".equals(dataop)) {
        		Trace.logInfo("ACTION", "========查询设备状态=========");
        	}else if("11".equals(dataop)) {
        		Trace.logInfo("ACTION", "用户号："+alias+"===========渠道ID："+channel_id);
        		Trace.logInfo("ACTION", "========开启=========");
        	}else if("20".equals(dataop)) {
        		Trace.logInfo("ACTION", "========认证随机数=========");
        	}else if("21".equals(dataop)) {
        		Trace.logInfo("ACTION", "========认证=========");
        		Trace.logInfo("ACTION", "用户号："+alias+"===========渠道ID："+channel_id);
        	}else if("30".equals(dataop)) {
        		Trace.logInfo("ACTION", "========关闭随机数=========");
        	}else if("31".equals(dataop)) {
        		Trace.logInfo("ACTION", "========关闭=========");
        		Trace.logInfo("ACTION", "用户号："+alias+"===========渠道ID："+channel_id);
        	}
        }catch(Exception e) {
        	Trace.logInfo("ACTION", e.getMessage());
        }

		return 0;
	}


	public SystemConf getSystemConf() {
		return systemConf;
	}


	public void setSystemConf(SystemConf systemConf) {
		this.systemConf = systemConf;
	}

}
