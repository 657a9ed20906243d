/*
 * Builds the full menu list in parent/child order and appends it to a DataList named by confMap
 * listName. circleQueryMenu fills the shared menuList with top-level menus (no parent) sorted by
 * serial number. Each is followed by its second-level menus, and each of those by its third-level
 * menus. execute then copies each row's columns into a new sub-map of the target list. Only three
 * levels are read; deeper menus are not included.
 */
package com.tellelio.chbank.action;

import com.tellelio.core.context.BlogicContext;
import com.tellelio.core.data.DataList;
import com.tellelio.core.data.DataMap;
import com.tellelio.core.exception.BaseException;
import com.tellelio.core.flow.action.AbstractAction;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * 根据父、子关系排序整个菜单信息列表 存入BLOGIC 中
 */
public class SortQueryMenuInfo extends AbstractAction {
	@Autowired
	private JdbcTemplate mainJdbcTempplate;

	private static Logger log = Logger.getLogger(SortQueryMenuInfo.class);
	/**
	 * Shared across calls on this instance, which is why execute is synchronized and clears the
	 * list before each fill.
	 */
	private List<Map<String, String>> menuList = new ArrayList<Map<String, String>>();
	
	@SuppressWarnings("unchecked")
	@Override
	public synchronized int execute(BlogicContext context, DataMap confMap)
			throws BaseException {

		DataMap dataMap = context.getDataMap();

		String listName = confMap.getElementValue("listName");
		// 获取数据结果集
		DataList listTemp = (DataList) dataMap.get(listName);

		// 循环查询父子级信息
		menuList.clear();
		// Must follow the clear above, or rows from the previous call would be appended a second
		// time.
		circleQueryMenu();
		
		// 将排序结果页存放至BLOGIC 中
		int length = menuList.size();
		
		for(int i = 0; i < length; i ++){
			Map<String, String> mapValue = menuList.get(i);
			// Each row becomes a new sub-map keyed by the column labels returned by the query,
			// such as MEU_ID. The target list must already exist, and rows are appended after any
			// it holds.
			DataMap dMap = listTemp.createSubDataMap();
			
			for (String key: mapValue.keySet()){
				dMap.put(key, mapValue.get(key));
			}
			listTemp.add(dMap);
		}
		
		return 0;
	}

	/**
	 * 功能：循环查询菜单一级，二级，三级对应父、子级信息，放置menuList
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	private void circleQueryMenu() {
		// 查询一级菜单信息
		String queryParentSql = "select imir.MIR_ITM_ID,im.MEU_ID,im.MEU_NAME,im.MEU_DESC,im.MEU_PARENT_ID,im.MEU_STT,im.MEU_LEVEL,im.MEU_SERIAL_NO,im.MEU_URL,im.MEU_LOGO from im_menu_item_rel imir"
				+ " inner join im_menu im on im.MEU_ID = imir.MIR_MEU_ID and im.MEU_PARENT_ID is null ORDER BY im.MEU_SERIAL_NO";
		// Each menu is joined with its item-relation rows, so a menu with several relation rows
		// appears once per row, and a menu with none is left out. The same holds at all three
		// levels.
		List rowsParent = mainJdbcTempplate.queryForList(queryParentSql);
		Iterator iteratorRoot = rowsParent.iterator();

		while (iteratorRoot.hasNext()) {
			Map menuRoot = (Map) iteratorRoot.next();
			menuList.add(menuRoot);
			// MEU_ID is cast to String, so the column must come back as a string type; a numeric
			// column would throw ClassCastException.
			String rootId = (String) menuRoot.get("MEU_ID");

			// 查询二级菜单信息
			String querySecondarySql = "select imir.MIR_ITM_ID,im.MEU_ID,im.MEU_NAME,im.MEU_DESC,im.MEU_PARENT_ID,im.MEU_STT,im.MEU_LEVEL,im.MEU_SERIAL_NO,im.MEU_URL,im.MEU_LOGO from im_menu im"
					+ " inner join im_menu_item_rel imir on MEU_PARENT_ID=?"
					+ " and imir.MIR_MEU_ID=im.MEU_ID ORDER BY MEU_SERIAL_NO";
			List rowsSecondary = mainJdbcTempplate.queryForList(querySecondarySql, rootId);
			Iterator iteratorSecondary = rowsSecondary.iterator();

			while (iteratorSecondary.hasNext()) {
				Map menuSecondary = (Map) iteratorSecondary.next();
				menuList.add(menuSecondary);
				String secondaryId = (String) menuSecondary.get("MEU_ID");
				
				// 查询三级菜单信息
				String queryThreeSql = "select imir.MIR_ITM_ID,im.MEU_ID,im.MEU_NAME,im.MEU_DESC,im.MEU_PARENT_ID,im.MEU_STT,im.MEU_LEVEL,im.MEU_SERIAL_NO,im.MEU_URL,im.MEU_LOGO from im_menu im"
						+ " inner join im_menu_item_rel imir on MEU_PARENT_ID=?"
						+ " and imir.MIR_MEU_ID=im.MEU_ID ORDER BY MEU_SERIAL_NO";
				List rowsThree = mainJdbcTempplate.queryForList(queryThreeSql, secondaryId);
				// Third-level rows are appended directly and their children are not queried. E.g.
				// root R with children S1 and S2, where S1 has T1, gives the list R, S1, T1, S2.
				menuList.addAll(rowsThree);
			}
		}

	}

	
}
