package com.tellelio.core.util;

/**
 * Stand-in for the platform's versioned bean lookup. Flow files hold one version of each logic,
 * so every version finds the same bean.
 */
public class SpringBeanUtil {

	private static final SpringBeanUtil INSTANCE = new SpringBeanUtil();

	public static SpringBeanUtil getInstance() {
		return INSTANCE;
	}

	public Object getBean(String name, Long version) {
		return SpringContextsUtil.getBean(name);
	}
}
