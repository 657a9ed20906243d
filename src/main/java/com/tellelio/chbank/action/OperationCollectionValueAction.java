/*
 * Appends a row to, or clears, a DataList in the context data map, depending on collName and
 * operateType. A plain name addresses a DataList directly. A dotted name such as list.field treats
 * that field of the list's last row as JSON array text and appends one object to it. Field values
 * are names of data fields whose current values are copied, and any exception is rethrown wrapped
 * in ActionException.
 */
package com.tellelio.chbank.action;

import com.tellelio.core.context.BlogicContext;
import com.tellelio.core.data.DataList;
import com.tellelio.core.data.DataMap;
import com.tellelio.core.exception.ActionException;
import com.tellelio.core.exception.BaseException;
import com.tellelio.core.flow.action.AbstractAction;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.springframework.util.StringUtils;

public class OperationCollectionValueAction extends AbstractAction{

	@Override
	public int execute(BlogicContext context, DataMap confMap)
			throws BaseException {
		
		DataMap dataMap = context.getDataMap();

		//集合名称
		String collName = confMap.getElementValue("collName");
		if(!StringUtils.hasText(collName)){
			throw new ActionException("数据集合名称为null");
		}
		String operateType = confMap.getElementValue("operateType");
		if(!StringUtils.hasText(operateType)){
			// A missing operateType defaults to 0, which appends. The dotted branch never consults
			// it.
			operateType = "0";
		}
		try {
			if(collName.contains(".")){//判断集合名字 是否包含 . 用于查询一对多结构中数据信息
				// Only the first dot splits the name: for orders.items the list is orders, and
				// items is the field in its last row.
				DataList dataList = (DataList) dataMap.get(collName.substring(0,collName.indexOf(".")));
				String strList = "[]";
				DataMap dMap = null;
				if(dataList!=null && dataList.size()>0){
					// Only the last row is updated, so repeated calls keep adding to that row's
					// array until a new row is added to the list.
					dMap = (DataMap) dataList.get(dataList.size()-1);
					strList = dMap.getElementValue(collName.substring(collName.indexOf(".")+1));
					// An empty or missing field starts from an empty array.
					if(!StringUtils.hasText(strList)){
						strList = "[]";
					}
				}else{
					dMap = dataList.createSubDataMap();
				}

				String fieldName = confMap.getElementValue("fieldName");
				String fieldValue = confMap.getElementValue("fieldValue");
				if(!StringUtils.hasText(fieldName)){
					throw new ActionException("字段名称为null");
				}
				
				// This branch splits on a literal || rather than the configured separator regex.
				// fieldValue must be non-null, since it is split without a check.
				String[] fNames = fieldName.split("\\|\\|");
				String[] fValues = fieldValue.split("\\|\\|");
				if(fNames.length!=fValues.length){
					throw new ActionException("数据匹配有误");
				}
				JSONArray jArray = JSONArray.fromObject(strList);
				JSONObject jObject = new JSONObject(); 
				for(int i = 0;i<fNames.length;i++){
					// Each fValues entry names a data field. For example, fieldName a||b with
					// fieldValue x||y appends {"a":value of x,"b":value of y}.
					jObject.put(fNames[i],dataMap.getElementValue(fValues[i]));
				}
				jArray.add(jObject);
				// The whole array is written back as JSON text, replacing the field's previous
				// content.
				dMap.setElementValue(collName.substring(collName.indexOf(".")+1),jArray.toString());
				// A row created for an empty list is added only after its field is set, so it
				// becomes the list's first row.
				if(dataList!=null && dataList.size()==0){
					dataList.add(dMap);
				}
			}else{
				DataList dataList=(DataList) dataMap.get(collName);
				if("1".equals(operateType)){//清空集合里面的信息
					// Clearing needs no field configuration.
					dataList.clear();
				}else{//都是按照数据格式来操作 
					String fieldName = confMap.getElementValue("fieldName");
					String fieldValue = confMap.getElementValue("fieldValue");
					if(!StringUtils.hasText(fieldName)){
						throw new ActionException("字段名称为null");
					}
					String[] fNames=fieldName.split("\\|\\|");
					String[] fValues=fieldValue.split("\\|\\|");
					if(fNames.length!=fValues.length){
						throw new ActionException("数据匹配有误");
					}

					DataMap dtMap = dataList.createSubDataMap();
					for(int i=0;i<fNames.length;i++){
						String fName=fNames[i];
						String fValue=fValues[i];

						DataMap dfMap=dataList.getDefineMap();
						// Unlike the dotted branch, names are checked against the list definition.
						// A mismatch aborts before the row is added, so no partial row enters the
						// list.
						if(!dfMap.containsKey(fName)){
							throw new ActionException("数据集合列匹配错误。");
						}
						dtMap.put(fName, dataMap.getElementValue(fValue));
					}
					dataList.add(dtMap);
				}
			}
		} catch (Exception e) {
			throw new ActionException(e);
		}
		return 0;
	}
}
