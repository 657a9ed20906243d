package com.tellelio.core.util;

import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

/**
 * Stand-in for the platform's bean lookup: the application context it is declared in hands itself
 * over, and beans are found by name. Remote (Dubbo) services are beans of the same context here.
 */
public class SpringContextsUtil implements ApplicationContextAware {

	private static ApplicationContext applicationContext;

	public void setApplicationContext(ApplicationContext context) throws BeansException {
		applicationContext = context;
	}

	public static Object getBean(String name) {
		return applicationContext.getBean(name);
	}

	public static <T> T getBean(String name, Class<T> type) {
		return applicationContext.getBean(name, type);
	}

	public static Object getRemoteBean(String name) {
		return applicationContext.getBean(name);
	}

	public static boolean containsBean(String name) {
		return applicationContext.containsBean(name);
	}
}
