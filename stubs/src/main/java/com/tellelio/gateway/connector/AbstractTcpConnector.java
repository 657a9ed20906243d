package com.tellelio.gateway.connector;

import java.util.Map;

/**
 * Stand-in for the platform gateway's TCP connector base: the host's address ("ip"); a subclass
 * does the exchange.
 */
public abstract class AbstractTcpConnector implements IConnector<Map> {

	protected String ip;

	public abstract Object sendAndReceive(Object message) throws Exception;

	public Object sendAndReceive(Object message, Map headMap) throws Exception {
		return sendAndReceive(message);
	}

	public void setIp(String ip) {
		this.ip = ip;
	}
}
