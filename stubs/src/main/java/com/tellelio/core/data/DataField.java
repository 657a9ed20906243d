package com.tellelio.core.data;

/**
 * Stand-in for the platform's data field: a named text value, with the default value that a
 * definition (flow configuration or data dictionary) gave it.
 */
public class DataField implements DataElement<String> {

	private String name;

	private String value;

	private String defaultValue;

	public DataField(String name) {
		this.name = name;
	}

	public DataField(String name, String value) {
		this.name = name;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public String getDefaultValue() {
		return defaultValue;
	}

	public void setDefaultValue(String defaultValue) {
		this.defaultValue = defaultValue;
	}

	public Object toJSON() {
		return value;
	}

	public String toString() {
		return value;
	}
}
