/*
 * Builds the error code table by running a remote flow, chosen by logicId, through the Dubbo flow
 * action. It then copies each returned row into errorMap, keyed by error code. logicId and
 * systemConf must be set before init runs. For the length of the call, a Monitor is registered
 * with the MonitorManager and is removed in finally. Failures are only logged, leaving the map
 * empty or partly filled.
 */
package com.tellelio.chbank.errorcode;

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
 * 此类是用于网银初始化错误码表执行动态类<br>
 */
public class IFPSyncErrorCodeFactory extends AbstractErrorCodeFactory{

	private SystemConf systemConf;//系统参数类，获取系统标识

	private String logicId;//ifp错误码组件id
	
	
	public void init() {
		MonitorManager monitorManager = (MonitorManager) SpringContextsUtil.getBean("monitorManager");
		Monitor monitor = new Monitor();
		// The map is replaced first, so a failed load leaves an empty table rather than entries
		// from an earlier run.
		errorMap = new HashMap<String, ErrorElement>();
		try {
			LogHandle logHandle = (LogHandle) SpringContextsUtil.getBean("logHandle");
			logHandle.init();
			
			IAction action = (IAction)SpringContextsUtil.getBean(Constance.DUBBO_ACTION);
			FlowService flowService  = (FlowService)SpringContextsUtil.getRemoteBean(logicId);
			BlogicContext blContext = new BlogicContext();
			BusinessLogic businessLogic = flowService.getBusinessLogic();
			// The request data starts from the flow's data dictionary, plus the channel value
			// taken from systemConf.
			DataMap<DataElement> dataMap = businessLogic.dataDictionary.clone();
			dataMap.put("channel", new DataField("channel", (String) this.systemConf.getConfByKey("channel")));
			DataList errorCodeList = new DataList();
			// The dictionary entry is only a row definition, so an empty DataList using it as its
			// template is put in its place for the flow to fill.
			errorCodeList.setDefineMap((DataMap) dataMap.get("errorCodeList"));
			dataMap.put("errorCodeList", errorCodeList);
			monitor.setLogicCode(businessLogic.getId());
			monitor.setMonitorId(logHandle.getLogThread().getCurrentId());
			// The monitor carries the current log thread's id, and that id is passed into the
			// context so the call can be watched for timeout.
			monitorManager.put(monitor);// 同步监控组件，监听当前交易是否超时结束
			blContext.setDataMap(dataMap);
			blContext.setMonitorId(monitor.getMonitorId());
			blContext.setCreateTime(String.valueOf(new Date().getTime()));
			
			DataMap<DataField> confMap = new DataMap<DataField>();
			// The action learns which remote flow to execute from the logicId entry in this map.
			confMap.put("logicId", logicId);
			 int result = action.execute(blContext, confMap);

			 // Any result other than DEFAULT_RETURN_VALUE skips loading without a log entry, so
			 // errorMap stays empty.
			 if(result == Constance.DEFAULT_RETURN_VALUE){
				 // The list is read back from the context rather than reusing the local one, since
				 // the flow's output is what ends up in the data map.
				 errorCodeList = (DataList) blContext.getDataMap().get("errorCodeList");
				 for (int i=0;i<errorCodeList.size();i++){
					 DataMap errorCodeMap = (DataMap)errorCodeList.get(i);
					 ErrorElement errorElement = new ErrorElement();
					 errorElement.setErrorCode(errorCodeMap.getElementValue("errorCode"));
					 errorElement.setErrorMsg(errorCodeMap.getElementValue("errorMsg"));
					 errorElement.setLanguage(errorCodeMap.getElementValue("language"));
					 errorElement.setLevel(errorCodeMap.getElementValue("level"));
					 errorElement.setChannel(errorCodeMap.getElementValue("channel"));
					 errorElement.setSyscode(errorCodeMap.getElementValue("sysCode"));

		             // Rows share one key space: if two rows carry the same code in different
		             // languages or channels, the later row overwrites the earlier one.
		             errorMap.put(errorElement.getErrorCode(), errorElement);
				 }
			 }
		} catch (BaseException e) {
			// Both catch branches only log and return normally, so startup carries on with
			// whatever rows were stored before the failure.
			BaseException ex = ExceptionHandle.handleBaseException(e);
			Trace.log("FLOW", 3, "dubbo调远程flow组件查询错误码表数据出错", ex);
		} catch (Exception e) {
			Trace.log("FLOW", 3, "dubbo调远程flow组件查询错误码表数据出错", e);
		}finally {
			if (monitorManager != null && monitor != null) {
				// Removing the monitor in finally keeps it from staying registered after either
				// success or failure.
				monitorManager.remove(monitor);
			}
		}
		
	}

	/**
	 * 方法名：getLogicId <br>
	 * 方法描述：获取ifp组件id<br>
	 * 参数信息：
	 * @return
	 * String
	 */
	public String getLogicId() {
		return logicId;
	}

	/**
	 * 方法名：setLogicId <br>
	 * 方法描述：设置IFP组件id <br>
	 * 参数信息：
	 * @param logicId void
	 */
	public void setLogicId(String logicId) {
		this.logicId = logicId;
	}



	/**
	 * 方法名：getSystemConf <br>
	 * 方法描述：获取系统设置类<br>
	 * 参数信息：
	 * @return
	 * SystemConf
	 */
	public SystemConf getSystemConf() {
		return systemConf;
	}

	/**
	 * 方法名：setSystemConf <br>
	 * 方法描述：设置系统设置类 <br>
	 * 参数信息：
	 * @param systemConf void
	 */
	public void setSystemConf(SystemConf systemConf) {
		this.systemConf = systemConf;
	}
	

}
