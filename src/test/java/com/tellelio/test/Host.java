/*
 * Runs transactions the way the webapp does, against one Spring context built lazily and shared by
 * all callers. The request helpers build a POST to /<transCode>.do, post adds a JSON body, and
 * send passes the request through a freshly initialized TransServlet. The post helper then parses
 * the reply text with Gson into a Map.
 */
package com.tellelio.test;

import com.google.gson.Gson;
import com.tellelio.web.servlet.TransServlet;

import java.util.Map;

import org.springframework.context.support.GenericXmlApplicationContext;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockServletConfig;

/**
 * The webapp as the host runs it: the project's Spring XML with the README's example flow
 * (src/test/resources/flows) and the tests' own flows and chains (testflows), and the *.do entry.
 */
public class Host {

	private static GenericXmlApplicationContext context;

	/**
	 * Synchronized so that two first callers cannot both build a context.
	 */
	public static synchronized GenericXmlApplicationContext context() {
		if (context == null) {
			context = new GenericXmlApplicationContext("classpath:applicationContext.xml", "classpath:flows/*.xml",
					"classpath:testflows/*.xml");
		}
		return context;
	}

	/**
	 * POSTs a JSON body to /transCode.do and returns the JSON reply.
	 */
	@SuppressWarnings("unchecked")
	public static Map<String, Object> post(String transCode, String json) throws Exception {
		MockHttpServletRequest request = request(transCode);
		request.setContentType("application/json");
		request.setContent(json.getBytes("UTF-8"));
		return new Gson().fromJson(send(request).getContentAsString(), Map.class);
	}

	public static MockHttpServletRequest request(String transCode) {
		MockHttpServletRequest request = new MockHttpServletRequest("POST", "/" + transCode + ".do");
		// The servlet path becomes the whole URI, for example "/batchPay.do", because the mock
		// otherwise leaves it empty.
		request.setServletPath(request.getRequestURI());
		return request;
	}

	/**
	 * A multipart/form-data request: a file part named "file" and form fields (name, value, ...).
	 */
	public static MockHttpServletRequest multipart(String transCode, String fileName, byte[] file, String... fields)
			throws Exception {
		String boundary = "----chbankBoundary";
		java.io.ByteArrayOutputStream body = new java.io.ByteArrayOutputStream();
		// Fields come as name, value pairs, so an odd count makes fields[i + 1] run past the end
		// of the array.
		for (int i = 0; i < fields.length; i += 2) {
			body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + fields[i] + "\"\r\n\r\n"
					+ fields[i + 1] + "\r\n").getBytes("UTF-8"));
		}
		// The file part always comes after the form fields.
		body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + fileName
				+ "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes("UTF-8"));
		body.write(file);
		// The closing delimiter is the boundary with a trailing "--".
		body.write(("\r\n--" + boundary + "--\r\n").getBytes("UTF-8"));
		MockHttpServletRequest request = request(transCode);
		request.setContentType("multipart/form-data; boundary=" + boundary);
		request.setContent(body.toByteArray());
		return request;
	}

	public static MockHttpServletResponse send(MockHttpServletRequest request) throws Exception {
		// Builds the shared context before the servlet is initialized.
		context();
		MockHttpServletResponse response = new MockHttpServletResponse();
		// A new servlet for each request, so no servlet state carries from one call to the next.
		TransServlet servlet = new TransServlet();
		MockServletConfig config = new MockServletConfig();
		config.addInitParameter("sessionName", "ebank");
		servlet.init(config);
		servlet.service(request, response);
		return response;
	}
}
