package com.tellelio.core.flow.logic;

import com.tellelio.core.data.DataField;
import com.tellelio.core.data.DataMap;
import com.tellelio.core.flow.action.IAction;
import com.tellelio.core.log.IfpActionLogInfo;

import java.util.HashMap;
import java.util.Map;

/**
 * Host part of the stand-in: one step of a flow, as a flow file declares it. The action runs with
 * the configuration map; "defaults" gives configuration elements a default value; "next" maps a
 * return code to the id of the step to go to ("end" ends the flow). Any other code goes on with
 * the following step. "logInfo" has the step logged by the flow engine's action logger.
 */
public class Step {

	public static final String END = "end";

	private String id;

	private IAction action;

	private Map<String, String> conf = new HashMap<String, String>();

	private Map<String, String> defaults = new HashMap<String, String>();

	private Map<String, String> next = new HashMap<String, String>();

	private IfpActionLogInfo logInfo;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public IAction getAction() {
		return action;
	}

	public void setAction(IAction action) {
		this.action = action;
	}

	public void setConf(Map<String, String> conf) {
		this.conf = conf;
	}

	public void setDefaults(Map<String, String> defaults) {
		this.defaults = defaults;
	}

	public void setNext(Map<String, String> next) {
		this.next = next;
	}

	public IfpActionLogInfo getLogInfo() {
		return logInfo;
	}

	public void setLogInfo(IfpActionLogInfo logInfo) {
		this.logInfo = logInfo;
	}

	/**
	 * The step id that the return code leads to, or null to go on with the following step.
	 */
	public String getNext(int returnCode) {
		return next.get(String.valueOf(returnCode));
	}

	/**
	 * A fresh configuration map for one run of the step.
	 */
	public DataMap<DataField> getConfMap() {
		DataMap<DataField> confMap = new DataMap<DataField>();
		for (Map.Entry<String, String> entry : conf.entrySet()) {
			confMap.put(entry.getKey(), new DataField(entry.getKey(), entry.getValue()));
		}
		for (Map.Entry<String, String> entry : defaults.entrySet()) {
			DataField field = confMap.get(entry.getKey());
			if (field == null) {
				field = new DataField(entry.getKey());
				confMap.put(entry.getKey(), field);
			}
			field.setDefaultValue(entry.getValue());
		}
		return confMap;
	}
}
