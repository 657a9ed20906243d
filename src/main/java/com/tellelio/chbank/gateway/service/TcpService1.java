/*
 * TCP gateway service that hands out connectors in round-robin order. Before it formats a request,
 * it lets the HxProcessor adjust the maps. It also stores the expected response length in headMap
 * as receiveMsgLen.
 */
package com.tellelio.chbank.gateway.service;

import com.tellelio.chbank.gateway.processor.HxProcessor;
import com.tellelio.core.data.DataField;
import com.tellelio.gateway.bean.MessageDefine;
import com.tellelio.gateway.connector.IConnector;
import com.tellelio.gateway.service.AbstractService;

import java.util.List;
import java.util.Map;

/**
 * Tcp服务实现类
 */
public class TcpService1 extends AbstractService {

    /**
     * Next slot in the connector list; it is read and advanced only while holding the lock on this
     * service, so concurrent callers get distinct positions.
     */
    private int index = 0;

    protected IConnector getIdleConnector() {
        List<IConnector> connectorList = getConnectorList();
        if (null != connectorList) {
            // 轮询选取连接
            synchronized (this) {
                // Wraps to 0 past the end, which also covers a list that shrank since the last
                // call; with 3 connectors, calls return 0, 1, 2, 0. An empty list makes get throw.
                if (index >= connectorList.size()) {
                    index = 0;
                }
                return connectorList.get(index++);
            }
        }
        return null;
    }

    @SuppressWarnings("rawtypes")
	@Override
    public Object format(Map headMap, Map dataMap, String transCode) throws Exception {
        MessageDefine messageDefine = getRequestDefine(transCode);
        HxProcessor hxProcessor = (HxProcessor) getProcessor();
        hxProcessor.processSend(headMap, dataMap, messageDefine);
        MessageDefine responseDefine = getResponseDefine(transCode);
        // The length comes from the response definition of the same transCode and is stored as a
        // string DataField.
        headMap.put("receiveMsgLen", new DataField("receiveMsgLen", String.valueOf(responseDefine.countMsgLen())));
        return super.format(headMap, dataMap, transCode);
    }
}
