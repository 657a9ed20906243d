package com.tellelio.web.interceptor;

import com.tellelio.core.context.BlogicContext;
import com.tellelio.core.context.ClogicContext;
import com.tellelio.core.context.IContext;
import com.tellelio.core.data.DataMap;
import com.tellelio.core.exception.BaseException;
import com.tellelio.core.exception.InterceptorException;
import com.tellelio.core.flow.FlowHandle;
import com.tellelio.core.flow.logic.BusinessLogic;
import com.tellelio.core.flow.util.ContextMapChangeUtil;
import com.tellelio.core.util.DataMapChangeUtil;
import com.tellelio.core.util.SpringContextsUtil;

import java.util.Map;

/**
 * Stand-in for the platform's last interceptor: runs the business logic whose id is the
 * transaction code on a business logic context made from the request data, and hands the data
 * map back into the request data, also when the flow ended with an error.
 */
public class BlogicInterceptor extends IFPInterceptorAdapter {

	private FlowHandle flowHandle;

	@SuppressWarnings("unchecked")
	public void preHandle(IContext context) throws BaseException {
		ClogicContext clContext = (ClogicContext) context;
		String transCode = clContext.getTransCode();
		if (!SpringContextsUtil.containsBean(transCode)) {
			throw new InterceptorException("交易不存在:" + transCode);
		}
		BusinessLogic logic = (BusinessLogic) flowHandle.getLogic(transCode);
		BlogicContext blContext = new BlogicContext();
		blContext.setLogicCode(transCode);
		blContext.setMonitorId(clContext.getMonitorId());
		blContext.setCreateTime(clContext.getCreateTime());
		Map<String, Object> data = (Map<String, Object>) clContext.getDataMap();
		DataMap dataMap = ContextMapChangeUtil.changeMapCL2BL(data, logic, logic.getInputParamsList(), false);
		blContext.setDataMap(dataMap);
		try {
			flowHandle.execute(logic, blContext);
		} finally {
			DataMapChangeUtil.dataMapToMap(dataMap, data);
		}
	}

	public void setFlowHandle(FlowHandle flowHandle) {
		this.flowHandle = flowHandle;
	}
}
