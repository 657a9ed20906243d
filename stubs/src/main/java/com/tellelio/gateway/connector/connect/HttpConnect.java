package com.tellelio.gateway.connector.connect;

import com.google.gson.Gson;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

/**
 * Stand-in for the platform gateway's HTTP connection: POSTs the message to its URL (a text as it
 * is, anything else as JSON), with the head map as request headers, and answers the reply's text;
 * both in the encoding (UTF-8 unless set). A reply other than 200 is an error.
 */
public class HttpConnect implements IConnect {

	private String url;

	private Map<String, String> headMap;

	private String encoding = "UTF-8";

	private boolean inUse;

	public void setUrl(String url) {
		this.url = url;
	}

	public void setHeadMap(Map<String, String> headMap) {
		this.headMap = headMap;
	}

	public void setEncoding(String encoding) {
		this.encoding = encoding;
	}

	public Object sendAndReceive(Object message) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setRequestMethod("POST");
		connection.setDoOutput(true);
		connection.setRequestProperty("Content-Type", "application/json;charset=" + encoding);
		if (headMap != null) {
			for (Map.Entry<String, String> header : headMap.entrySet()) {
				if (header.getValue() != null) {
					connection.setRequestProperty(header.getKey(), header.getValue());
				}
			}
		}
		String body = message instanceof String ? (String) message : new Gson().toJson(message);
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

	public boolean isInUse() {
		return inUse;
	}

	public void setInUse(boolean inUse) {
		this.inUse = inUse;
	}
}
