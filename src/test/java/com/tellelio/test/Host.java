package com.tellelio.test;

import com.google.gson.Gson;
import com.tellelio.web.servlet.TransServlet;

import java.util.Map;

import org.springframework.context.support.GenericXmlApplicationContext;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockServletConfig;

/**
 * The webapp as the host runs it: the project's Spring XML with the flow files under
 * src/test/resources/flows, and the *.do entry.
 */
public class Host {

	private static GenericXmlApplicationContext context;

	public static synchronized GenericXmlApplicationContext context() {
		if (context == null) {
			context = new GenericXmlApplicationContext("classpath:applicationContext.xml", "classpath:flows/*.xml");
		}
		return context;
	}

	/**
	 * POSTs a JSON body to /transCode.do and returns the JSON reply.
	 */
	@SuppressWarnings("unchecked")
	public static Map<String, Object> post(String transCode, String json) throws Exception {
		context();
		MockHttpServletRequest request = new MockHttpServletRequest("POST", "/" + transCode + ".do");
		request.setContentType("application/json");
		request.setContent(json.getBytes("UTF-8"));
		MockHttpServletResponse response = new MockHttpServletResponse();
		TransServlet servlet = new TransServlet();
		MockServletConfig config = new MockServletConfig();
		config.addInitParameter("sessionName", "ebank");
		servlet.init(config);
		servlet.service(request, response);
		return new Gson().fromJson(response.getContentAsString(), Map.class);
	}
}
