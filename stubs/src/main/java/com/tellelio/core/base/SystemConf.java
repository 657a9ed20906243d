package com.tellelio.core.base;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletContext;

import org.springframework.web.context.ServletContextAware;

/**
 * Stand-in for the platform's system configuration (bean "systemConf"): the web application's
 * root path (ending with a separator; the webapp's directory unless configured) and named
 * configuration entries (texts or maps).
 */
public class SystemConf implements ServletContextAware {

	private String webRootPath;

	private Map<String, Object> confMap = new HashMap<String, Object>();

	public String getWebRootPath() {
		return webRootPath;
	}

	public void setWebRootPath(String webRootPath) {
		this.webRootPath = webRootPath;
	}

	public void setServletContext(ServletContext servletContext) {
		String realPath = servletContext.getRealPath("/");
		if ((webRootPath == null || webRootPath.length() == 0) && realPath != null) {
			webRootPath = realPath.endsWith("/") ? realPath : realPath + "/";
		}
	}

	public Map<String, Object> getConfMap() {
		return confMap;
	}

	public void setConfMap(Map<String, Object> confMap) {
		this.confMap = confMap;
	}

	public Object getConfByKey(String key) {
		return confMap.get(key);
	}

	public String getStringConfByKey(String key, String defaultValue) {
		Object value = confMap.get(key);
		return value == null ? defaultValue : value.toString();
	}
}
