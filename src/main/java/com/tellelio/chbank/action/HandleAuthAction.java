/*
 * Runs the closing step of an authorization. It checks and defaults the request fields and
 * resolves the business code. It can then run a service that handles the authorization
 * instruction, and it maps the resulting authStatus and authRoute to a transaction status and to
 * the original, return or reject service to run. The flow log is updated by a configured SQL
 * service whether this step succeeds or fails, while the after-service runs only on success.
 */
package com.tellelio.chbank.action;

import com.tellelio.core.context.BlogicContext;
import com.tellelio.core.data.DataMap;
import com.tellelio.core.exception.ActionException;
import com.tellelio.core.exception.BaseException;
import com.tellelio.core.handle.ExceptionHandle;
import com.tellelio.core.log.Trace;
import com.tellelio.core.util.StringUtil;

import org.springframework.util.StringUtils;

public class HandleAuthAction extends AbstractAuthAction {
	
	//执行服务
	@Override
	public int execute(BlogicContext blContext, DataMap confMap)
			throws BaseException {
		
		// initParams runs before the handle service. With handleType "1" the authStatus and
		// authRoute read later are therefore whatever that service leaves, starting from "1" and
		// empty.
		DataMap dataMap = blContext.getDataMap();
		//校验参数
		validation(dataMap, "handleAuth");
		//初始化参数
		initParams(dataMap);
		String transCode=confMap.getElementValue("bsnCode");
		if(!StringUtils.hasText(transCode)){
			throw new ActionException("bsnCode不能为空！");
		}
		// A bsnCode starting with "#" names a context field that holds the code, so "#transCode"
		// reads field transCode. The resolved code is written back as bsnCode and keys every
		// getTransConf lookup.
		if(transCode.startsWith("#")){
			transCode=dataMap.getElementValue(transCode.substring(1));
		}
		dataMapPutValue(dataMap, "bsnCode", transCode, VALUE_STRING);
		//根据配置执行服务
			try {
				// Only handleType "1", the default, runs the handle service. Errors here fill the
				// error fields and are rethrown, but unlike the next block they set no status "99"
				// and write no flow log.
				String handleType=dataMap.getElementValue("handleType");
				if("1".equals(handleType)){
					String logicId=getAuthConfService("handleAuthLogicId");
					//获取指令处理服务执行指令
					execService(blContext, logicId);
				}
			}  catch (BaseException e) {
				Trace.log("ACTION", 3, "处理授权指令异常:",e);
				setErrorInfo(blContext, confMap, e);
				throw e;
			} catch (Exception e) {
				Trace.log("ACTION", 3, "处理授权指令异常:",e);
				//系统异常
				BaseException ex = new BaseException(e);
				setErrorInfo(blContext, confMap, ex);
				throw ex;
			}
		try {
			// Any authStatus outside the three branches, such as the "1" from initParams, leaves
			// status unchanged and goes on to the flow log update. For status "4" and "5" the
			// return or reject service runs only when one is configured.
			String authRoute=dataMap.getElementValue("authRoute");
			String authStatus=dataMap.getElementValue("authStatus");
			setStatus(blContext, authRoute);
			// Approved only with status "0" and route "00000" or an empty route.
			if("0".equals(authStatus)&&("00000".equals(authRoute)||"".equals(authRoute))){
				dataMapPutValue(dataMap, "status", "36", VALUE_STRING);
				//审批通过
				//执行原交易服务
				String logicId=getTransConf(transCode,"serviceId");
				String serviceType=getTransConf(transCode,"serviceType");	
				Trace.log("ACTION", 1, "审批结束，开始执行[{}]服务:{}", new Object[]{serviceType.toLowerCase(),logicId});
				execService(blContext,logicId);
				Trace.log("ACTION", 1, "服务[{}]执行结束", new Object[]{logicId});
			}else if("4".equals(authStatus)){
				dataMapPutValue(dataMap, "status", "37", VALUE_STRING);
				String logicId=getTransConf(transCode,"return_serviceId");
				if(StringUtil.hasText(logicId)){
					String serviceType=getTransConf(transCode,"serviceType");	
					Trace.log("ACTION", 1, "审批不通过，开始执行[{}]服务:{}", new Object[]{serviceType.toLowerCase(),logicId});
					execService(blContext,logicId);
					Trace.log("ACTION", 1, "服务[{}]执行结束", new Object[]{logicId});
				}else{
					Trace.log("ACTION", 1, "授权不通过,授权流程结束");
				}
			}else if("5".equals(authStatus)){
				dataMapPutValue(dataMap, "status", "38", VALUE_STRING);
				String logicId=getTransConf(transCode,"reject_serviceId");
				if(StringUtil.hasText(logicId)){
					String serviceType=getTransConf(transCode,"serviceType");	
					Trace.log("ACTION", 1, "审批拒绝，开始执行[{}]服务:{}", new Object[]{serviceType.toLowerCase(),logicId});
					execService(blContext,logicId);
					Trace.log("ACTION", 1, "服务[{}]执行结束", new Object[]{logicId});
				}else{
					Trace.log("ACTION", 1, "审批拒绝,授权流程结束");
				}
			}
		} catch (BaseException e) {
			// Any branch failure marks the transaction "99" and writes the flow log before
			// rethrowing. updateFlowLog swallows its own errors, so the exception thrown is still
			// the original one.
			Trace.log("ACTION", 3, "处理授权指令异常:",e);
			setErrorInfo(blContext, confMap, e);
			//更新交易状态
			super.dataMapPutValue(dataMap, "status", "99", VALUE_STRING);
			updateFlowLog(transCode,blContext);
			throw e;
		} catch (Exception e) {
			//系统异常
			Trace.log("ACTION", 3, "处理授权指令异常:",e);
			BaseException ex = new BaseException(e);
			setErrorInfo(blContext, confMap, ex);
			super.dataMapPutValue(dataMap, "status", "99", VALUE_STRING);
			updateFlowLog(transCode,blContext);
			throw ex;
		}
		  //更新交易流水
		updateFlowLog(transCode,blContext);
		//执行交易服务成功后置服务
		execAfterService(blContext);
		// Reached only when no branch threw. The flow log update and the after-service log their
		// errors and swallow them, so from here the result is always 0.
		return 0;
	}
	
