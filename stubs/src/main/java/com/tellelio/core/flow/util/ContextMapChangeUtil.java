package com.tellelio.core.flow.util;

import com.tellelio.core.data.DataElement;
import com.tellelio.core.data.DataField;
import com.tellelio.core.data.DataList;
import com.tellelio.core.data.DataMap;
import com.tellelio.core.flow.logic.BusinessLogic;

import java.util.List;
import java.util.Map;

/**
 * Stand-in for the platform's converter from request data (texts, maps and lists of row maps) to
 * a logic's data map, built on the logic's data dictionary.
 */
public class ContextMapChangeUtil {

	/**
	 * @param inputParams the request fields to take; null takes them all
	 * @param strict true takes only the fields the dictionary defines
	 */
	@SuppressWarnings("unchecked")
	public static DataMap changeMapCL2BL(Map<String, Object> clMap, BusinessLogic logic, List<String> inputParams,
			boolean strict) {
		DataMap<DataElement> dictionary = logic.dataDictionary;
		DataMap dataMap = dictionary.clone();
		dataMap.setDefineMap(dictionary);
		for (Map.Entry<String, DataElement> entry : dictionary.entrySet()) {
			if (entry.getValue() instanceof DataMap) {
				dataMap.put(entry.getKey(), newList(entry.getKey(), (DataMap) entry.getValue()));
			}
		}
		for (Map.Entry<String, Object> entry : clMap.entrySet()) {
			String name = entry.getKey();
			if ((inputParams != null && !inputParams.contains(name)) || (strict && !dictionary.containsKey(name))) {
				continue;
			}
			dataMap.put(name, toElement(name, entry.getValue(), dictionary.get(name)));
		}
		return dataMap;
	}

	@SuppressWarnings("unchecked")
	private static DataElement toElement(String name, Object value, DataElement define) {
		if (value instanceof List) {
			List<Object> rows = (List<Object>) value;
			DataMap rowDefine = define instanceof DataMap ? (DataMap) define : new DataMap();
			if (!(define instanceof DataMap)) {
				for (Object row : rows) {
					for (String column : ((Map<String, Object>) row).keySet()) {
						rowDefine.put(column, new DataField(column));
					}
				}
			}
			DataList list = newList(name, rowDefine);
			for (Object row : rows) {
				DataMap rowMap = list.createSubDataMap();
				for (Map.Entry<String, Object> column : ((Map<String, Object>) row).entrySet()) {
					rowMap.put(column.getKey(), toElement(column.getKey(), column.getValue(), null));
				}
				list.add(rowMap);
			}
			return list;
		}
		if (value instanceof Map) {
			DataMap map = new DataMap(true);
			map.setName(name);
			for (Map.Entry<String, Object> entry : ((Map<String, Object>) value).entrySet()) {
				map.put(entry.getKey(), toElement(entry.getKey(), entry.getValue(), null));
			}
			return map;
		}
		DataField field = new DataField(name, value == null ? null : value.toString());
		if (define instanceof DataField) {
			field.setDefaultValue(((DataField) define).getDefaultValue());
		}
		return field;
	}

	private static DataList newList(String name, DataMap rowDefine) {
		DataList list = new DataList();
		list.setName(name);
		list.setDefineMap(rowDefine);
		return list;
	}
}
