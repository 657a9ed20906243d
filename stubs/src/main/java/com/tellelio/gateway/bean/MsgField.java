package com.tellelio.gateway.bean;

import com.tellelio.core.data.DataElement;

/**
 * Stand-in for the platform gateway's message field definition: the name in the message, the
 * context field it maps to (refName; empty means the same name), a default value, a type ("L": a
 * list carried as a file), a fixed length, and whether it is needed and may be empty.
 */
public class MsgField implements DataElement<String> {

	private String name;

	private String refName;

	private String value;

	private String type;

	private String length = "0";

	private boolean need;

	private boolean empty = true;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getRefName() {
		return refName;
	}

	public void setRefName(String refName) {
		this.refName = refName;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public int getIntLength() {
		return Integer.parseInt(length);
	}

	public void setLength(String length) {
		this.length = length;
	}

	public boolean isNeed() {
		return need;
	}

	public void setNeed(boolean need) {
		this.need = need;
	}

	public boolean isEmpty() {
		return empty;
	}

	public void setEmpty(boolean empty) {
		this.empty = empty;
	}

	public Object toJSON() {
		return value;
	}
}
