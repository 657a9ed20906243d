package com.tellelio.web.servlet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.servlet.ServletContext;

import org.springframework.web.context.ConfigurableWebApplicationContext;
import org.springframework.web.context.ContextLoaderListener;

/**
 * Host part of the stand-in: loads the webapp's Spring XML and, when the system property
 * ifp.flows names a directory, every flow file (*.xml) in it into the same context.
 */
public class IFPContextLoaderListener extends ContextLoaderListener {

	protected void customizeContext(ServletContext servletContext, ConfigurableWebApplicationContext context) {
		super.customizeContext(servletContext, context);
		String flows = System.getProperty("ifp.flows");
		if (flows != null && flows.trim().length() > 0) {
			List<String> locations = new ArrayList<String>(Arrays.asList(context.getConfigLocations()));
			locations.add("file:" + flows.trim() + "/*.xml");
			context.setConfigLocations(locations.toArray(new String[0]));
		}
	}
}
