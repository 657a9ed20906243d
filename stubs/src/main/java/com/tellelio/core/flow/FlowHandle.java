package com.tellelio.core.flow;

import com.tellelio.core.context.BlogicContext;
import com.tellelio.core.context.Context;
import com.tellelio.core.exception.BaseException;
import com.tellelio.core.exception.FlowException;
import com.tellelio.core.flow.interceptor.processor.IProcessor;
import com.tellelio.core.flow.logic.Flow;
import com.tellelio.core.flow.logic.ILogic;
import com.tellelio.core.flow.logic.Step;
import com.tellelio.core.log.IfpActionLoggerInterface;
import com.tellelio.core.log.Trace;
import com.tellelio.core.util.SpringContextsUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the platform's flow engine (bean "blFlowHandle"): finds a logic by id and runs its
 * flow, step by step, on a business logic context. The result is the last step's return code.
 * Its before-processors run ahead of a logic, its after-processors once the logic has ended; its
 * action logger logs each step that has log settings.
 */
public class FlowHandle {

	private List<IProcessor> beforeProcessors = new ArrayList<IProcessor>();

	private List<IProcessor> afterProcessors = new ArrayList<IProcessor>();

	private IfpActionLoggerInterface actionLogger;

	public ILogic getLogic(String logicId) {
		return (ILogic) SpringContextsUtil.getBean(logicId);
	}

	public String execute(BlogicContext context) throws BaseException {
		return execute(getLogic(context.getLogicCode()), context);
	}

	public String execute(ILogic logic, Context context) throws BaseException {
		String logicPath = context.getLogicPath();
		context.setLogicPath(null == logicPath ? logic.getId() : logicPath + "." + logic.getId());
		for (IProcessor processor : beforeProcessors) {
			processor.process(context);
		}
		try {
			return execute(logic.getFlow(), context);
		} finally {
			for (IProcessor processor : afterProcessors) {
				processor.process(context);
			}
		}
	}

	public String execute(Flow flow, Context context) throws BaseException {
		List<Step> steps = flow.getSteps();
		String result = null;
		int index = 0;
		while (index < steps.size()) {
			Step step = steps.get(index);
			Trace.log("FLOW", 0, "execute step {} of {}", step.getId(), context.getLogicPath());
			int returnCode = run(step, (BlogicContext) context);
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

	private int run(Step step, BlogicContext context) throws BaseException {
		Throwable error = null;
		try {
			return step.getAction().execute(context, step.getConfMap());
		} catch (BaseException e) {
			error = e;
			throw e;
		} catch (RuntimeException e) {
			error = e;
			throw e;
		} finally {
			if (actionLogger != null && step.getLogInfo() != null) {
				actionLogger.log(context, step.getLogInfo(), error);
			}
		}
	}

	public void setBeforeProcessors(List<IProcessor> beforeProcessors) {
		this.beforeProcessors = beforeProcessors;
	}

	public void setAfterProcessors(List<IProcessor> afterProcessors) {
		this.afterProcessors = afterProcessors;
	}

	public void setActionLogger(IfpActionLoggerInterface actionLogger) {
		this.actionLogger = actionLogger;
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
