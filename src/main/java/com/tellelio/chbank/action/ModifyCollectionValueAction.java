/*
 * Overwrites fields in one row of an existing DataList in the context data map. The configuration
 * gives the list name, the name of a data field holding the row index, and separator-delimited
 * field names and values. A value starting with # is read from the named data field instead of
 * being used literally.
 */
package com.tellelio.chbank.action;

import com.tellelio.core.context.BlogicContext;
import com.tellelio.core.data.DataElement;
import com.tellelio.core.data.DataList;
import com.tellelio.core.data.DataMap;
import com.tellelio.core.exception.ActionException;
import com.tellelio.core.exception.BaseException;
import com.tellelio.core.flow.action.AbstractAction;

import org.springframework.util.StringUtils;

/**
 * 功能描述: 修改集合值<br>
 * 集合定义参考DATAMap remainder为变量后处理数据集合内容<br>
 * remainder = {"collName":$id,"index":$id,"fieldName":$id,"collValue":xx||xx||xx}<br>
 * 	 collName 集合名称<br>
 *   index 需要修改索引下标<br>
 *   fieldName 集合字段内容<br>
 *   collValue 字段对应的值，当参数的前面出现"#"表示赋值请求域中的值<br>
 *   注意，一个集合的字段名称和需要赋值的字段名称数量相等<br>
 */
public class ModifyCollectionValueAction extends AbstractAction{

	@Override
	public int execute(BlogicContext context, DataMap confMap)
			throws BaseException {
		
		DataMap dataMap = context.getDataMap();

		//集合名称
		String collName = confMap.getElementValue("collName");
		if(!StringUtils.hasText(collName)){
			throw new ActionException("数据集合名称为null");
		}
		if(!dataMap.containsKey(collName)){
			throw new ActionException("数据集合不存在: "+collName);
		}
		DataElement dataElement=dataMap.get(collName);
		if(!(dataElement instanceof DataList)){
			throw new ActionException("非集合类型: "+collName);
		}
		
		//修改下标
		String index=confMap.getElementValue("index");
		if(!StringUtils.hasText(index)){
			throw new ActionException("修改下标为null");
		}
		
		// index names a data field, and that field's value, not the name, is the row position.
		String indexValue=dataMap.getElementValue(index);
		// The index is parsed outside the try block, so a non-numeric value surfaces as
		// NumberFormatException rather than ActionException.
		int listIndex=Integer.parseInt(indexValue);
		//集合字段名称、值
		String fieldName = confMap.getElementValue("fieldName");
		if(!StringUtils.hasText(fieldName)){
			throw new ActionException("字段名称为null");
		}
		String collValue = confMap.getElementValue("collValue");
		if(!StringUtils.hasText(collValue)){
			throw new ActionException("数据集合值为null");
		}
		
		try {
			DataList dataList=(DataList)dataElement;
			String[] fNames=fieldName.split(getFieldSeperatorRegex());
			String[] fValues=collValue.split(getFieldSeperatorRegex());
			// Names and values pair up by position. For example, a||b with 1||#x sets a to 1 and b
			// to the value of data field x.
			if(fNames.length!=fValues.length){
				throw new ActionException("字段个数和值个数不对应");
			}
			for(int i=0;i<fNames.length;i++){
				String fName=fNames[i];
				String fValue=null;
				// Only a # at position 0 switches to lookup; a # anywhere else stays part of the
				// literal value.
				if(fValues[i].indexOf("#")!=0){
					fValue=fValues[i];
				}else{
					fValue=fValues[i].substring(1);
					fValue=dataMap.getElementValue(fValue);
				}
				DataMap dfMap=dataList.getDefineMap();
				// The check runs per field, so fields before a failing name in the same call have
				// already been written to the row.
				if(!dfMap.containsKey(fName)){
					throw new ActionException("数据集合列匹配错误。");
				}
				// The row is fetched once per field; an index outside the list fails here and is
				// wrapped below.
				DataMap listRow=(DataMap)dataList.get(listIndex);
				listRow.setElementValue(fName, fValue);
			}
			return 0;
		} catch (Exception e) {
			// Every exception in the block, including the ActionExceptions thrown above, is
			// wrapped in a new ActionException.
			throw new ActionException(e);
		}
		
	}
}
