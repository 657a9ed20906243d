package com.tellelio.core.data;

import com.tellelio.core.exception.ElementNotFoundException;

import java.util.LinkedHashMap;
import java.util.Map;

import net.sf.json.JSONNull;
import net.sf.json.JSONObject;

/**
 * Stand-in for the platform's data map: named elements (fields, lists, nested maps) in the order
 * they were added. A dynamic map takes new fields when a value is set; a fixed one (a list row)
 * only holds the fields it was made with. The define map is the definition the map was made from
 * (a logic's data dictionary, or a list's row definition).
 */
public class DataMap<T extends DataElement> extends LinkedHashMap<String, T> implements DataElement<Map<String, T>> {

	private static final long serialVersionUID = 1L;

	private String name;

	private boolean dynamic;

	private DataMap defineMap;

	public DataMap() {
	}

	public DataMap(boolean dynamic) {
		this.dynamic = dynamic;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public T get(Object key) {
		return super.get(key);
	}

	/**
	 * The text of the named field; null when there is no such field.
	 */
	public String getElementValue(String name) {
		DataElement element = get(name);
		return element instanceof DataField ? ((DataField) element).getValue() : null;
	}

	public String getElementDefaultValue(String name) throws ElementNotFoundException {
		DataElement element = get(name);
		if (!(element instanceof DataField)) {
			throw new ElementNotFoundException(name);
		}
		return ((DataField) element).getDefaultValue();
	}

	@SuppressWarnings("unchecked")
	public void setElementValue(String name, String value) throws ElementNotFoundException {
		DataElement element = get(name);
		if (element instanceof DataField) {
			((DataField) element).setValue(value);
		} else if (element == null && dynamic) {
			super.put(name, (T) new DataField(name, value));
		} else {
			throw new ElementNotFoundException(name);
		}
	}

	/**
	 * Stores a text value under the name, as a new field.
	 */
	@SuppressWarnings("unchecked")
	public void put(String name, String value) {
		super.put(name, (T) new DataField(name, value));
	}

	public DataMap getDefineMap() {
		return defineMap;
	}

	public void setDefineMap(DataMap defineMap) {
		this.defineMap = defineMap;
	}

	/**
	 * A deep copy: fields, rows and nested maps are copied, definitions are shared.
	 */
	@SuppressWarnings("unchecked")
	public DataMap<T> clone() {
		DataMap<T> copy = new DataMap<T>(dynamic);
		copy.name = name;
		copy.defineMap = defineMap;
		for (Map.Entry<String, T> entry : entrySet()) {
			copy.put(entry.getKey(), (T) copyOf(entry.getValue()));
		}
		return copy;
	}

	@SuppressWarnings("unchecked")
	static DataElement copyOf(DataElement element) {
		if (element instanceof DataMap) {
			return ((DataMap) element).clone();
		}
		if (element instanceof DataList) {
			DataList list = (DataList) element;
			DataList copy = new DataList();
			copy.setName(list.getName());
			copy.setDefineMap(list.getDefineMap());
			for (Object row : list) {
				copy.add(copyOf((DataElement) row));
			}
			return copy;
		}
		if (element instanceof DataField) {
			DataField field = (DataField) element;
			DataField copy = new DataField(field.getName(), field.getValue());
			copy.setDefaultValue(field.getDefaultValue());
			return copy;
		}
		return element;
	}

	public Object toJSON() {
		JSONObject json = new JSONObject();
		for (Map.Entry<String, T> entry : entrySet()) {
			Object value = entry.getValue() == null ? null : entry.getValue().toJSON();
			json.element(entry.getKey(), value == null ? JSONNull.getInstance() : value);
		}
		return json;
	}
}
