package com.tellelio.gateway.connector;

import com.tellelio.gateway.connector.connect.HttpConnect;
import com.tellelio.gateway.connector.connect.IConnect;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the platform gateway's HTTP connector: the back end's URL (with fullUrl false the
 * transaction code and uriSuffix are appended by subclasses) and encoding, a new connection for
 * every call.
 */
public class HttpConnector<T extends Map> implements IConnector<T> {

	protected String url;

	private boolean fullUrl = true;

	private String uriSuffix = "";

	private String encoding = "UTF-8";

	@SuppressWarnings("unchecked")
	public Object sendAndReceive(Object message, T headMap) throws Exception {
		HttpConnect connect = (HttpConnect) getIdleConnect();
		try {
			Map<String, String> headers = new HashMap<String, String>();
			for (Object key : headMap.keySet()) {
				headers.put(String.valueOf(key), String.valueOf(headMap.get(key)));
			}
			connect.setHeadMap(headers);
			return connect.sendAndReceive(message);
		} finally {
			releaseConnect(connect);
		}
	}

	protected synchronized IConnect getIdleConnect() throws Exception {
		HttpConnect connect = new HttpConnect();
		connect.setUrl(url);
		connect.setEncoding(encoding);
		connect.setInUse(true);
		return connect;
	}

	protected synchronized void releaseConnect(IConnect connect) {
		connect.setInUse(false);
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public void setEncoding(String encoding) {
		this.encoding = encoding;
	}

	public boolean isFullUrl() {
		return fullUrl;
	}

	public void setFullUrl(boolean fullUrl) {
		this.fullUrl = fullUrl;
	}

	public String getUriSuffix() {
		return uriSuffix;
	}

	public void setUriSuffix(String uriSuffix) {
		this.uriSuffix = uriSuffix;
	}
}
