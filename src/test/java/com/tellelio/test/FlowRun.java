package com.tellelio.test;

import com.tellelio.core.context.BlogicContext;
import com.tellelio.core.data.DataList;
import com.tellelio.core.data.DataMap;
import com.tellelio.core.exception.BaseException;
import com.tellelio.core.flow.FlowHandle;
import com.tellelio.core.flow.action.IAction;
import com.tellelio.core.flow.logic.BusinessLogic;
import com.tellelio.core.flow.logic.Step;
import com.tellelio.core.flow.util.ContextMapChangeUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One action of applicationContext.xml run as a one-step flow by the flow engine, on a data map
 * made from request data the way the host makes it.
 */
public class FlowRun {

	private final String action;

	private final Map<String, String> conf = new HashMap<String, String>();

	private final Map<String, String> defaults = new HashMap<String, String>();

	private final Map<String, String> lists = new HashMap<String, String>();

	private final Map<String, String> fields = new HashMap<String, String>();

	private final Map<String, Object> request = new HashMap<String, Object>();

	/**
	 * data and code hold the outcome of the last execute().
	 */
	public DataMap data;

	public int code;

	public FlowRun(String action) {
		this.action = action;
	}

	/** Configuration elements: name, value, name, value, ... */
	public FlowRun conf(String... pairs) {
		// Pairs must come in even numbers; an odd count throws ArrayIndexOutOfBoundsException.
		for (int i = 0; i < pairs.length; i += 2) {
			conf.put(pairs[i], pairs[i + 1]);
		}
		return this;
	}

	public FlowRun confDefault(String name, String value) {
		defaults.put(name, value);
		return this;
	}

	/** Request fields: name, value, name, value, ... */
	public FlowRun field(String... pairs) {
		for (int i = 0; i < pairs.length; i += 2) {
			request.put(pairs[i], pairs[i + 1]);
		}
		return this;
	}

	/** A field of the data dictionary with its default value. */
	public FlowRun fieldDefault(String name, String value) {
		fields.put(name, value);
		return this;
	}

	/** A list of the data dictionary, its columns separated by "||"; it starts empty. */
	public FlowRun list(String name, String columns) {
		lists.put(name, columns);
		return this;
	}

	/** A request row of the list: column, value, column, value, ... */
	@SuppressWarnings("unchecked")
	public FlowRun row(String list, String... pairs) {
		// Rows build up under the list name; a plain field with the same name would fail the cast.
		List<Object> rows = (List<Object>) request.get(list);
		if (rows == null) {
			rows = new ArrayList<Object>();
			request.put(list, rows);
		}
		Map<String, Object> row = new HashMap<String, Object>();
		for (int i = 0; i < pairs.length; i += 2) {
			row.put(pairs[i], pairs[i + 1]);
		}
		rows.add(row);
		return this;
	}

	public FlowRun execute() throws BaseException {
		Step step = new Step();
		step.setId(action);
		step.setAction((IAction) Host.context().getBean(action));
		step.setConf(conf);
		step.setDefaults(defaults);
		BusinessLogic logic = new BusinessLogic();
		logic.setId("test");
		logic.setLists(lists);
		logic.setFields(fields);
		logic.setSteps(Collections.singletonList(step));
		// The request map becomes a data map shaped by the declared lists and fields, as the host
		// would build it.
		data = ContextMapChangeUtil.changeMapCL2BL(request, logic, null, false);
		BlogicContext context = new BlogicContext();
		context.setLogicCode("test");
		context.setDataMap(data);
		// The engine's string result is parsed, so a non-numeric code throws
		// NumberFormatException.
		code = Integer.parseInt(((FlowHandle) Host.context().getBean("blFlowHandle")).execute(logic, context));
		return this;
	}

	public String value(String name) {
		return data.getElementValue(name);
	}

	public DataList list(String name) {
		return (DataList) data.get(name);
	}

	/** The value of a column of a list row. */
	public String value(String list, int row, String column) {
		// Throws if the list is absent or the row index is out of range.
		return ((DataMap) list(list).get(row)).getElementValue(column);
	}

	/** The error message the run ends with, or null when it ends normally. */
	public String error() {
		// Runs the action again, replacing data and code; do not chain it after execute().
		try {
			execute();
			return null;
		} catch (BaseException e) {
			return e.getErrorMessage();
		}
	}
}
