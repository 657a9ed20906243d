package com.tellelio.core.util;

import com.tellelio.core.data.DataElement;
import com.tellelio.core.data.DataField;
import com.tellelio.core.data.DataList;
import com.tellelio.core.data.DataMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the platform's converter from a data map back to plain request data: a field
 * becomes its text, a map a Map, a list a List of row Maps.
 */
public class DataMapChangeUtil {

	@SuppressWarnings("unchecked")
	public static void dataMapToMap(DataMap dataMap, Map map) {
		for (Object key : dataMap.keySet()) {
			map.put(key, toValue(dataMap.get(key)));
		}
	}

	private static Object toValue(DataElement element) {
		if (element instanceof DataField) {
			return ((DataField) element).getValue();
		}
		if (element instanceof DataMap) {
			Map<String, Object> map = new HashMap<String, Object>();
			dataMapToMap((DataMap) element, map);
			return map;
		}
		if (element instanceof DataList) {
			List<Object> rows = new ArrayList<Object>();
			for (Object row : (DataList) element) {
				rows.add(toValue((DataElement) row));
			}
			return rows;
		}
		return element;
	}
}