	//设置异常信息
	private void setErrorInfo(BlogicContext blContext,DataMap confMap,BaseException  e){
		// Both target field names come from the action configuration, and a missing or blank name
		// skips that field. The code and message come from ExceptionHandle.handleBaseException.
		String errorCodeField = null;
		if(confMap.containsKey("errorCodeField")){
			errorCodeField = confMap.getElementValue("errorCodeField");
		}
		String errorMsgField = null;
		if(confMap.containsKey("errorMsgField")){
			errorMsgField = confMap.getElementValue("errorMsgField");
		}
		
		BaseException ex = ExceptionHandle.handleBaseException(e);
		DataMap dataMap = blContext.getDataMap();
		//错误代码字段不为空则放置错误代码
		if(StringUtils.hasText(errorCodeField)){
			dataMap.put(errorCodeField, ex.getErrorCode());
		}
		//错误提示信息字段不为空则放置错误提示信息
		if(StringUtils.hasText(errorMsgField)){
			dataMap.put(errorMsgField, ex.getErrorMessage());
		}
	}
	
	/**
	 * Errors are logged and never propagated, so a failed log update cannot mask the business
	 * result. The SQL is passed to the "exec" service through the sqlStr field, its values in
	 * order through the sqlParams list.
	 */
	private void updateFlowLog(String transCode,BlogicContext blContext){
		try {
			// The SQL is configured per business code. When none is configured the update is
			// skipped and only logged, and otherwise handleTransSql rewrites the SQL using the
			// context before it is stored.
			String flowInsertSql=getTransConf(transCode,"updateFlowLogSql");
			if(StringUtil.hasText(flowInsertSql)){
				Trace.log("ACTION", 0, "flowInsertSql before handle:{}",new Object[]{flowInsertSql});
				flowInsertSql=handleTransSql(flowInsertSql,blContext);
				Trace.log("ACTION", 0, "flowInsertSql after handle:{}",new Object[]{flowInsertSql});
				String logicId=getTransConf(transCode,"exec");
				super.dataMapPutValue(blContext.getDataMap(), "sqlStr", flowInsertSql, VALUE_STRING);	
				//开始执行更新流水服务
				execService(blContext,logicId);
			}else{
				Trace.log("ACTION", 0, "未配置更新业务流水服务，将不更新业务流水！:");
			}
		} catch (BaseException e) {
			//系统异常
			Trace.log("ACTION", 3, "更新交易流水异常:",e);		
		} catch (Exception e) {
			//系统异常
			Trace.log("ACTION", 3, "更新交易流水异常:",e);		
		}
	}
	
	
	private void execAfterService(BlogicContext blContext){
		try {
			// The after-service comes from the authorization configuration, not from the business
			// code, and is optional. Because its errors are only logged, they cannot undo a
			// finished authorization.
			String logicId=getAuthConfService("afterService");
			if(StringUtil.hasText(logicId)){
				execService(blContext, logicId);
			}else{
				Trace.log("ACTION", 0, "未配置执行授权后置服务");
			}
		} catch (BaseException e) {
			//系统异常
			Trace.log("ACTION", 3, "执行授权后置服务异常:",e);	
		} catch (Exception e) {
			//系统异常
			Trace.log("ACTION", 3, "执行授权后置服务异常:",e);	
		}
	}
	
	//初始化参数
	private void initParams(DataMap dataMap){
		// authType and userNo are always cleared. rejReason, accountNo, actionType, status
		// (default "30") and handleType (default "1") are filled only when blank, so caller values
		// are kept.
		dataMapPutValue(dataMap, "authType", "", VALUE_STRING);
		dataMapPutValue(dataMap, "userNo", "", VALUE_STRING);
		if(!StringUtil.hasText(dataMap.get("rejReason"))){
			dataMapPutValue(dataMap, "rejReason", "", VALUE_STRING);
		}
		if(!StringUtil.hasText(dataMap.get("accountNo"))){
			dataMapPutValue(dataMap, "accountNo", "", VALUE_STRING);
		}
		if(!StringUtil.hasText(dataMap.get("actionType"))){
			dataMapPutValue(dataMap, "actionType", "", VALUE_STRING);
		}
		
		if(!StringUtil.hasText(dataMap.get("status"))){
			dataMapPutValue(dataMap, "status", "30", VALUE_STRING);
		}
		if(!StringUtil.hasText(dataMap.get("handleType"))){
			dataMapPutValue(dataMap, "handleType", "1", VALUE_STRING);
		}
		
		String  handleType=dataMap.getElementValue("handleType");
		// Other handle types keep the authorization outcome fields supplied in the request.
		if("1".equals(handleType)){
		   dataMapPutValue(dataMap, "authRoute", "", VALUE_STRING);
		   dataMapPutValue(dataMap, "authMode", "", VALUE_STRING);
		   dataMapPutValue(dataMap, "authStatus", "1", VALUE_STRING);  
		}
		
	}
}
