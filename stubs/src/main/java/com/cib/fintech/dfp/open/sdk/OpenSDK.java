package com.cib.fintech.dfp.open.sdk;

import com.cib.fintech.dfp.open.sdk.enums.ReqMethodEnum;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

/**
 * Stand-in for the open platform SDK's gateway call: an HTTP request to the platform's address
 * (system property openapi.url) plus the API path, query parameters in the URL, body parameters
 * as a form; the answer is the reply's text (UTF-8). A reply other than 200 is an error.
 */
public class OpenSDK {

	public static String gateway(String path, ReqMethodEnum method, Map<String, String> headParams,
			Map<String, String> queryParams, Map<String, String> bodyParams) throws Exception {
		String base = System.getProperty("openapi.url", "http://localhost:8090/openapi");
		String query = form(queryParams);
		HttpURLConnection connection = (HttpURLConnection) new URL(base + path + (query.length() > 0 ? "?" + query : ""))
				.openConnection();
		connection.setRequestMethod(method.name());
		if (headParams != null) {
			for (Map.Entry<String, String> header : headParams.entrySet()) {
				connection.setRequestProperty(header.getKey(), header.getValue());
			}
		}
		if (bodyParams != null) {
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
			OutputStream out = connection.getOutputStream();
			out.write(form(bodyParams).getBytes("UTF-8"));
			out.close();
		}
		if (connection.getResponseCode() != 200) {
			throw new Exception("open platform answered " + connection.getResponseCode() + " for " + path);
		}
		InputStream in = connection.getInputStream();
		try {
			return new String(in.readAllBytes(), "UTF-8");
		} finally {
			in.close();
		}
	}

	private static String form(Map<String, String> params) throws Exception {
		StringBuilder form = new StringBuilder();
		if (params != null) {
			for (Map.Entry<String, String> param : params.entrySet()) {
				form.append(form.length() > 0 ? "&" : "").append(URLEncoder.encode(param.getKey(), "UTF-8")).append('=')
						.append(URLEncoder.encode(String.valueOf(param.getValue()), "UTF-8"));
			}
		}
		return form.toString();
	}
}
