/*
 * Turns a flat list of menu entries into a nested tree. Each entry's parentBsnCode is matched
 * against another entry's bsnCode, and each entry's children are stored in place under
 * "childrens".
 */
package com.tellelio.chbank.menu;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class TreeParse {
	public static final String BSNCODE = "bsnCode";
	public static final String BSNNAME = "bsnName";
	public static final String URL = "url";
	public static final String ORDER = "order";
	public static final String LEVEL = "level";
	public static final String PARENTBSNCODE = "parentBsnCode";
	public static final String CHILDRENS = "childrens";
	
	/**
	 * 构建树形结构列表
	 * @param topId 查询关键子
	 * @param entityList 树形结构的数据源
	 */
	public static List<HashMap<String,Object>> getTreeList(String topId, List<HashMap<String,Object>> entityList) {
		// Roots are entries with no parent, or whose parent equals topId. For example, with topId
		// "X", A(no parent), B(parent A) and C(parent B) give
		// [A{childrens:[B{childrens:[C{childrens:[]}]}]}].
		List<HashMap<String,Object>> resultList = new ArrayList<HashMap<String,Object>>();
		for (int i = 0; i < entityList.size(); i++) {
			HashMap<String,Object> dtMap = entityList.get(i);
			String menuParentId = (String)dtMap.get(PARENTBSNCODE);
			if (menuParentId==null) {
				resultList.add(dtMap);
			} else if (menuParentId != null && menuParentId.equals(topId)) {
				resultList.add(dtMap);
			}
		}
		
		for(int i=0;i<resultList.size();i++){
			HashMap<String,Object> menuMap = resultList.get(i);
			List<HashMap<String,Object>> subList = getSubList((String)menuMap.get(BSNCODE),entityList);
			// This modifies the caller's maps directly instead of building copies.
			menuMap.put(CHILDRENS, subList);
		}
		
		return resultList;
	}

	public static List<HashMap<String,Object>> getSubList(String topId, List<HashMap<String,Object>> entityList){
		List<HashMap<String,Object>> resultList = new ArrayList<HashMap<String,Object>>();
		// Each level scans the whole list again, so the work grows with list size times depth. A
		// parent cycle recurses until the stack overflows.
		for(int i=0;i<entityList.size();i++){
			HashMap<String,Object> dtMap = entityList.get(i);
			String menuParentId = (String)dtMap.get(PARENTBSNCODE);
			if(menuParentId != null && menuParentId.equals(topId)){
				resultList.add(dtMap);
			}
		}
		
		for(int i=0;i<resultList.size();i++){
			HashMap<String,Object> menuMap = resultList.get(i);
			// An entry with a null bsnCode gets an empty childrens list, because no non-null
			// parent equals null.
			List<HashMap<String,Object>> subList = getSubList((String)menuMap.get(BSNCODE),entityList);
			menuMap.put(CHILDRENS, subList);
		}
		return resultList;
	}
}
