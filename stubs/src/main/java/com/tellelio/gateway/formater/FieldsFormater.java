package com.tellelio.gateway.formater;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.tellelio.core.data.DataElement;
import com.tellelio.core.data.DataList;
import com.tellelio.core.data.DataMap;
import com.tellelio.gateway.bean.GroupMap;
import com.tellelio.gateway.bean.MessageDefine;
import com.tellelio.gateway.bean.MsgField;
import com.tellelio.gateway.bean.MsgList;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the platform gateway's field formatter (HTTP back ends): the message is a map of
 * "header" (the head map's texts) and "body" (the definition's fields by name, a list as rows of
 * fields); the reply is a JSON object whose fields (in its "body" when it has one) go to the
 * fields' context names, and whose lists' rows replace the rows a list had.
 */
public class FieldsFormater implements IFormater {

	public Object format(Map headMap, Map dataMap, MessageDefine messageDefine) throws Exception {
		Map<String, String> header = new HashMap<String, String>();
		for (Object key : headMap.keySet()) {
			header.put(String.valueOf(key), ((DataMap) headMap).getElementValue(String.valueOf(key)));
		}
		Map<String, Object> message = new HashMap<String, Object>();
		message.put("header", header);
		message.put("body", body((DataMap) dataMap, messageDefine.getElementMap().values()));
		return message;
	}

	private Map<String, Object> body(DataMap data, Iterable<DataElement> defines) {
		Map<String, Object> body = new HashMap<String, Object>();
		for (DataElement define : defines) {
			if (define instanceof GroupMap) {
				body.putAll(body(data, ((GroupMap) define).values()));
			} else if (define instanceof MsgField) {
				String value = data.getElementValue(contextName(define.getName(), ((MsgField) define).getRefName()));
				body.put(define.getName(), value == null ? ((MsgField) define).getValue() : value);
			} else if (define instanceof MsgList) {
				List<Object> rows = new ArrayList<Object>();
				DataElement list = data.get(contextName(define.getName(), ((MsgList) define).getRefName()));
				if (list instanceof DataList) {
					for (Object row : (DataList) list) {
						rows.add(body((DataMap) row, ((MsgList) define).values()));
					}
				}
				body.put(define.getName(), rows);
			}
		}
		return body;
	}

	public void unformat(Map headMap, Map dataMap, String recMsg, MessageDefine messageDefine) throws Exception {
		JsonObject reply = JsonParser.parseString(recMsg).getAsJsonObject();
		if (reply.has("body") && reply.get("body").isJsonObject()) {
			reply = reply.getAsJsonObject("body");
		}
		unformat((DataMap) dataMap, reply, messageDefine.getElementMap().values());
	}

	@SuppressWarnings("unchecked")
	private void unformat(DataMap data, JsonObject reply, Iterable<DataElement> defines) throws Exception {
		for (DataElement define : defines) {
			JsonElement value = reply.get(define.getName());
			if (define instanceof GroupMap) {
				unformat(data, reply, ((GroupMap) define).values());
			} else if (define instanceof MsgField && value != null && !value.isJsonNull()) {
				data.setElementValue(contextName(define.getName(), ((MsgField) define).getRefName()), value.getAsString());
			} else if (define instanceof MsgList && value != null && value.isJsonArray()) {
				DataList list = (DataList) data.get(contextName(define.getName(), ((MsgList) define).getRefName()));
				list.clear();
				for (JsonElement row : value.getAsJsonArray()) {
					DataMap rowMap = list.createSubDataMap();
					for (Map.Entry<String, JsonElement> column : row.getAsJsonObject().entrySet()) {
						rowMap.put(column.getKey(), column.getValue().getAsString());
					}
					list.add(rowMap);
				}
			}
		}
	}

	private String contextName(String name, String refName) {
		return refName != null && refName.length() > 0 ? refName : name;
	}
}
