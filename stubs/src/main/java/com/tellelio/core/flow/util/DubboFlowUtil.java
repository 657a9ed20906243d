package com.tellelio.core.flow.util;

import com.tellelio.core.context.BlogicContext;
import com.tellelio.core.data.DataMap;
import com.tellelio.core.exception.BaseException;
import com.tellelio.core.flow.FlowHandle;
import com.tellelio.core.flow.logic.BusinessLogic;
import com.tellelio.core.flow.service.FlowService;
import com.tellelio.core.util.DataMapChangeUtil;
import com.tellelio.core.util.SpringContextsUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the platform's remote flow call from plain data: runs the business logic of the
 * remote flow service logicId on the data and answers with the resulting data. Remote services
 * are beans of the same context here.
 */
public class DubboFlowUtil {

	public static Map<String, Object> execute(Map<String, Object> data, String monitorId, String logicId)
			throws BaseException {
		BusinessLogic logic = ((FlowService) SpringContextsUtil.getRemoteBean(logicId)).getBusinessLogic();
		BlogicContext context = new BlogicContext();
		context.setMonitorId(monitorId);
		context.setLogicCode(logicId);
		DataMap dataMap = ContextMapChangeUtil.changeMapCL2BL(data, logic, logic.getInputParamsList(), false);
		context.setDataMap(dataMap);
		((FlowHandle) SpringContextsUtil.getBean("blFlowHandle")).execute(logic, context);
		Map<String, Object> result = new HashMap<String, Object>();
		DataMapChangeUtil.dataMapToMap(dataMap, result);
		return result;
	}
}
