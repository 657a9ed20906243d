package com.tellelio.es.gateway.connector.connect;

import com.tellelio.gateway.connector.connect.IConnect;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Base64;
import java.util.Map;

/**
 * Stand-in for the platform's HTTP(S) connection: sends the message text to its URL with the
 * method, content type, headers and time-outs given (through a proxy when one is set, with basic
 * proxy authorisation when asked), URL-encoded when the flag is set, and answers the reply's text
 * in the encoding. A reply other than 200 is an error.
 */
public class HttpsConnect implements IConnect {

	private String url;

	private String encoding = "UTF-8";

	private Map<String, String> headMap;

	private String method = "POST";

	private int connectTimeOut;

	private int readTimeOut;

	private boolean proxyAuthor;

	private String proxyIP;

	private int proxyPort = -1;

	private String proxyUser;

	private String proxyPwd;

	private boolean inUse;

	private String contentType = "text/html";

	private boolean URLEncoderFlag;

	private String URLEncoderEncoding;

	public Object sendAndReceive(Object message) throws Exception {
		Proxy proxy = proxyIP == null || proxyIP.length() == 0 ? Proxy.NO_PROXY
				: new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxyIP, proxyPort));
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection(proxy);
		connection.setRequestMethod(method);
		connection.setConnectTimeout(connectTimeOut);
		connection.setReadTimeout(readTimeOut);
		connection.setRequestProperty("Content-Type", contentType + ";charset=" + encoding);
		if (proxyAuthor) {
			connection.setRequestProperty("Proxy-Authorization",
					"Basic " + Base64.getEncoder().encodeToString((proxyUser + ":" + proxyPwd).getBytes("UTF-8")));
		}
		if (headMap != null) {
			for (Map.Entry<String, String> header : headMap.entrySet()) {
				connection.setRequestProperty(header.getKey(), header.getValue());
			}
		}
		String body = String.valueOf(message);
		if (URLEncoderFlag) {
			body = URLEncoder.encode(body, URLEncoderEncoding);
		}
		connection.setDoOutput(true);
		OutputStream out = connection.getOutputStream();
		out.write(body.getBytes(encoding));
		out.close();
		if (connection.getResponseCode() != 200) {
			throw new Exception("HTTP " + connection.getResponseCode() + " from " + url);
		}
		InputStream in = connection.getInputStream();
		try {
			return new String(in.readAllBytes(), encoding);
		} finally {
			in.close();
		}
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public void setEncoding(String encoding) {
		this.encoding = encoding;
	}

	public void setHeadMap(Map<String, String> headMap) {
		this.headMap = headMap;
	}

	public void setMethod(String method) {
		this.method = method;
	}

	public void setConnectTimeOut(int connectTimeOut) {
		this.connectTimeOut = connectTimeOut;
	}

	public void setReadTimeOut(int readTimeOut) {
		this.readTimeOut = readTimeOut;
	}

	public void setProxyAuthor(boolean proxyAuthor) {
		this.proxyAuthor = proxyAuthor;
	}

	public void setProxyIP(String proxyIP) {
		this.proxyIP = proxyIP;
	}

	public void setProxyPort(int proxyPort) {
		this.proxyPort = proxyPort;
	}

	public void setProxyUser(String proxyUser) {
		this.proxyUser = proxyUser;
	}

	public void setProxyPwd(String proxyPwd) {
		this.proxyPwd = proxyPwd;
	}

	public boolean isInUse() {
		return inUse;
	}

	public void setInUse(boolean inUse) {
		this.inUse = inUse;
	}

	public void setContentType(String contentType) {
		this.contentType = contentType;
	}

	public void setURLEncoderFlag(boolean URLEncoderFlag) {
		this.URLEncoderFlag = URLEncoderFlag;
	}

	public void setURLEncoderEncoding(String URLEncoderEncoding) {
		this.URLEncoderEncoding = URLEncoderEncoding;
	}
}
