package com.tellelio.core.flow.action;

import com.tellelio.core.context.BlogicContext;
import com.tellelio.core.data.DataMap;
import com.tellelio.core.exception.BaseException;
import com.tellelio.core.flow.FlowHandle;
import com.tellelio.core.flow.service.FlowService;
import com.tellelio.core.util.SpringContextsUtil;

/**
 * Stand-in for the platform's remote flow call (bean "dubboFlowAction"): runs the business logic of
 * the remote flow service named by the configuration element logicId on the caller's context.
 * Remote services are beans of the same Spring context here.
 */
public class DubboFlowAction extends AbstractAction {

	private FlowHandle flowHandle;

	public int execute(BlogicContext context, DataMap confMap) throws BaseException {
		FlowService flowService = (FlowService) SpringContextsUtil.getRemoteBean(confMap.getElementValue("logicId"));
		flowHandle.execute(flowService.getBusinessLogic(), context);
		return 0;
	}

	public void setFlowHandle(FlowHandle flowHandle) {
		this.flowHandle = flowHandle;
	}
}
