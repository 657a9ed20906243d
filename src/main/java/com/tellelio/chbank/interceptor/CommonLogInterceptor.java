/*
 * Records an operation log entry through a remote flow at the start and at the end of each
 * request. preHandle gathers identifiers and the request text into a map with operationFlag "0".
 * afterCompletion sends operationFlag "1", a status taken from the body's errorCode, and the
 * response text. Both pass their map to operatorLog, which attaches the latest Flume cid and
 * registers a Monitor. It then runs the logic id below through DubboFlowUtil, and it logs but does
 * not rethrow a BaseException.
 */
package com.tellelio.chbank.interceptor;

import com.tellelio.core.base.IFPBaseManager;
import com.tellelio.core.context.ClogicContext;
import com.tellelio.core.context.IContext;
import com.tellelio.core.exception.BaseException;
import com.tellelio.core.flow.util.DubboFlowUtil;
import com.tellelio.core.log.FlumeLogInf;
import com.tellelio.core.log.LogHandle;
import com.tellelio.core.log.Trace;
import com.tellelio.core.monitor.Monitor;
import com.tellelio.core.monitor.MonitorManager;
import com.tellelio.core.session.SessionManager;
import com.tellelio.core.util.IpUtils;
import com.tellelio.core.util.SpringContextsUtil;
import com.tellelio.core.util.StringUtil;
import com.tellelio.web.interceptor.IFPInterceptorAdapter;

import java.util.HashMap;
import java.util.Map;

import org.springframework.util.StringUtils;

public class CommonLogInterceptor extends IFPInterceptorAdapter {
    // 操作日志记录
    private static String operatorLogicId = "BAS080401";
    private static String logicKey = "logicId";
    private static String srcSystemKey = "srcSystemID";
    /**
     * Static and fetched lazily on the first operatorLog call, then shared by all instances.
     */
    private static MonitorManager monitorManager;
    /**
     * Looked up from the Spring context when the interceptor is constructed, so the bean must
     * already exist then.
     */
    private SessionManager sessionManager = (SessionManager) SpringContextsUtil.getBean("sessionManager");


    public void preHandle(IContext context) throws BaseException {
        ClogicContext c = (ClogicContext) context;

        String transId = (String) c.getValue("transId");
        String cstNo = (String) c.getValue("cstNo");
        String clientIP = (String) c.getValue("params_client_ip");
        String transCode = c.getTransCode();
        String eCIFID = (String) c.getValue("eCIFID");
        // When eCIFID is null or blank, the value falls back to the "sessionId" entry of the
        // session manager's map.
        if (!StringUtils.hasText(eCIFID)) {
            Map<String, String> sessionMap = sessionManager.getSessions();
            eCIFID = sessionMap.get("sessionId");
        }
        String operatorTime = c.getCreateTime();
    	String errorCode=(String)c.getValue("errorCode");
        String reqId=(String)c.getValue("reqId");
        String cid = (String)c.getValue("cid");
        String pcid = (String)c.getValue("pcid");


        Map<String, Object> blogicDataMap = new HashMap<String, Object>();
        // Fixed source system and channel values and the logic id go under their keys;
        // operatorLog's error handler treats operationFlag "0" as the insert case.
        blogicDataMap.put(srcSystemKey, "CCB");
        blogicDataMap.put(logicKey, operatorLogicId);
        blogicDataMap.put("operationFlag", "0");
        blogicDataMap.put("cstNo", cstNo);
        blogicDataMap.put("flowNo", transId);
        blogicDataMap.put("channelId", "CB");
        blogicDataMap.put("transCode", transCode);
        blogicDataMap.put("reqTime", operatorTime);
        // The whole request data map is logged as its toString text.
        blogicDataMap.put("reqText", c.getDataMap().toString());
        blogicDataMap.put("channelIP", clientIP);
        blogicDataMap.put("reqId",reqId);
        blogicDataMap.put("cid",cid);
        blogicDataMap.put("pcid",pcid);
        // operatorLog may replace cid with the cid of the most recent Flume log entry.
        operatorLog(blogicDataMap);

        String status =(String) blogicDataMap.get("status");
        if ("0".equals(status)) {
        }
    }


