package com.tellelio.gateway.bean;

import com.tellelio.core.data.DataElement;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the platform gateway's message definition (beans "&lt;code&gt;_send",
 * "&lt;code&gt;_receive"): its fields, lists and groups in message order.
 */
public class MessageDefine {

	private final Map<String, DataElement> elementMap = new LinkedHashMap<String, DataElement>();

	public Map<String, DataElement> getElementMap() {
		return elementMap;
	}

	/**
	 * The message's length: the sum of its fields' lengths, groups included.
	 */
	public int countMsgLen() {
		int length = 0;
		for (DataElement element : elementMap.values()) {
			if (element instanceof MsgField) {
				length += ((MsgField) element).getIntLength();
			} else if (element instanceof GroupMap) {
				for (DataElement member : ((GroupMap) element).values()) {
					if (member instanceof MsgField) {
						length += ((MsgField) member).getIntLength();
					}
				}
			}
		}
		return length;
	}

	public void setElements(List<DataElement> elements) {
		for (DataElement element : elements) {
			elementMap.put(element.getName(), element);
		}
	}
}
