/*
 * Base for report file generators. formatData and createFile return null unless a subclass
 * overrides them, and getWebRootPath reads the web root path from the "systemConf" Spring bean.
 */
package com.tellelio.chbank.util;

import com.tellelio.core.base.SystemConf;
import com.tellelio.core.context.IContext;
import com.tellelio.core.log.Trace;
import com.tellelio.core.util.SpringContextsUtil;

import java.io.OutputStream;
import java.util.HashMap;

public abstract class AbstractFileHandle {
	
	
	/**
	 * 格式化数据
	 * @param iContext
	 * @return
	 */
	public HashMap<String, String> formatData(IContext iContext) throws Exception{
		return null;
	}
	
	/**
	 * 生成报表文件
	 * 
	 * @param dataMap 报文数据
	 * @param responseOutputStream 响应输出流
	 * @return
	 */
	public Object createFile(HashMap<String, String> dataMap, OutputStream responseOutputStream){
		return null;
	}
	
	
	/**
	 * 获取Web项目的工作根路径
	 * 
	 * @return
	 */
	public String getWebRootPath() {
		String webRootPath = "";
		// Any failure, including a missing bean, is logged and gives the empty string rather than
		// an exception.
		try {
			SystemConf systemConf = (SystemConf)SpringContextsUtil.getBean("systemConf");
			webRootPath = systemConf.getWebRootPath();
		} catch (Exception e) {
			// 输出日志，异常时返回空字符串
			Trace.log("MESSAGE", 3, "", e);
        }
		return webRootPath;
	}

}
