package com.tellelio.core.data;

import java.util.ArrayList;
import java.util.List;

import net.sf.json.JSONArray;

/**
 * Stand-in for the platform's data list: rows (data maps) that share one row definition.
 */
public class DataList<T extends DataElement> extends ArrayList<T> implements DataElement<List<T>> {

	private static final long serialVersionUID = 1L;

	private String name;

	private DataMap defineMap;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * The row definition: one field per column, holding the column's default value.
	 */
	public DataMap getDefineMap() {
		return defineMap;
	}

	public void setDefineMap(DataMap defineMap) {
		this.defineMap = defineMap;
	}

	/**
	 * A new row with every column of the row definition set to its default; it is not added.
	 */
	@SuppressWarnings("unchecked")
	public DataMap createSubDataMap() {
		DataMap row = new DataMap();
		row.setDefineMap(defineMap);
		if (defineMap != null) {
			for (Object key : defineMap.keySet()) {
				String column = (String) key;
				DataField field = new DataField(column, defineMap.getElementValue(column));
				field.setDefaultValue(field.getValue());
				row.put(column, field);
			}
		}
		return row;
	}

	public Object toJSON() {
		JSONArray json = new JSONArray();
		for (T row : this) {
			json.add(row == null ? null : row.toJSON());
		}
		return json;
	}
}
