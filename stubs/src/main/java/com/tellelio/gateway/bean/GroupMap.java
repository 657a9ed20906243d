package com.tellelio.gateway.bean;

import com.tellelio.core.data.DataElement;
import com.tellelio.core.data.DataMap;

import java.util.List;

/**
 * Stand-in for the platform gateway's group definition: named definitions (fields, lists, groups)
 * in order.
 */
public class GroupMap extends DataMap<DataElement> {

	private static final long serialVersionUID = 1L;

	public void setElements(List<DataElement> elements) {
		for (DataElement element : elements) {
			put(element.getName(), element);
		}
	}
}
