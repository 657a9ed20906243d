package com.tellelio.gateway.action;

import com.tellelio.core.context.BlogicContext;
import com.tellelio.core.data.DataMap;
import com.tellelio.core.exception.BaseException;
import com.tellelio.core.flow.action.AbstractAction;
import com.tellelio.core.util.SpringContextsUtil;
import com.tellelio.gateway.exception.GatewayBusinessException;
import com.tellelio.gateway.service.AbstractService;

/**
 * Stand-in for the platform's gateway action (bean "messageCommAction"): calls the gateway service
 * bean "serviceId" for the transaction "transCode" on the context's data; any other failure
 * ends the step as a gateway error with its message.
 */
public class MessageCommAction extends AbstractAction {

	public int execute(BlogicContext context, DataMap confMap) throws BaseException {
		AbstractService service = (AbstractService) SpringContextsUtil.getBean(confMap.getElementValue("serviceId"));
		try {
			service.execute(new DataMap(true), context.getDataMap(), confMap.getElementValue("transCode"));
		} catch (BaseException e) {
			throw e;
		} catch (Exception e) {
			throw new GatewayBusinessException(e);
		}
		return 0;
	}
}
