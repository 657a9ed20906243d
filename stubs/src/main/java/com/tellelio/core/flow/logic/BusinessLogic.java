package com.tellelio.core.flow.logic;

import com.tellelio.core.data.DataElement;
import com.tellelio.core.data.DataField;
import com.tellelio.core.data.DataMap;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the platform's business logic, as a flow file declares it: an id (the bean id, the
 * transaction code), the main flow, named sub-flows and the data dictionary. In the dictionary a
 * list is a map of its row fields; a flow file gives it as "lists": list name to column names
 * separated by "||". "fields" gives plain fields with their default values.
 */
public class BusinessLogic implements ILogic {

	private String id;

	private Flow flow = new Flow();

	private Map<String, Flow> subFlow = new HashMap<String, Flow>();

	private List<String> inputParamsList;

	public DataMap<DataElement> dataDictionary = new DataMap<DataElement>(true);

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public Flow getFlow() {
		return flow;
	}

	public void setSteps(List<Step> steps) {
		flow.setSteps(steps);
	}

	public Map<String, Flow> getSubFlow() {
		return subFlow;
	}

	public void setSubFlow(Map<String, Flow> subFlow) {
		this.subFlow = subFlow;
	}

	/**
	 * The request fields the logic takes; null takes them all.
	 */
	public List<String> getInputParamsList() {
		return inputParamsList;
	}

	public void setInputParamsList(List<String> inputParamsList) {
		this.inputParamsList = inputParamsList;
	}

	public void setLists(Map<String, String> lists) {
		for (Map.Entry<String, String> entry : lists.entrySet()) {
			DataMap<DataField> rowDefine = new DataMap<DataField>();
			rowDefine.setName(entry.getKey());
			for (String column : entry.getValue().split("\\|\\|")) {
				rowDefine.put(column.trim(), new DataField(column.trim()));
			}
			dataDictionary.put(entry.getKey(), rowDefine);
		}
	}

	public void setFields(Map<String, String> fields) {
		for (Map.Entry<String, String> entry : fields.entrySet()) {
			DataField field = new DataField(entry.getKey(), entry.getValue());
			field.setDefaultValue(entry.getValue());
			dataDictionary.put(entry.getKey(), field);
		}
	}
}
