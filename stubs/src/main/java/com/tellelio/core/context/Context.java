package com.tellelio.core.context;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the platform's common context: the data of a request or logic, the logic it runs
 * (code and dotted path), its monitor id, creation time and a per-request temp map.
 */
public abstract class Context implements IContext {

	private Object dataMap;

	private String logicCode;

	private String logicPath;

	private String monitorId;

	private String createTime;

	private Map<String, Object> tempMap = new HashMap<String, Object>();

	public Object getDataMap() {
		return dataMap;
	}

	protected void setData(Object dataMap) {
		this.dataMap = dataMap;
	}

	public String getLogicCode() {
		return logicCode;
	}

	public void setLogicCode(String logicCode) {
		this.logicCode = logicCode;
	}

	public String getLogicPath() {
		return logicPath;
	}

	public void setLogicPath(String logicPath) {
		this.logicPath = logicPath;
	}

	public String getMonitorId() {
		return monitorId;
	}

	public void setMonitorId(String monitorId) {
		this.monitorId = monitorId;
	}

	public String getCreateTime() {
		return createTime;
	}

	public void setCreateTime(String createTime) {
		this.createTime = createTime;
	}

	public Object getTemp(String name) {
		return tempMap.get(name);
	}

	public void setTemp(String name, Object value) {
		tempMap.put(name, value);
	}

	public Map<String, Object> getTempMap() {
		return tempMap;
	}

	public void setTempMap(Map<String, Object> tempMap) {
		this.tempMap = tempMap;
	}
}
