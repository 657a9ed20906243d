/*
 * Parses a JSON object held in one data map field and copies parts of it back into the data map.
 * Names listed in fieldName become plain fields holding the top-level value as text. Names listed
 * in listName are read as arrays of objects, and each object becomes a new sub map appended to the
 * DataList of the same name. Names absent from the JSON are skipped.
 */
package com.tellelio.hdyh.action;

import com.tellelio.core.context.BlogicContext;
import com.tellelio.core.data.DataElement;
import com.tellelio.core.data.DataField;
import com.tellelio.core.data.DataList;
import com.tellelio.core.data.DataMap;
import com.tellelio.core.exception.ActionException;
import com.tellelio.core.exception.BaseException;
import com.tellelio.core.flow.action.AbstractAction;
import com.tellelio.core.log.Trace;

import java.util.Iterator;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.springframework.util.StringUtils;

/**
 * 
 *   <p>功能说明: Json字符串转换DataMap节点 </p>
 *
 */
public class JsonStrToDataMap extends AbstractAction {

	@Override
	public int execute(BlogicContext context, DataMap confMap)
			throws BaseException {
		DataMap dataMap = context.getDataMap();
		// 获取参数
		String jsonStr = confMap.getElementValue("jsonStr");// json字符串字段名
		String fieldName = confMap.getElementValue("fieldName");// 字段名
		String listName = confMap.getElementValue("listName");// 节点名

		if(!StringUtils.hasText(jsonStr)){
			throw new ActionException("jsonStr不能为null");
		}

		// jsonStr names the data map field that holds the JSON text; it is not the text itself.
		JSONObject json = JSONObject.fromObject(dataMap.getElementValue(jsonStr));
		// 转换成DataField类型数据
		if (StringUtils.hasText(fieldName)) {
			String[] fieldNames = fieldName.split(getFieldSeperatorRegex());
			for (String fieldKey : fieldNames) {
				if(json.containsKey(fieldKey)){
					String fieldValue = json.getString(fieldKey);
					dataMap.setElementValue(fieldKey, fieldValue);
				}
			}
		}
		// 转换成DataList类型数据
		if(StringUtils.hasText(listName)){
			String[] listNames = listName.split(getFieldSeperatorRegex());
			for (String listKey : listNames) {
				if(json.containsKey(listKey)){
					JSONArray jsonArray = json.getJSONArray(listKey);
					// 获取dataMap中的节点
					DataElement dataElement = dataMap.get(listKey);
					// The existing data map entry under listKey must be a DataList, and rows are
					// appended after any it already has.
					DataList dataList = (DataList) dataElement;
					for (int i = 0; i < jsonArray.size(); i++) {
						JSONObject row = jsonArray.getJSONObject(i);
						DataMap dMap = dataList.createSubDataMap();
						// 在DataList添加数据
						Iterator<?> iterator = row.keySet().iterator();
						while (iterator.hasNext()) {
							Object key = iterator.next();
							// Sub map fields follow the JSON object's own keys, not the list's
							// defined keys, and each value is taken as a string.
							dMap.put(key.toString(), new DataField(key.toString(), row.getString(key.toString())));
						}
						// 在dataList添加DataMap数据
						dataList.add(dMap);
					}
				}
			}
		}
        Trace.log("ACTION", 0, "当前DataMap值:{}", dataMap);
		return 0;
	}

}
