/*
 * Writes one access-log row to PUB_ACCESSLOG for each logged action. It first takes a flow number
 * from the VLG_FLOW_NO sequence, then fills the SQL's #placeholders from the context's "blogicMap"
 * and the log info. The three-argument log sets the status field from whether a Throwable was
 * passed and then calls the two-argument form, which does the insert. Any failure is traced and
 * never reaches the caller.
 */
package com.tellelio.chbank.log;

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

/**
 * 记录访问日志
 */
public class HdyhActionLoggerImpl implements IfpActionLoggerInterface {

	/**
	 * Both actions are looked up when the object is constructed, so the Spring context must
	 * already be available at that point.
	 */
	private final IAction sqlExceAction = (IAction) SpringContextsUtil.getBean("sqlExecuteOneProxyAction");

	private final IAction seqAction = (IAction) SpringContextsUtil.getBean("getSequenceNumberAction");
	
	private String logSql = "insert into PUB_ACCESSLOG (VLG_FLOWNO,VLG_CHANNELID,VLG_TRANSCODE,VLG_SVRTRANSCODE,VLG_REQTIME,VLG_REPTIME," +
			"VLG_STATUS,VLG_REQTEXT,VLG_REPTEXT,VLG_IP,VLG_APPID,VLG_REQID,VLG_CID,VLG_PID)" +
			" values " +
			"(#flowNo,#channel,#transCode,#svrTranscode,#reqTime,#repTime,#status,#reqText,#repText,#channelIP,#appId,#reqId,#cid,#pcid)";
			
	//动作配置信息
	private DataMap confMap = new DataMap(true);
	{
		confMap.put("outputField",new DataField("outputField","flowNo"));
		confMap.put("sequence",new DataField("sequence","VLG_FLOW_NO"));
		confMap.put("execSql", new DataField("execSql",logSql));
		confMap.put("dataSource", new DataField("dataSource","mainDB"));
		confMap.put("transType", new DataField("transType","1"));
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public void log(IContext context, IfpActionLogInfo logInfo) throws BaseException {
		BlogicContext blContext = (BlogicContext) context;
		DataMap dataMap = blContext.getDataMap();
		try {
			Map<String, Object> map = (Map<String, Object>) blContext.getTempMap().get("blogicMap");
			// An empty flowNo field is created first so that the sequence action, which names
			// flowNo as its outputField, has a field to fill.
			dataMap.put("flowNo",new DataField("flowNo"));
			// If getting the sequence number fails, the error is traced and the insert is still
			// attempted.
			setFlowNo(blContext);
			dataMap.put("reqId",new DataField("reqId",(String)map.get("reqId")));
			dataMap.put("pcid",new DataField("pcid",(String)map.get("pcid")));
			dataMap.put("cid",new DataField("cid",(String)map.get("cid")));
			dataMap.put("reqTime",new DataField("reqTime",(String)map.get("reqTime")));
			dataMap.put("transCode",new DataField("transCode",(String)map.get("transCode")));
			dataMap.put("svrTranscode",new DataField("transCode",logInfo.getBusinessCode()));
			dataMap.put("repText",new DataField("repText",""));
			// reqText is the log format from logInfo, expanded against the current context.
			dataMap.put("reqText",new DataField("reqText",IfpActionLoggerParser.parser(blContext, logInfo.getLogFormat())));
			dataMap.put("channelIP",new DataField("channelIP",(String)map.get("reqIp")));
			dataMap.put("channel",new DataField("channel",(String)map.get("channel")));
			dataMap.put("repTime",new DataField("repTime",(String)map.get("repTime")));
			dataMap.put("appId",new DataField("appId",(String)map.get("appId")));
			// status is not set in this method; it is only present if the three-argument log, or
			// earlier code, put it in the data map.
			sqlExceAction.execute(blContext, confMap);
		} catch (Exception e) {
			// A null blogicMap, a cast failure or a SQL error all end up here. They are logged at
			// level 3 and swallowed, so logging cannot make the business call fail.
			Trace.log("DATA", 3, "记录访问日志异常：", e);
			
		}
	}
	
	/**
	 * 设置流水号
	 */
	private void setFlowNo(BlogicContext blContext){
		try {
			seqAction.execute(blContext, confMap);
		} catch (Exception e) {
			Trace.log("DATA", 3, "获取流水号异常：", e);
		}
	}
	
	@Override
	public void log(IContext context, IfpActionLogInfo logInfo, Throwable t) throws BaseException {
		BlogicContext blContext = (BlogicContext) context;
		DataMap dataMap = blContext.getDataMap();
		if(t != null){
			dataMap.put("status",new DataField("status","1"));
		}else{
			dataMap.put("status",new DataField("status","0"));
		}
		log(context, logInfo);
	}

	/**
	 * @return the logSql
	 */
	public String getLogSql() {
		return logSql;
	}

	/**
	 * @param logSql the logSql to set
	 */
	public void setLogSql(String logSql) {
		this.logSql = logSql;
	}

}
