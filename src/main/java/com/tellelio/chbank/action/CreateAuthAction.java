/*
 * Runs the create-authorization step of a transaction. It first validates the data map and resets
 * the authorization fields, then resolves the business code and runs an optional front service. It
 * can then record a business flow entry through configured SQL, runs the configured
 * authorization-decision service, and finally hands off to the parent action's execute. Every step
 * shares the context's data map and reads fields that earlier steps wrote, so their order matters.
 * Any failure other than BaseException is logged and rethrown wrapped in BaseException, so callers
 * only ever see BaseException.
 */
package com.tellelio.chbank.action;

import com.tellelio.core.context.BlogicContext;
import com.tellelio.core.data.DataMap;
import com.tellelio.core.exception.ActionException;
import com.tellelio.core.exception.BaseException;
import com.tellelio.core.log.Trace;
import com.tellelio.core.util.StringUtil;

import org.springframework.util.StringUtils;

public class CreateAuthAction extends HandleAuthAction {
	

	public int execute(BlogicContext blContext, DataMap confMap)
			throws BaseException {
		DataMap dataMap = blContext.getDataMap();
		//执行校验
		validation(dataMap, "createAuth");
		//初始化授权类参数
		initParams(dataMap);
		//获取交易码
		String transCode = confMap.getElementValue("bsnCode");
		if(!StringUtils.hasText(transCode))
			throw new ActionException("bsnCode不能为空！");
		
		// A code starting with "#" is an indirection: "#txCode" takes the business code from the
		// data map field txCode.
		if(transCode.startsWith("#"))
		{
			transCode = dataMap.getElementValue(transCode.substring(1));
		}
		
		// The resolved code is stored back in the data map under bsnCode, so later steps read the
		// resolved value and not the "#" reference.
		dataMapPutValue(dataMap, "bsnCode", transCode, VALUE_STRING);
		//执行授权前置处理
		try {
			String logicId = getAuthConfService("frontService");
			if(StringUtil.hasText(logicId))
				execService(blContext, logicId);
			else
				Trace.log("ACTION", 0, "未配置执行授权前置服务");
		} catch (BaseException e) {
			Trace.log("ACTION", 3, "执行授权前置服务异常:",e);
			throw e;
		} catch (Exception e) {
			Trace.log("ACTION", 3, "执行授权前置服务异常:",e);
			throw new BaseException(e);
		}
		
		
		//记录业务流水
		try {
			String flowInsertSql = getTransConf(transCode, "insertFlowLogSql");
			// A blank insertFlowLogSql for this code skips flow logging, and processing still goes
			// on to the authorization service.
			if(StringUtil.hasText(flowInsertSql))
			{
				Trace.log("ACTION", 0, "flowInsertSql before handle:{}", flowInsertSql);
				//处理sql
				flowInsertSql = handleTransSql(flowInsertSql, blContext);
				Trace.log("ACTION", 0, "flowInsertSql after handle:{}", flowInsertSql);	
				
				// The SQL travels to the logging service through the sqlStr field (its values, in
				// order, through the sqlParams list), so it must be set before that service runs.
				String logicId = getTransConf(transCode, "exec");
				dataMapPutValue(dataMap, "sqlStr", flowInsertSql, VALUE_STRING);
				//记录业务流水
				execService(blContext, logicId);
			}else{
				Trace.log("ACTION", 0, "未配置记录业务流水服务，将不记录业务流水！:");
			}
		} catch (BaseException e) {
			Trace.log("ACTION", 3, "记录交易流水异常:",e);
			 throw e;
		} catch (Exception e) {
			Trace.log("ACTION", 3, "记录交易流水异常:",e);
			 throw new BaseException(e);
		}
		// 调用判断交易授权服务
		try {
			// Unlike the front service id, this id is not checked for text before it runs.
			String createAuthLogicId = getAuthConfService("createAuthLogicId");
			
			//执行请求判断交易授权流程服务
			execService(blContext, createAuthLogicId);
			
			String authRoute = dataMap.getElementValue("authRoute");
			// initParams cleared authRoute, so the status is set only when the authorization
			// service filled it in.
			if(StringUtil.hasText(authRoute))
			{
				//设置返回状态码
				setStatus(blContext, authRoute);
			}
			// This is set after the decision service and right before super.execute, so the parent
			// execute below finds it already in the shared data map.
			dataMapPutValue(dataMap, "handleType", "0", VALUE_STRING);
			
		} catch (BaseException e) {
			Trace.log("ACTION", 3, "调用判断交易授权服务异常:",e);
			 throw e;
		} catch (Exception e) {
			Trace.log("ACTION", 3, "调用判断交易授权服务异常:",e);
			 throw new BaseException(e);
		}
		super.execute(blContext, confMap);
		return 0;
	}
	
	/**
	 * 初始化授权类参数
	 * @param dataMap
	 */
	private void initParams(DataMap dataMap)
	{
		dataMapPutValue(dataMap, "result", "", VALUE_STRING);
		dataMapPutValue(dataMap, "authDef", "", VALUE_STRING);
		dataMapPutValue(dataMap, "authMode", "", VALUE_STRING);
		dataMapPutValue(dataMap, "authRoute", "", VALUE_STRING);
		dataMapPutValue(dataMap, "logFlowNo", "", VALUE_STRING);
		dataMapPutValue(dataMap, "authFlag", "0", VALUE_STRING);
		dataMapPutValue(dataMap, "rejReason", "", VALUE_STRING);
		dataMapPutValue(dataMap, "status", "00", VALUE_STRING);
		dataMapPutValue(dataMap, "authStatus", "", VALUE_STRING);
		dataMapPutValue(dataMap, "authFlowNo", "flowNo", VALUE_DATAFIELD);
		dataMapPutValue(dataMap, "sponsorNo", "eCIFID", VALUE_DATAFIELD);
		// These three keep any non-blank value the caller already supplied and only default a
		// missing or blank one, while the fields above are overwritten on every call.
		if(!StringUtil.hasText(dataMap.get("isGroupAuth")))
			dataMapPutValue(dataMap, "isGroupAuth", "0", VALUE_STRING);
		if(!StringUtil.hasText(dataMap.get("transAmount")))
			dataMapPutValue(dataMap, "transAmount", "", VALUE_STRING);
		if(!StringUtil.hasText(dataMap.get("accountNo")))
			dataMapPutValue(dataMap, "accountNo", "", VALUE_STRING);
	}

}