    public void afterCompletion(IContext context, BaseException exception) throws BaseException {
        ClogicContext c = (ClogicContext) context;
        String transId = (String) c.getValue("transId");
        Map<String,Object> dataMap = (Map<String,Object>)c.getDataMap();
        Map<String, Object> bodyRsult = (Map<String, Object>)dataMap.get("body"); 
        // Requires a "body" map in the context data; without one, this line throws
        // NullPointerException.
        String errorCode =(String)bodyRsult.get("errorCode");
        String errorMsg =(String)bodyRsult.get("errorMsg");
        String operatorTime = c.getCreateTime();
        Map<String, Object> blogicDataMap = new HashMap<String, Object>();
        blogicDataMap.put(srcSystemKey, "CCB");
        blogicDataMap.put(logicKey, operatorLogicId);
        blogicDataMap.put("operationFlag", "1");
        // A null, blank or "0" code becomes "00000000"; any other code, e.g. "E1001", is logged as
        // is.
        if ("0".equals(errorCode)||StringUtils.hasText(errorCode)==false) {
        	errorCode = "00000000";
        }
        blogicDataMap.put("status", errorCode);
        blogicDataMap.put("flowNo", transId);
        // The response time uses the context creation time, the same source as reqTime in
        // preHandle.
        blogicDataMap.put("repTime", operatorTime);
        blogicDataMap.put("repText", c.getDataMap().toString());
        operatorLog(blogicDataMap);
    }


    /**
     * 记录流水登记或者更新流水信息
     *
     * @param blogicDataMap
     * @throws BaseException
     */
    public void operatorLog(Map<String, Object> blogicDataMap) throws BaseException {

        // The bean is looked up again on every call.
        LogHandle logHandle = (LogHandle) SpringContextsUtil.getBean("logHandle");
        // Takes the last entry of the log thread's Flume list; when that list is empty, the cid
        // the caller put stays.
        if (logHandle.getLogThread().getFlumeLogInfList().size()>0){
        	FlumeLogInf fli=logHandle.getLogThread().getFlumeLogInfList().get(logHandle.getLogThread().getFlumeLogInfList().size()-1);
        	blogicDataMap.put("cid",fli.getFlumeCid());
        }

        // Host address, app name, current millis and 7 random characters; two calls in the same
        // millisecond still differ in the random suffix.
        String flumeCid =  IpUtils.getHostAddress()+logHandle.getAppName()
                 +String.valueOf(System.currentTimeMillis()) +StringUtil.generateRandomString(7);
        Monitor monitor = new Monitor();
        monitor.setLogicCode((String) blogicDataMap.get(logicKey));
        // 操作流水的monitorId和flumeCid相同
        monitor.setMonitorId(flumeCid);
        if(null==monitorManager){
        monitorManager = (MonitorManager) SpringContextsUtil.getBean("monitorManager");
        }
        // Registered before the flow runs, under the same id that is passed to
        // DubboFlowUtil.execute.
        monitorManager.put(monitor);
        
        try {
            // If execute throws, the assignment is skipped, so the catch block reads operationFlag
            // from the map as passed in.
            blogicDataMap = DubboFlowUtil.execute(blogicDataMap, monitor.getMonitorId(), (String) blogicDataMap.get(logicKey));
            if(null != IFPBaseManager.getBaseInfo()){
                Trace.log("FLOW", 1, "IFPBaseManager.getBaseInfo()-22-" + IFPBaseManager.getBaseInfo().getVersion());
            }else{
                Trace.log("FLOW", 2, "IFPBaseManager.getBaseInfo() is null");
            }

        } catch (BaseException e) {
            // Only a BaseException is caught, and it is logged at level 2 with a message chosen by
            // operationFlag; other exceptions propagate to the caller.
            if ("0".equals(blogicDataMap.get("operationFlag"))) {
                Trace.log("FLOW", 2, "插入日志文件失败 error msg:-->" + e.getMessage());
            } else if ("1".equals(blogicDataMap.get("operationFlag"))) {
                Trace.log("FLOW", 2, "更新日志文件失败 error msg:-->" + e.getMessage());
            } else {
                Trace.log("FLOW", 2, "操作日志位置错误 error msg:-->" + e.getMessage());
            }
        }
    }
}
