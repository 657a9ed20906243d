package com.tellelio.gateway.service;

import com.tellelio.core.data.DataMap;
import com.tellelio.core.util.SpringContextsUtil;
import com.tellelio.gateway.bean.MessageDefine;
import com.tellelio.gateway.connector.IConnector;
import com.tellelio.gateway.formater.IFormater;
import com.tellelio.gateway.processor.AbstractProcessor;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the platform gateway's service: one call of a transaction to a back end. The
 * processor's processSend sees the data; the request definition "&lt;transCode&gt;_send" formats
 * it; beforeSend sees the message; a connector sends it; afterReceive sees the reply text; the
 * response definition "&lt;transCode&gt;_receive" unformats it; processReceive sees the data.
 */
public abstract class AbstractService {

	private AbstractProcessor processor;

	private IFormater formater;

	private List<IConnector> connectorList = new ArrayList<IConnector>();

	@SuppressWarnings("unchecked")
	public void execute(DataMap headMap, DataMap dataMap, String transCode) throws Exception {
		headMap.setElementValue("transCode", transCode);
		processor.processSend(headMap, dataMap);
		Object message = format(headMap, dataMap, transCode);
		String reply = String.valueOf(getIdleConnector().sendAndReceive(message, headMap));
		MessageDefine responseDefine = getResponseDefine(transCode);
		reply = processor.afterReceive(reply, headMap, dataMap, responseDefine);
		unformat(headMap, dataMap, reply, responseDefine);
		processor.processReceive(headMap, dataMap);
	}

	public Object format(Map headMap, Map dataMap, String transCode) throws Exception {
		return format(headMap, dataMap, getRequestDefine(transCode));
	}

	public Object format(Map headMap, Map dataMap, MessageDefine messageDefine) throws Exception {
		Object message = formater.format(headMap, dataMap, messageDefine);
		return processor.beforeSend(message, (DataMap) headMap, (DataMap) dataMap, messageDefine);
	}

	public void unformat(Map headMap, Map dataMap, String recMsg, MessageDefine messageDefine) throws Exception {
		formater.unformat(headMap, dataMap, recMsg, messageDefine);
	}

	public MessageDefine getRequestDefine(String transCode) {
		return (MessageDefine) SpringContextsUtil.getBean(transCode + "_send");
	}

	public MessageDefine getResponseDefine(String transCode) {
		return (MessageDefine) SpringContextsUtil.getBean(transCode + "_receive");
	}

	protected IConnector getIdleConnector() {
		return connectorList.get(0);
	}

	public AbstractProcessor getProcessor() {
		return processor;
	}

	public void setProcessor(AbstractProcessor processor) {
		this.processor = processor;
	}

	public IFormater getFormater() {
		return formater;
	}

	public void setFormater(IFormater formater) {
		this.formater = formater;
	}

	public List<IConnector> getConnectorList() {
		return connectorList;
	}

	public void setConnectorList(List<IConnector> connectorList) {
		this.connectorList = connectorList;
	}
}
