/*
 * Runs a remote business flow, found by logic id, on the current request's data and merges its
 * results back into the request context. exceDubboFlow converts the context data to the flow's
 * declared inputs, then runs the normal flow action with the logic id in a config map. It then
 * copies the resulting data map into the context. A BaseException passes through ExceptionHandle
 * and is rethrown, and any other exception is wrapped in an InterceptorException.
 */
package com.tellelio.chbank.interceptor;

import com.tellelio.core.context.BlogicContext;
import com.tellelio.core.context.ClogicContext;
import com.tellelio.core.data.DataField;
import com.tellelio.core.data.DataMap;
import com.tellelio.core.exception.BaseException;
import com.tellelio.core.exception.InterceptorException;
import com.tellelio.core.flow.action.IAction;
import com.tellelio.core.flow.logic.BusinessLogic;
import com.tellelio.core.flow.service.FlowService;
import com.tellelio.core.flow.util.ContextMapChangeUtil;
import com.tellelio.core.handle.ExceptionHandle;
import com.tellelio.core.log.Trace;
import com.tellelio.core.util.DataMapChangeUtil;
import com.tellelio.core.util.SpringContextsUtil;
import com.tellelio.web.interceptor.DubboFlowInterceptor;
import com.tellelio.web.interceptor.IFPInterceptorAdapter;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * @Description: 处理记录组件相关的拦截器
 *
 */

public class DubboInterceptor extends IFPInterceptorAdapter {
    /**
     * Both actions are looked up from Spring when an instance is constructed; exceDubboFlow uses
     * only actionNormal.
     */
    private final IAction actionFuse = (IAction) SpringContextsUtil.getBean("hystrixDubboFlowAction");
    private final IAction actionNormal = (IAction) SpringContextsUtil.getBean("dubboFlowAction");

    protected DubboFlowInterceptor dubboFlowInterceptor;
    private String useFuse;


    /**
     *
     * 调用flowAction执行并进行结果封装
     *
     * @param clContext 请求报文上下文
     * @param logicId 远程流程id
     * @throws BaseException
     */
    @SuppressWarnings("unchecked")
    protected void exceDubboFlow(ClogicContext clContext, String logicId) throws BaseException {
        BlogicContext blContext = new BlogicContext();
        DataMap<DataField> confMap = new DataMap<DataField>();
        try {
            // Reuses the caller's monitor id, and the creation time is the current epoch millis as
            // a string.
            blContext.setMonitorId(clContext.getMonitorId());
            blContext.setCreateTime(String.valueOf(new Date().getTime()));
            // The flow service is fetched as a remote bean named by logicId, and its BusinessLogic
            // supplies the input parameter list used for conversion.
            FlowService flowService = (FlowService) SpringContextsUtil.getRemoteBean(logicId);
            BusinessLogic businessLogic = flowService.getBusinessLogic();
            DataMap dataMap = ContextMapChangeUtil.changeMapCL2BL((Map<String, Object>) clContext.getDataMap(), businessLogic,
                    businessLogic.getInputParamsList(), false);
            blContext.setDataMap(dataMap);
            confMap.put("logicId", logicId);
            // The action runs with the same dataMap instance that is read afterwards, so the
            // results are whatever the action leaves in that map.
            actionNormal.execute(blContext, confMap);
            Map<String, Object> resultMap = new HashMap<String, Object>();
            DataMapChangeUtil.dataMapToMap(dataMap, resultMap);
            ((Map<String, Object>) clContext.getDataMap()).putAll(resultMap);
        } catch (BaseException e) {
            // Logged at level 3 and rethrown in handled form, so callers see only a BaseException
            // or an InterceptorException.
            BaseException ex = ExceptionHandle.handleBaseException(e);
            Trace.log("FLOW", 3, "dubbo调远程记录组件出错:", ex);
            throw ex;
        } catch (Exception e) {
            Trace.log("FLOW", 3, "dubbo调远程记录组件出错:", e);
            throw new InterceptorException(e);
        }
    }

    public DubboFlowInterceptor getDubboFlowInterceptor() {
        return dubboFlowInterceptor;
    }

    public void setDubboFlowInterceptor(DubboFlowInterceptor dubboFlowInterceptor) {
        this.dubboFlowInterceptor = dubboFlowInterceptor;
    }

    public String getUseFuse() {
        return useFuse;
    }

    public void setUseFuse(String useFuse) {
        this.useFuse = useFuse;
    }
}
