/*
 * Marks the menus a role may use. Each row of the list named by allRecordList gets its status
 * field set to "1" when its publicId field matches the same field in any row of the list named by
 * partRecordList, and to "0" otherwise.
 */
package com.tellelio.chbank.action;

import com.tellelio.core.context.BlogicContext;
import com.tellelio.core.data.DataField;
import com.tellelio.core.data.DataList;
import com.tellelio.core.data.DataMap;
import com.tellelio.core.exception.ActionException;
import com.tellelio.core.exception.BaseException;
import com.tellelio.core.flow.action.AbstractAction;

import org.springframework.util.StringUtils;

public class HandleMenuListAction extends AbstractAction {

	@SuppressWarnings("unchecked")
	@Override
	public int execute(BlogicContext context, DataMap confMap)
			throws BaseException {
		DataMap dataMap = context.getDataMap();
		String strAllRecordList = confMap.getElementValue("allRecordList");
		if(!StringUtils.hasText(strAllRecordList)){
			throw new ActionException("数据域【allRecordList】为null");
		}
		//所有的菜单信息
		DataList menuInfoList = (DataList)dataMap.get(strAllRecordList);
		
		String strPartRecordList = confMap.getElementValue("partRecordList");
		if(!StringUtils.hasText(strPartRecordList)){
			throw new ActionException("数据域【partRecordList】为null");
		}
		//所有该用角色权限的菜单信息
		DataList menuRoleList = (DataList)dataMap.get(strPartRecordList);
		
		
		String strPublicId = confMap.getElementValue("publicId");
		String strStatus = confMap.getElementValue("status");
		//循环所有菜单
		for(int i=0;i<menuInfoList.size();i++){
			DataMap menuMap = (DataMap)menuInfoList.get(i);
			//菜单公共id
			DataField menuIdField = (DataField)menuMap.get(strPublicId);
			//菜单状态
			DataField menuStatusField = (DataField)menuMap.get(strStatus);
			// Resetting to "0" before the inner scan clears any earlier value, and a match can
			// only raise it. For menus A, B, C and role rows B, B the statuses become 0, 1, 0,
			// because a duplicate just sets "1" again. The rows are changed in place.
			menuStatusField.setValue("0");
			String menuIdValue = menuIdField.getValue();
			//循环菜单——角色 权限表
			for(int j=0;j<menuRoleList.size();j++){
				DataMap roleMap = (DataMap)menuRoleList.get(j);
				//角色公共id
				DataField roleIdField = (DataField)roleMap.get(strPublicId);
				String roleIdValue = roleIdField.getValue();
				//如果包含此权限 修改所有菜单信息中的菜单状态为1
				if(menuIdValue.equals(roleIdValue)){
					menuStatusField.setValue("1");
				}
			}
		}
	    return 0;
	}

	
}
