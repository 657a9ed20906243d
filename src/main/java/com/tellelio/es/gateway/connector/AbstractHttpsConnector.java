/*
 * Holds the settings an HTTPS connector for map messages needs, each with a setter so it can be
 * injected, and leaves the connecting to subclasses, which read the protected fields.
 */
package com.tellelio.es.gateway.connector;

import com.tellelio.gateway.connector.IConnector;

import java.util.Map;

/**
 * HTTPS连接器基类：地址、编码、请求方法、连接超时、是否URL编码及其编码
 */
public abstract class AbstractHttpsConnector implements IConnector<Map> {

	protected String url;

	protected String encoding = "UTF-8";

	protected String method = "POST";

	protected int connectTimeOut = 60000;

	/**
	 * Off by default; URLEncoderEncoding has no default and stays null until set.
	 */
	protected boolean URLEncoderFlag;

	protected String URLEncoderEncoding;

	public void setUrl(String url) {
		this.url = url;
	}

	public void setEncoding(String encoding) {
		this.encoding = encoding;
	}

	public void setMethod(String method) {
		this.method = method;
	}

	public void setConnectTimeOut(int connectTimeOut) {
		this.connectTimeOut = connectTimeOut;
	}

	public void setURLEncoderFlag(boolean URLEncoderFlag) {
		this.URLEncoderFlag = URLEncoderFlag;
	}

	public void setURLEncoderEncoding(String URLEncoderEncoding) {
		this.URLEncoderEncoding = URLEncoderEncoding;
	}
}
