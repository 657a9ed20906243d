package com.tellelio.chbank.util;

import com.tellelio.core.log.Trace;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URI;
import java.util.Properties;

import org.apache.commons.io.IOUtils;

/**
 * 公用配置文件读取工具类
 */
public final class CommonPropsUtil {

	private static String path;
	private static Properties props;

	/**
	 * 初始化，读取配置文件内容
	 */
	private synchronized static void initProperties() {
		if (props == null) {
			InputStream in = null;
			props = new Properties();
			// The classpath root URL is cut at WEB-INF. For example, file:/app/WEB-INF/classes/
			// becomes file:/app/WEB-INF/common/common.properties.
			path = CommonPropsUtil.class.getClassLoader().getResource("") + "";
			path = path.split("WEB-INF")[0];
			path += "WEB-INF/common/common.properties";

			try {
				in = new BufferedInputStream(new FileInputStream(new File(
						new URI(path))));
				// On failure props is set back to null, so getProperty logs the failure and the
				// next lookup loads again.
				props.load(in);
			} catch (Exception e) {
				e.printStackTrace();
				props = null;
			} finally {
				IOUtils.closeQuietly(in);
			}
		}
	}

	/***
	 * 查询配置文件某项
	 * 
	 * @param name 配置项关键字
	 * 
	 * @return
	 */
	public synchronized static String getProperty(String name) {
		String value = null;

		// Lookups share the class lock with initProperties, so none sees props while it loads.
		if (props == null) {
			initProperties();
		}

		if (props == null) {
			Trace.log("INTERCEPTOR", 0,
					"读取配置文件common.properties失败！");
		} else {
			value = props.getProperty(name);
		}

		return value;
	}

}
