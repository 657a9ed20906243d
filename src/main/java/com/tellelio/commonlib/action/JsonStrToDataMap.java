/*
 * Parses JSON text held in a data map field and copies parts of it back into the data map. Listed
 * scalar keys are set as fields of the same name. Listed array keys are expanded into rows of the
 * existing list that has the same name. Keys absent from the JSON are skipped, and fields already
 * in the data map for them are left as they are. The final data map is logged.
 */
package com.tellelio.commonlib.action;

import com.tellelio.core.context.BlogicContext;
import com.tellelio.core.data.DataElement;
import com.tellelio.core.data.DataField;
import com.tellelio.core.data.DataList;
import com.tellelio.core.data.DataMap;
import com.tellelio.core.exception.ActionException;
import com.tellelio.core.exception.BaseException;
import com.tellelio.core.flow.action.AbstractAction;
import com.tellelio.core.log.Trace;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.springframework.util.StringUtils;

/**
 * Json格式字符串转DataMap
 **/
public class JsonStrToDataMap extends AbstractAction {

	@Override
	public int execute(BlogicContext context, DataMap confMap) throws BaseException {
		DataMap dataMap = context.getDataMap();
		// The setting holds the name of the data map field whose value is the JSON text, not the
		// JSON itself.
		String jsonStr = confMap.getElementValue("jsonStr");
		String fieldName = confMap.getElementValue("fieldName");
		String listName = confMap.getElementValue("listName");
		if (!StringUtils.hasText(jsonStr)) {
			throw new ActionException("jsonStr不能为null");
		}
		// JSONObject.fromObject throws when the text is not a JSON object.
		JSONObject json = JSONObject.fromObject(dataMap.getElementValue(jsonStr));
		//非集合类型
		if(StringUtils.hasText(fieldName)){
			String[] fieldNames = fieldName.split(getFieldSeperatorRegex());
			for (String fieldKey : fieldNames) {
				if(json.containsKey(fieldKey)){
					String fieldValue = json.getString(fieldKey);
					// getString stores nested objects or arrays as their JSON text.
					dataMap.setElementValue(fieldKey,fieldValue);
				}
			}

		}
		//处理集合类型
		if (StringUtils.hasText(listName)){
			String[] listNames = listName.split(getFieldSeperatorRegex());
			for (String listKey : listNames) {
				if(json.containsKey(listKey)){
					JSONArray jsonArray = json.getJSONArray(listKey);
					// The data map must already hold a DataList under the same name as the JSON
					// array key.
					DataElement dataElement = dataMap.get(listKey);
					DataList dataList = (DataList)dataElement;
					for (int i = 0; i < jsonArray.size(); i++) {
						JSONObject row = jsonArray.getJSONObject(i);
						DataMap dMap = dataList.createSubDataMap();
						// Every key of each array element is copied as a string, whether or not
						// the row defines it.
						for (Object key : row.keySet()){
							dMap.put(key.toString(), new DataField(key.toString(), row.getString(key.toString())));
						}
						dataList.add(dMap);
					}
				}

			}
		}
		// The whole data map is logged after each run.
		Trace.log("ACTION", 0, "当前DataMap值:{}",dataMap);
		return 0;
	}
}
