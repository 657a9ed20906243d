/*
 * Runs a logic's flow after appending the logic id to the context's dotted logic path. When
 * resultFieldDefine is set, it stores the flow's result string in the data map under that name.
 * Any failure is rethrown as a FlowException with code SBEC0001 and the extended logic path.
 */
package com.fm.common.handle;

import com.tellelio.core.context.Context;
import com.tellelio.core.data.DataField;
import com.tellelio.core.data.DataMap;
import com.tellelio.core.exception.BaseException;
import com.tellelio.core.exception.FlowException;
import com.tellelio.core.flow.FlowHandle;
import com.tellelio.core.flow.logic.ILogic;
import com.tellelio.core.log.Trace;
import com.tellelio.core.util.StringUtil;

public class FMFlowHandle extends FlowHandle {
	private String resultFieldDefine;
	
	@Override
	public String execute(ILogic logic, Context context) throws BaseException {
		try {
			String logicPath = context.getLogicPath();
			// Paths nest: logic b run under path a becomes a.b, while a top-level logic starts the
			// path with its own id.
			context.setLogicPath(null == logicPath ? logic.getId() : logicPath + "." + logic.getId());
			Trace.log("FLOW", 0, "start execute logic, name:{}, path:{}", context.getLogicCode(), context.getLogicPath());
			String result = execute(logic.getFlow(), context);
			if(StringUtil.hasText(resultFieldDefine)){
				((DataMap)context.getDataMap()).put(resultFieldDefine, new DataField(resultFieldDefine,result));
			}
			return result;
		} catch (Exception e) {
			throw new FlowException("SBEC0001", "业务逻辑执行异常:" + context.getLogicPath(), e);
		}
	}

	public String getResultFieldDefine() {
		return resultFieldDefine;
	}

	public void setResultFieldDefine(String resultFieldDefine) {
		this.resultFieldDefine = resultFieldDefine;
	}
}
