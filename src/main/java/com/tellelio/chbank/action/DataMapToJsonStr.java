/*
 * Builds one JSON object from selected data map entries and stores its text in a data map field.
 * Plain fields and list entries are named by separate settings, and each setting is split with
 * getFieldSeperatorRegex.
 */
package com.tellelio.chbank.action;

import com.tellelio.core.context.BlogicContext;
import com.tellelio.core.data.DataElement;
import com.tellelio.core.data.DataMap;
import com.tellelio.core.exception.BaseException;
import com.tellelio.core.flow.action.AbstractAction;
import com.tellelio.core.log.Trace;

import net.sf.json.JSONObject;

import org.springframework.util.StringUtils;

/**
 * DataMap转换为Json格式字符串
 */

public class DataMapToJsonStr extends AbstractAction {

	@Override
	public int execute(BlogicContext context, DataMap confMap)
			throws BaseException {

		DataMap dataMap = context.getDataMap();
		String fieldName = confMap.getElementValue("fieldName");
		String listName = confMap.getElementValue("listName");
		String jsonStr = confMap.getElementValue("jsonStr");
		JSONObject json = new JSONObject();
		String[] filedNames = null;
		if (StringUtils.hasText(fieldName)) {
			filedNames = fieldName.split(getFieldSeperatorRegex());
			for (String fieldKey : filedNames) {
				String fieldValue = dataMap.getElementValue(fieldKey);
				// Blank or missing field values are left out of the JSON, so a field holding ""
				// produces no key at all.
				if (StringUtils.hasText(fieldValue)) {
					json.put(fieldKey, fieldValue);
				}
			}
		}
		String[] listNames = null;

		if (StringUtils.hasText(listName)) {
			listNames = listName.split(getFieldSeperatorRegex());
			for (String listKey : listNames) {
				DataElement dataElement = dataMap.get(listKey);

				// List entries are added through toJSON with no blank check, so every name in
				// listName must exist in the data map.
				json.put(listKey, dataElement.toJSON());

			}
		}
		// With no jsonStr target the built object is dropped and the action only logs the data
		// map.
		if (StringUtils.hasText(jsonStr)) {
			dataMap.setElementValue(jsonStr, json.toString());
		}

		Trace.log("ACTION", 0, "当前DataMap值:{}", dataMap);
		return 0;
	}

}
