/*
 * Copies values from a flat result map into a DataMap, following the receive message definition
 * stored as a Spring bean under logicId plus "_receive". Groups are opened one level deep and
 * fields are written by unformatField. Each list row goes through unformatList, which calls
 * unformatElement again for its children, so lists can nest. Missing required data raises a plain
 * Exception.
 */
package com.tellelio.chbank.util;

import com.tellelio.core.data.DataElement;
import com.tellelio.core.data.DataList;
import com.tellelio.core.data.DataMap;
import com.tellelio.core.util.SpringContextsUtil;
import com.tellelio.core.util.StringUtil;
import com.tellelio.gateway.bean.GroupMap;
import com.tellelio.gateway.bean.MessageDefine;
import com.tellelio.gateway.bean.MsgField;
import com.tellelio.gateway.bean.MsgList;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class FieldMappingUtil {
	/**
	 * 
	 * 描述:将map里的数据转换到dataMap
	 * @throws Exception
	 */
	@SuppressWarnings("unchecked")
	public static void unformat(String logicId,DataMap dataMap,Map<String,Object> resultMap) throws Exception{
		MessageDefine receiveMsgDefine = SpringContextsUtil.getBean(logicId+"_receive", MessageDefine.class);
		Iterator<Map.Entry<String,DataElement>> elementIter = receiveMsgDefine.getElementMap().entrySet().iterator();
		while(elementIter.hasNext()){
			Map.Entry<String,DataElement> elementEntry = elementIter.next();
			DataElement defineElement = elementEntry.getValue();
			if(defineElement instanceof GroupMap){
				unformatGroup(resultMap,dataMap,(GroupMap)defineElement);
			}else{
				unformatElement(resultMap,dataMap,defineElement);
			}
		}		
	}
	/**
	 * A GroupMap nested inside this group is skipped, so fields two groups deep are never copied;
	 * fields here are still read from the same flat resultMap.
	 */
	public static void unformatGroup(Map<String,Object> resultMap,DataMap outDataMap,GroupMap defineMap) throws Exception{
		Iterator<DataElement> defineIterator = defineMap.values().iterator();
		while(defineIterator.hasNext()){
			DataElement defineElement = defineIterator.next();
			if(defineElement instanceof GroupMap){
				continue;
			}
			unformatElement(resultMap,outDataMap,defineElement);
		}
	}
	public static void unformatElement(Map<String,Object> resultMap,DataMap outDataMap,DataElement defineElement) throws Exception{
		if(defineElement instanceof MsgField){
			MsgField msgField = (MsgField)defineElement;
			outDataMap.get(msgField.getRefName());
			unformatField(resultMap,outDataMap,msgField);
		}else if(defineElement instanceof MsgList){
			MsgList listDefine = (MsgList)defineElement;
			if(null!=listDefine){
				Object value = resultMap.get(listDefine.getName());
				// A missing value, or one that is not a List, counts as absent; only a list marked
				// as needed throws.
				if(null==value||!(value instanceof List<?>)){
					if(listDefine.isNeed()){
						throw new Exception(defineElement.getName() + " is need!");	
					}else{
						return;
					}
				}
				List<Map<String,Object>> listValue = (List<Map<String,Object>>)value;
				int length = listValue.size();
				for(int i=0;i<length;i++){
					Map<String, Object> mapValue = listValue.get(i);
					unformatList(mapValue,outDataMap,listDefine);		
				}
			}
		}
	}
	
	/**
	 * Writes under refName, or under the name when refName is blank, but always reads by name; a
	 * value that is not a String fails the cast with ClassCastException.
	 */
	public static void unformatField(Map<String,Object> resultMap,DataMap outDataMap,MsgField fieldDefine) throws Exception{
		String refName = fieldDefine.getRefName();
		if(!StringUtil.hasText(refName)){
			refName = fieldDefine.getName();
		}
		
		Object objectValue = resultMap.get(fieldDefine.getName());
		String value = (String)objectValue;
		
		// This runs before the default is applied, so a field that disallows empties throws even
		// when it has a default value.
		if(!fieldDefine.isEmpty()&&!StringUtil.hasText(value)){
			throw new Exception(fieldDefine.getName() + " is empty!");
		}
		String defaultValue = fieldDefine.getValue();
		if(null!=defaultValue){
			if(!StringUtil.hasText(value)){
				value = defaultValue;
			}
		}
		
		if(null==value){
			value = "";
		}
		
		// An existing entry is updated through setElementValue instead of being replaced.
		if(outDataMap.containsKey(refName)){
			outDataMap.setElementValue(refName,value);
			
		}else{
			outDataMap.put(refName,value);
		}
	}
	/**
	 * Adds one row per call. The first row for a key creates the DataList, taking its define map
	 * from the output map's define map under that key. Later rows find the list through
	 * containsKey and append to it, so [{a:1},{a:2}] yields a DataList with two sub-maps.
	 */
	public static void unformatList(Map<String,Object> resultMap,DataMap outDataMap,MsgList listDefine) throws Exception{
		Object[] fieldDefineArray = listDefine.values().toArray();
		String key = listDefine.getName();
		String refName = listDefine.getRefName();
		if(StringUtil.hasText(refName)){
			key = refName;
		}
		DataList dList;
		if(outDataMap.containsKey(key)){
			DataElement outElement = outDataMap.get(key);
			if(null==outElement||!(outElement instanceof DataList)){
				throw new Exception(key + " is define list, expect of DataList in context here!");
			}else{
				dList = (DataList) outElement;
			}
		}else{
			dList = new DataList();
			dList.setDefineMap((DataMap)outDataMap.getDefineMap().get(key));
		}
		DataMap dMap = dList.createSubDataMap();
		
		for(int i=0;i<fieldDefineArray.length;i++){
			unformatElement(resultMap,dMap,(DataElement)fieldDefineArray[i]);
		}
		dList.add(dMap);	
		outDataMap.put(key,dList);
	}
}
