/*
 * Parses an XML string held in the data map into nested maps with XmlToContextUtils, then copies
 * selected parts of the Body section back into the data map. Scalar entries named in fieldName are
 * stored as element values. Lists named in listName are appended as rows to the existing DataLists
 * of the same name.
 */
package com.tellelio.chbank.action;

import com.tellelio.chbank.util.XmlToContextUtils;
import com.tellelio.core.context.BlogicContext;
import com.tellelio.core.data.DataElement;
import com.tellelio.core.data.DataList;
import com.tellelio.core.data.DataMap;
import com.tellelio.core.exception.ActionException;
import com.tellelio.core.exception.BaseException;
import com.tellelio.core.flow.action.AbstractAction;
import com.tellelio.core.log.Trace;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.StringUtils;

/**
 * 将XML转换成表达式处理的map
 * @Package: com.tellelio.chbank.action
 */
public class XmlStrToDataMap extends AbstractAction{
	@Autowired
	private XmlToContextUtils xmlToContext;//xmlToContext工具类

	@SuppressWarnings({ "unchecked"})
	@Override
	public int execute(BlogicContext context, DataMap confMap)
			throws BaseException {
		DataMap dataMap = context.getDataMap();
		// This is the name of the data-map field that holds the XML, not the XML text itself.
		String xmlStr = confMap.getElementValue("xmlStr");//xmlstr从xml文本参数获取
		String fieldName = confMap.getElementValue("fieldName");//返回subMap
		String listName = confMap.getElementValue("listName");//返回 list
		if(!StringUtils.hasText(xmlStr)){
			throw new ActionException("xmlStr不能为null");
		}

		// The parsed result must contain a Message map, or the next line fails. Body must also be
		// present whenever fieldName or listName is set.
		Map<String, Object> mapResult = xmlToContext.unformat(dataMap.getElementValue(xmlStr)); //将xml文件转换成map映射
		Map<String, Object> body = (Map<String, Object>) ((Map<String, Object>) mapResult.get("Message")).get("Body");//radaBody
		Map<String, Object> head = (Map<String,Object>)((Map<String, Object>) mapResult.get("Message")).get("commHead");// 返回head

		if(StringUtils.hasText(fieldName)){//subMap ,主要是从后台返回前台的放到dataMap中
			String[] fieldNames = fieldName.split(getFieldSeperatorRegex());//多个进行循环匹配对应的值
			for (String fieldKey : fieldNames) {
				// Names missing from Body are skipped, and values that are present are stored as
				// their toString form.
				if(body.containsKey(fieldKey)){
					String fieldValue = body.get(fieldKey).toString();
					dataMap.setElementValue(fieldKey, fieldValue);
				}
			}
		}
		//radaBody
		if(StringUtils.hasText(listName)){//Datalist
			String[] listNames = listName.split(getFieldSeperatorRegex());//多个进行循环匹配对应的值
			for (String listKey : listNames) {
				if(body.containsKey(listKey)){
					// Each listed Body entry must be an ArrayList of string maps. The data map
					// must already hold a DataList under the same name. Rows are appended, so
					// existing rows are kept.
					ArrayList xmlList = (ArrayList)body.get(listKey);
					DataElement dataElement = dataMap.get(listKey);//获取该dataMap对应的dataElement对象
					DataList dataList=(DataList) dataElement;
					for (int i = 0; i < xmlList.size(); i++) {
						Map<String,String> xmlRecords=(Map<String,String>)xmlList.get(i);
						// One row per XML record, holding the record's entries.
						DataMap row = dataList.createSubDataMap();//创建默认的那行
						// Every key and value of the record becomes a field of the row; e.g. a
						// record {acct=1, amt=5} yields a row with acct and amt set.
						for (Iterator iterator = xmlRecords.entrySet().iterator(); iterator.hasNext();) {
							Map.Entry entry = (Map.Entry) iterator.next();
							row.put((String) entry.getKey(), (String) entry.getValue());
						}
						dataList.add(row);
					}
				}
			}
			// The data map is logged only when listName is set, after all lists have been
			// appended.
			Trace.log("ACTION", 0, "当前DataMap值:{}",new Object[]{dataMap});
		}
		return 0;
	}
	
}
