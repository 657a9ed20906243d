/*
 * Loads the error-code table once by running a remote business flow and storing each returned row
 * as an ErrorElement in the inherited errorMap, keyed by error code. init builds a call context
 * from a copy of the remote logic's data dictionary, adds the configured channel and an empty
 * errorCodeList, registers a Monitor for the call, and runs it through the "dubboFlowAction" bean.
 * Rows are read back only when the action returns the default return value. Errors are logged but
 * not rethrown, so init always returns. logicId and systemConf must be set before init is called.
 */
package com.tellelio.commonlib.errorcode;

import com.tellelio.chbank.common.Constance;
import com.tellelio.core.base.SystemConf;
import com.tellelio.core.context.BlogicContext;
import com.tellelio.core.data.DataElement;
import com.tellelio.core.data.DataField;
import com.tellelio.core.data.DataList;
import com.tellelio.core.data.DataMap;
import com.tellelio.core.data.ErrorElement;
import com.tellelio.core.errorcode.AbstractErrorCodeFactory;
import com.tellelio.core.exception.BaseException;
import com.tellelio.core.flow.action.IAction;
import com.tellelio.core.flow.logic.BusinessLogic;
import com.tellelio.core.flow.service.FlowService;
import com.tellelio.core.handle.ExceptionHandle;
import com.tellelio.core.log.LogHandle;
import com.tellelio.core.log.Trace;
import com.tellelio.core.monitor.Monitor;
import com.tellelio.core.monitor.MonitorManager;
import com.tellelio.core.util.SpringContextsUtil;

import java.util.Date;
import java.util.HashMap;

/**
 * 
 * 类功能描述
 * desc:同步调用远程错误码加载服务时使用 <br/>
 *
 */
public class IFPSyncErrorCodeFactory extends AbstractErrorCodeFactory{
	
	/**
	 * Supplies the "channel" value sent to the remote flow; if it is unset, init fails inside the
	 * try block and only logs the error.
	 */
	private SystemConf systemConf;
	
	/**
	 * Bean name of the remote FlowService, also passed to the action under the config key
	 * "logicId".
	 */
	private String logicId;
	
	public IFPSyncErrorCodeFactory() {
		super();
	}


	/**
	 * errorMap is replaced before any remote work, so a failed load leaves it empty or partly
	 * filled rather than holding earlier entries.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public void init() {
		MonitorManager monitorManager = (MonitorManager) SpringContextsUtil.getBean("monitorManager"); 
		Monitor monitor=new Monitor();
		errorMap = new HashMap();
		try{
			LogHandle logHandle = (LogHandle) SpringContextsUtil.getBean("logHandle");
			logHandle.init();
			IAction action =(IAction)SpringContextsUtil.getBean("dubboFlowAction");
			FlowService flowService =(FlowService)SpringContextsUtil.getRemoteBean(logicId);
			BlogicContext blContext = new BlogicContext();
			BusinessLogic businessLogic = flowService.getBusinessLogic();
			// The call works on a clone, so the channel and list put in below stay out of the
			// remote logic's own dictionary.
			DataMap<DataElement> dataMap = businessLogic.dataDictionary.clone();
			dataMap.put("channel", new DataField("channel", (String) systemConf.getConfByKey("channel")));
			// The dictionary's errorCodeList entry is a row definition; an empty DataList built on
			// it takes its place so the flow can add typed rows.
			DataList errorCodeList = new DataList();
			errorCodeList.setDefineMap((DataMap) dataMap.get("errorCodeList"));
			dataMap.put("errorCodeList", errorCodeList);
			monitor.setLogicCode(businessLogic.getId());
			// The monitor is keyed by the current log thread id, and the same id goes on the
			// context; the finally block removes it on every path.
			monitor.setMonitorId(logHandle.getLogThread().getCurrentId());
			monitorManager.put(monitor);
			blContext.setDataMap(dataMap);
			blContext.setMonitorId(monitor.getMonitorId());
			blContext.setCreateTime(String.valueOf(new Date().getTime()));
			DataMap<DataField> confMap = new DataMap();
 			confMap.put("logicId", logicId);
			int result = action.execute(blContext,confMap);
			// 0表示远程流程执行成功
			if (result == Constance.DEFAULT_RETURN_VALUE) {
				// The list is read again from the context after execution, so rows are taken from
				// whatever list the flow left in the map.
				errorCodeList=(DataList) blContext.getDataMap().get("errorCodeList");
				for (int i = 0; i < errorCodeList.size(); i++) {
					DataMap errorCodeMap = (DataMap)errorCodeList.get(i);
					ErrorElement errorElement = new ErrorElement();
					errorElement.setErrorCode(errorCodeMap.getElementValue("errorCode"));
					errorElement.setErrorMsg(errorCodeMap.getElementValue("errorMsg"));
					errorElement.setLanguage(errorCodeMap.getElementValue("language"));
					errorElement.setLevel(errorCodeMap.getElementValue("level"));
					errorElement.setChannel(errorCodeMap.getElementValue("channel"));
					errorElement.setSyscode(errorCodeMap.getElementValue("sysCode"));
					// Rows with the same errorCode replace earlier ones, so the last row wins.
					errorMap.put(errorElement.getErrorCode(), errorElement);
				}
			}
		}catch(BaseException e){
			// BaseException goes through ExceptionHandle before logging; the other branch logs the
			// raw exception.
			BaseException ex = ExceptionHandle.handleBaseException(e);
			Trace.log("FLOW", 3, "dubbo调远程flow组件查询错误码表数据出错", ex);
		}catch(Exception e){
			Trace.log("FLOW", 3, "dubbo调远程flow组件查询错误码表数据出错", e);
		}finally{
			if(monitorManager!=null&&monitor!=null){
				monitorManager.remove(monitor);
			}
		}
	}

	public String getLogicId() {
		return logicId;
	}


	public void setLogicId(String logicId) {
		this.logicId = logicId;
	}


	public SystemConf getSystemConf() {
		return systemConf;
	}


	public void setSystemConf(SystemConf systemConf) {
		this.systemConf = systemConf;
	}
	
	
	

}
