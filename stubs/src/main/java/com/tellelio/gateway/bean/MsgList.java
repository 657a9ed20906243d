package com.tellelio.gateway.bean;

import com.tellelio.core.data.DataElement;
import com.tellelio.core.data.DataMap;

import java.util.List;

/**
 * Stand-in for the platform gateway's list definition: the list's name in the message, the context
 * list it maps to (refName), whether it is needed, and its row's field definitions in order.
 */
public class MsgList extends DataMap<DataElement> {

	private static final long serialVersionUID = 1L;

	private String refName;

	private boolean need;

	public String getRefName() {
		return refName;
	}

	public void setRefName(String refName) {
		this.refName = refName;
	}

	public boolean isNeed() {
		return need;
	}

	public void setNeed(boolean need) {
		this.need = need;
	}

	public void setElements(List<DataElement> elements) {
		for (DataElement element : elements) {
			put(element.getName(), element);
		}
	}
}
