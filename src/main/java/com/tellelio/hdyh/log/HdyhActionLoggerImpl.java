/*
 * Writes one access-log row into PUB_ACCESSLOG for each logged action. The constructor builds
 * confMap once, and log passes that same map first to the sequence action, configured with
 * outputField flowNo, and then to the SQL action, which runs logSql on mainDB. log copies request
 * details from the context's "blogicMap" into the DataMap under the names the statement's
 * placeholders use. The three-argument overload first sets status from whether a Throwable was
 * given.
 */
package com.tellelio.hdyh.log;

import com.tellelio.core.context.BlogicContext;
import com.tellelio.core.context.IContext;
import com.tellelio.core.data.DataField;
import com.tellelio.core.data.DataMap;
import com.tellelio.core.exception.BaseException;
import com.tellelio.core.flow.action.IAction;
import com.tellelio.core.log.IfpActionLogInfo;
import com.tellelio.core.log.IfpActionLoggerInterface;
import com.tellelio.core.log.IfpActionLoggerParser;
import com.tellelio.core.log.Trace;
import com.tellelio.core.util.SpringContextsUtil;

import java.util.Map;

public class HdyhActionLoggerImpl implements IfpActionLoggerInterface{
	private final IAction sqlExceAction = (IAction) SpringContextsUtil.getBean("sqlExecuteOneProxyAction");
	private final IAction seqAction = (IAction) SpringContextsUtil.getBean("getSequenceNumberAction");
	/**
	 * Each #name matches a field that log or the three-argument overload puts into the context's
	 * DataMap.
	 */
	private String logSql = "insert into PUB_ACCESSLOG (VLG_FLOWNO,VLG_CHANNELID,VLG_TRANSCODE,VLG_SVRTRANSCODE,VLG_REQTIME,VLG_REPTIME,VLG_STATUS,VLG_REQTEXT,VLG_REPTEXT,VLG_IP,VLG_APPID,VLG_REQID,VLG_CID,VLG_PID) values (#flowNo,#channel,#transCode,#svrTranscode,#reqTime,#repTime,#status,#reqText,#repText,#channelIP,#appId,#reqId,#cid,#pcid)"; 
	private DataMap confMap = new DataMap(true);
	public HdyhActionLoggerImpl(){
		 confMap.put("outputField", new DataField("outputField", "flowNo"));
		 confMap.put("sequence", new DataField("sequence", "VLG_FLOW_NO"));
		 confMap.put("execSql", new DataField("execSql", logSql));
		 confMap.put("dataSource", new DataField("dataSource", "mainDB"));
		 confMap.put("transType", new DataField("transType", "1"));
	}
	
	public void log(IContext context, IfpActionLogInfo logInfo)
			throws BaseException {
		
		BlogicContext blContext = (BlogicContext) context;
		DataMap dataMap = blContext.getDataMap();
		// Any exception thrown while building or inserting the row, for example from a missing
		// blogicMap, is traced and swallowed, so the caller never sees it.
		try{
			Map<String, Object> map = (Map<String, Object>) blContext.getTempMap().get("blogicMap");
			// flowNo is added empty first so that the sequence action has a field to fill. If that
			// action fails, setFlowNo only traces the error and the insert still runs.
			dataMap.put("flowNo", new DataField("flowNo"));
			this.setFlowNo(blContext);
			dataMap.put("reqId", new DataField("reqId", (String)map.get("reqId")));
			dataMap.put("pcid", new DataField("pcid", (String)map.get("pcid")));
			dataMap.put("cid", new DataField("cid", (String)map.get("cid")));
			dataMap.put("reqTime", new DataField("reqTime", (String)map.get("reqTime")));
			dataMap.put("transCode", new DataField("transCode",(String)map.get("transCode")));
			dataMap.put("svrTranscode", new DataField("transCode", logInfo.getBusinessCode()));
			dataMap.put("repText", new DataField("repText", ""));
			
			dataMap.put("reqText", new DataField("reqText", IfpActionLoggerParser.parser(blContext, logInfo.getLogFormat())));
			dataMap.put("channelIP", new DataField("channelIP", (String)map.get("reqIp")));
			dataMap.put("channel", new DataField("channel", (String)map.get("channel")));
			dataMap.put("repTime", new DataField("repTime", (String)map.get("repTime")));
			dataMap.put("appId", new DataField("appId", (String)map.get("appId")));
			
			sqlExceAction.execute(blContext, confMap);
		}catch(Exception e){
			Trace.log("DATA", 3, "记录访问日志异常：", e);
		}
		
	}

	private void setFlowNo(BlogicContext blContext){
		try{
			seqAction.execute(blContext, confMap);
		}catch(Exception e){
			Trace.log("DATA", 3, "获取流水号异常：", e);
		}
	}
	public void log(IContext context, IfpActionLogInfo logInfo, Throwable t)
			throws BaseException {
		BlogicContext blContext = (BlogicContext) context;
		DataMap dataMap = blContext.getDataMap();
		// Status is "1" when a Throwable is passed and "0" otherwise.
		if (t != null) {
			dataMap.put("status", new DataField("status", "1"));
		} else {
			dataMap.put("status", new DataField("status", "0"));
		}
		this.log(context, logInfo);
	}

	public String getLogSql() {
		return logSql;
	}

	public void setLogSql(String logSql) {
		this.logSql = logSql;
	}
	
}
