package com.tellelio.core.flow;

import com.tellelio.core.context.BlogicContext;
import com.tellelio.core.context.Context;
import com.tellelio.core.exception.BaseException;
import com.tellelio.core.exception.FlowException;
import com.tellelio.core.flow.logic.Flow;
import com.tellelio.core.flow.logic.ILogic;
import com.tellelio.core.flow.logic.Step;
import com.tellelio.core.log.Trace;
import com.tellelio.core.util.SpringContextsUtil;

import java.util.List;

/**
 * Stand-in for the platform's flow engine (bean "blFlowHandle"): finds a logic by id and runs its
 * flow, step by step, on a business logic context. The result is the last step's return code.
 */
public class FlowHandle {

	public ILogic getLogic(String logicId) {
		return (ILogic) SpringContextsUtil.getBean(logicId);
	}

	public String execute(BlogicContext context) throws BaseException {
		return execute(getLogic(context.getLogicCode()), context);
	}

	public String execute(ILogic logic, Context context) throws BaseException {
		String logicPath = context.getLogicPath();
		context.setLogicPath(null == logicPath ? logic.getId() : logicPath + "." + logic.getId());
		return execute(logic.getFlow(), context);
	}

	public String execute(Flow flow, Context context) throws BaseException {
		List<Step> steps = flow.getSteps();
		String result = null;
		int index = 0;
		while (index < steps.size()) {
			Step step = steps.get(index);
			Trace.log("FLOW", 0, "execute step {} of {}", step.getId(), context.getLogicPath());
			int returnCode = step.getAction().execute((BlogicContext) context, step.getConfMap());
			result = String.valueOf(returnCode);
			String next = step.getNext(returnCode);
			if (next == null) {
				index++;
			} else if (Step.END.equals(next)) {
				break;
			} else {
				index = indexOf(steps, next);
			}
		}
		return result;
	}

	private int indexOf(List<Step> steps, String stepId) throws FlowException {
		for (int i = 0; i < steps.size(); i++) {
			if (stepId.equals(steps.get(i).getId())) {
				return i;
			}
		}
		throw new FlowException("流程步骤不存在:" + stepId);
	}
}
