/*
 * Parses a JSON object held in a data field and copies chosen top-level entries into the context's
 * DataMap. Plain keys become field values, and array keys become rows appended to an existing
 * DataList of the same name. Keys absent from the JSON are skipped silently.
 */
package com.tellelio.chbank.action;

import com.tellelio.core.context.BlogicContext;
import com.tellelio.core.data.DataElement;
import com.tellelio.core.data.DataList;
import com.tellelio.core.data.DataMap;
import com.tellelio.core.exception.ActionException;
import com.tellelio.core.exception.BaseException;
import com.tellelio.core.flow.action.AbstractAction;
import com.tellelio.core.log.Trace;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.springframework.util.StringUtils;

public class JsonStrToDataMap extends AbstractAction {

	public int execute(BlogicContext context, DataMap confMap) throws BaseException {
		DataMap dataMap = context.getDataMap();
		
		// jsonStr is the name of the data field that holds the JSON text, not the JSON itself.
		String jsonStr = confMap.getElementValue("jsonStr");
		String fieldName = confMap.getElementValue("fieldName");
		String listName = confMap.getElementValue("listName");
		if(!StringUtils.hasText(jsonStr)) {
			throw new ActionException("jsonStr不能为null");
		}	

		// The text must parse as a JSON object for the containsKey lookups below.
		JSONObject json = JSONObject.fromObject(dataMap.getElementValue(jsonStr));

		String fieldValue = "";
		// 取字段值
		if(StringUtils.hasText(fieldName)) {
			// Keys are split with the separator regex from AbstractAction, the same one used for
			// listName.
			String[] fieldNames = fieldName.split(getFieldSeperatorRegex());
			for(String fieldKey : fieldNames) {
				if(json.containsKey(fieldKey)) {
					
					// getString returns nested values as their JSON text, so a nested object is
					// stored as a string.
					fieldValue = json.getString(fieldKey);
					dataMap.setElementValue(fieldKey, fieldValue);
				}
			}
		}

        JSONObject fieldObject;
        String value;
        JSONArray jsonArray;
		// 取list值
        if(StringUtils.hasText(listName)) {
            String[] listNames = listName.split(getFieldSeperatorRegex());
            for(String listKey : listNames) {
                if(json.containsKey(listKey)) {
                    // 值从此获取
                    jsonArray = json.getJSONArray(listKey);
                    //对应字段赋值至此
                    DataElement dataElement = dataMap.get(listKey);
                    // The list must already exist in dataMap under the same key and be a DataList,
                    // or this cast fails. Rows are appended, so existing rows are kept.
                    DataList dataList = (DataList) dataElement;

                    for(int i = 0; i < jsonArray.size(); i++){
                        JSONObject row = jsonArray.getJSONObject(i);

                        DataMap dMap =   dataList.createSubDataMap();
                        for(Object key : row.keySet()){
                            // Every property of an array element must itself be an object with a
                            // "value" entry. For example, {"name":{"value":"A"}} yields a row with
                            // name=A.
                            fieldObject = row.getJSONObject(key.toString());
                            value = fieldObject.getString("value");
                            dMap.put(key.toString(), value);
                        }
                        dataList.add(dMap);
                    }
                }
            }
        }

		// Logs the whole DataMap after both copy passes.
		Trace.log("ACTION", 0, "当前DataMap值:{}", dataMap);

		return 0;
	}

}
