/*
 * Runs a named sub-flow of the current business logic on a thread pool and returns 0 once the task
 * is handed over, without waiting for it. The sub-flow gets its own context holding a clone of the
 * data map, while the temp map is passed without a clone. The worker thread restores the caller's
 * version, log thread and flume log data, runs the flow through the FlowHandle, and tears that
 * state down in a finally block.
 */
package com.tellelio.chbank.action;

import com.tellelio.core.base.BaseInfo;
import com.tellelio.core.base.IFPBaseManager;
import com.tellelio.core.context.BlogicContext;
import com.tellelio.core.data.DataMap;
import com.tellelio.core.exception.ActionException;
import com.tellelio.core.exception.BaseException;
import com.tellelio.core.flow.FlowHandle;
import com.tellelio.core.flow.logic.BusinessLogic;
import com.tellelio.core.flow.logic.Flow;
import com.tellelio.core.log.FlumeLogInf;
import com.tellelio.core.log.LogHandle;
import com.tellelio.core.log.LogThread;
import com.tellelio.core.log.Trace;
import com.tellelio.core.pool.IThreadPool;
import com.tellelio.core.util.DateUtil;
import com.tellelio.core.util.SpringBeanUtil;

import java.util.Date;
import java.util.Map;

/**
 * @description: 异步逻辑块功能类重新定义
 */
public class AsynFlowAction extends com.tellelio.core.flow.action.AsynFlowAction {


	/**
	 * The logHandle field is used both on the calling thread and inside the worker task.
	 */
	private IThreadPool threadPool;

    private LogHandle logHandle;
    
    private FlowHandle flowHandle;

	@Override
    public int execute(BlogicContext context, DataMap confMap)
            throws BaseException{
        String asynLogicId = confMap.getElementValue("asynFlowId");

        try {
            // The caller's log thread and flume log info are read on the calling thread and
            // captured for the task, which hands them to logHandle before running the flow.
            final LogThread parentLogThread = logHandle.getLogThread();

            // The business logic bean is looked up by the current logic code and version;
            // asynFlowId must name one of its sub-flows.
            BusinessLogic logic = (BusinessLogic) SpringBeanUtil.getInstance().getBean(context.getLogicCode(), IFPBaseManager.getBaseInfo().getVersion());
            Map<String, Flow> subLogicMap = logic.getSubFlow();

            final Flow asynLogic = subLogicMap.get(asynLogicId);

            if (null == asynLogic) {
                throw new ActionException("取得的异步逻辑为空，请检查流程配置文件和加载程序！");
            }

            final BlogicContext asynContext = new BlogicContext();
            asynContext.setDataMap(context.getDataMap().clone());
            asynContext.setLogicCode(context.getLogicCode());

            // The sub-flow path extends the parent's, so path "main" and id "sub1" give
            // "main.sub1".
            asynContext.setLogicPath(context.getLogicPath() + "." + asynLogicId);
            asynContext.setMonitorId(context.getMonitorId());
            asynContext.setTempMap(context.getTempMap());
            asynContext.setCreateTime(DateUtil.getStringToday());

            final FlumeLogInf parentFlumeLogInf = logHandle.getFlumeLogInf();

            final FlowHandle blFlowHandle = flowHandle;
            
            // The version is read now and passed to initRequest inside the task, so the flow runs
            // under the version seen on the calling thread.
            final Long versionNo = IFPBaseManager.getBaseInfo().getVersion();

            threadPool.execute(new Runnable() {
                        @Override
                        public void run() {
                            initRequest(versionNo);

                            logHandle.init(parentLogThread);

                            String flumeReqIp = parentFlumeLogInf.getFlumeReqIP();

                            String flumeReqId = null;
                            String flumePid = null;

                            String flumeCid = logHandle.getFlumeLogCid();

                            // The session id and request IP come from the parent, the caller id
                            // from this thread's log handle, and the request and parent ids are
                            // null.
                            logHandle.setFlumeLogInf(parentFlumeLogInf.getFlumeSessionId(),
                                    asynContext.getLogicCode(),
                                    flumeReqId,
                                    flumeCid,
                                    flumePid,
                                    flumeReqIp,
                                    new Date().getTime());

                            Trace.logDebug("ACTION", "开始执行异步逻辑：{}", new Object[]{asynLogicId});
                            try {
                                blFlowHandle.execute(asynLogic, asynContext);
                                Trace.logInfo("ACTION", "异步线程执行完毕：{}", new Object[]{asynLogicId});
                            } catch (Exception e) {
                                // A sub-flow failure is only logged; the caller has already
                                // returned 0.
                                Trace.logInfo("ACTION", "异步线程执行异常：{}, exception: {}", new Object[]{asynLogicId, e});
                            } finally {
                                Trace.logDebug("ACTION", "结束执行异步逻辑：{}", new Object[]{asynLogicId});
                                if (null != logHandle) {
                                    logHandle.destroy();
                                }

                                // Clearing the base info in finally removes the version set by
                                // initRequest whether the flow succeeded or failed.
                                releaseRequest();
                            }
                        }
                    }
            );
        } catch (ActionException e) {
            // An ActionException, such as the missing sub-flow above, passes through unchanged;
            // other failures are wrapped with the sub-flow id.
            throw e;
        } catch (Exception e) {
            throw new ActionException("异步逻辑块执行异常！" + "asynLogicId ：" + asynLogicId, e);
        }


        return 0;
    }

    protected void initRequest(long versionNo) {
        BaseInfo baseInfo = new BaseInfo();
        baseInfo.setVersion(versionNo);
        IFPBaseManager.putBaseInfo(baseInfo);
    }

    protected void releaseRequest() {
        IFPBaseManager.putBaseInfo(null);
    }

    public LogHandle getLogHandle() {
        return logHandle;
    }

    public void setLogHandle(LogHandle logHandle) {
        this.logHandle = logHandle;
    }

    public FlowHandle getFlowHandle() {
        return flowHandle;
    }

    public void setFlowHandle(FlowHandle flowHandle) {
        this.flowHandle = flowHandle;
    }

    public IThreadPool getThreadPool() {
        return threadPool;
    }

    public void setThreadPool(IThreadPool threadPool) {
        this.threadPool = threadPool;
    }
}
