/*
 * Loads a parent/child tree from one table and returns it either as JSON or as a flattened
 * DataList. execute builds a select over the configured columns and fetches the root rows through
 * queryRootList; roots are rows whose parent column is null, or equal to a supplied id. queryDB
 * then recursively attaches each row's children under the map key "child". Rows are plain maps
 * keyed by the output field names and filled by column position. Output type "0" serializes the
 * tree with Gson into a data-map field; any other type walks it depth first with fillValue into an
 * existing DataList.
 */
package com.tellelio.chbank.action;

import com.google.gson.Gson;
import com.tellelio.core.context.BlogicContext;
import com.tellelio.core.data.DataField;
import com.tellelio.core.data.DataList;
import com.tellelio.core.data.DataMap;
import com.tellelio.core.exception.ActionException;
import com.tellelio.core.exception.BaseException;
import com.tellelio.core.flow.action.jdbc.AbstractJDBCAction;
import com.tellelio.core.log.Trace;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.util.StringUtils;

/**
 * 功能：根据给定的数据库表结构 查询父级信息，及子集信息
 * <li>
 * <p>
 * 	参数：dataSource:数据源
 * 		 queryFields：查询字段
 * 	 	 queryTables:表名
 * 	 	 idName:Id字段名称
 * 	 	 idValueField:父Id值变量名[如果没有默认为null]
 * 	 	 parentIdField:父Id字段名称
 *		 outputType:返回类型
 *		 listName:返回集合名称
 * 	 	 outputFields:返回字段
 * </p>
 *
 */
public class SelectMenuListAction extends AbstractJDBCAction {

	/**
	 * Set from the configured data source at the start of each execute. queryRootList and queryDB
	 * read this field, so execute must assign it before they run.
	 */
	private JdbcTemplate jdbcTemplate = null;
	
	@SuppressWarnings("unchecked")
	public int execute(BlogicContext context, DataMap confMap) throws BaseException {
		DataMap dataMap = context.getDataMap();
		
		String dataSource = confMap.getElementValue("dataSource"); //数据源
		
		try {
			String queryFields =  confMap.getElementValue("queryFields"); // 查询字段
			String queryTables = confMap.getElementValue("queryTables");   // 表名
			String parentIdName = confMap.getElementValue("parentIdField"); // 父Id字段名称
			String idName = confMap.getElementValue("idName"); // Id字段名称
			String idValueField = confMap.getElementValue("idValueField"); // 父Id值[如果没有默认为null]
			String outputType = confMap.getElementValue("outputType"); // 返回类型: 0：JSON, 1:dataList
			String listName = confMap.getElementValue("listName"); //返回集合名称
			String outputFields = confMap.getElementValue("outputFields");   // 返回字段
			
			// Output names map to select columns by position, so they must follow the order of
			// queryFields: the i-th name receives column i+1.
			final String[] arrOutputFields = outputFields.split(this.getFieldSeperatorRegex());
			
			StringBuffer sb = new StringBuffer();
			sb.append(" select ");
			// queryFields is joined with the action's field separator, which is converted here to
			// commas for the SQL column list.
			sb.append(queryFields.replace(this.getFieldSeperator(), ","));
			sb.append(" from ");
			sb.append(queryTables);
			sb.append(" where ");
			
			// root and sb share the select prefix. root ends with the bare parent column so
			// queryRootList can add either 'is null' or '= ?', while sb ends with '= ' and queryDB
			// appends the placeholder.
			StringBuffer root = new StringBuffer(sb.toString()); //查询一级节点
			root.append(parentIdName);
			
			sb.append(parentIdName + " = ");//查询条件
			
			Trace.log("JDBC", 1, "querySQL--->{}", sb.toString());
			
			jdbcTemplate = this.getJdbcTemplate(dataSource);
			
			Trace.log("JDBC", 0, "queryRoot-->{}", root.toString());
			
			final List<Map<String, Object>> rootList = new ArrayList<Map<String, Object>>();
			
			
			// idValueField names a data-map field; when it is blank, the roots are the rows with a
			// null parent.
			if (StringUtils.hasText(idValueField))
			{
				//获取值
				idValueField = dataMap.getElementValue(idValueField);

			}
			
			queryRootList(root.toString(), rootList, idValueField, arrOutputFields);
			
			for(Map<String, Object> map:rootList){
				// idName must also be one of the output field names, because queryDB reads the
				// parent's id from the row map rather than from the result set.
				queryDB(sb.toString(), map, idName, arrOutputFields);
			}
			
			// E.g. root A with child B, whose child is C, becomes JSON [{...A, child:[{...B,
			// child:[{...C}]}]}] for "0", and the rows A, B, C in that order otherwise.
			if("0".equals(outputType))
			{
				Gson gson=new Gson();
				String result= gson.toJson(rootList);
				
				Trace.log("JDBC", 0, "queryResult-->{}", result);
				dataMap.setElementValue(listName, result);
			}else
			{
				// The list must already exist in the data map under listName; rows are appended
				// after any it already holds.
				DataList dataList = (DataList) dataMap.get(listName);
				
				for(Map<String, Object> map:rootList){
					fillValue(dataList, map, arrOutputFields);
				}
				
				Trace.log("JDBC", 0, "queryResult-->{}", dataList);
				
			}
		} catch (Exception e) {
			// Any failure, including SQL errors or a target that is not a DataList, is rethrown as
			// ActionException carrying only the message.
			throw new ActionException(e.getMessage());
		}
		
		return 0;
	}
	
	@SuppressWarnings("unchecked")
	private void fillValue(DataList dataList, Map<String, Object> map, String[] arrOutputFields) throws Exception{
		DataMap dMap = dataList.createSubDataMap();
		
		for(int i = 0; i < arrOutputFields.length; i ++){
			// Null column values stay null; all other values become their toString text.
			dMap.put(arrOutputFields[i], new DataField(arrOutputFields[i], Objects.toString(map.get(arrOutputFields[i]), null)));
		}
		
		dataList.add(dMap);
		
		// Pre-order walk: a row is added before its children, so a parent always precedes its
		// whole subtree in the flat list.
		if(map.get("child") != null){
			List<Map<String, Object>> resultList = (List<Map<String, Object>>) map.get("child");
			for(Map<String, Object> childMap : resultList){
				fillValue(dataList, childMap, arrOutputFields);
			}
		}
	}

	@SuppressWarnings("unchecked")
	private void queryRootList(String root, List<Map<String, Object>> rootList, String id, final String[] arrOutputFields){
		Object[] args;
		// A blank id selects roots with 'is null' and no bind values; otherwise the id is bound to
		// the placeholder.
		if(!StringUtils.hasText(id))
		{
			root += " is null ";
			args = new Object[0];
		}else
		{
			root += " = ?";
			args = new Object[]{id};
		}
		
		
		jdbcTemplate.query(root, args, new RowMapper(){

			@SuppressWarnings({ "rawtypes", "unchecked" })
			@Override
			public Object mapRow(ResultSet rs, int rowNum) throws SQLException {
				Map<String, Object> row = new HashMap<String, Object>();
				for(int i = 0; i < arrOutputFields.length; i ++){
					row.put(arrOutputFields[i], rs.getObject(i + 1));
				}
				// Rows are collected as a side effect of the mapper; its return value is not used.
				rootList.add(row);
				return  "0";
			}});
	}
	
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private Map<String, Object> queryDB(String sql, Map<String, Object> parentMap, String idName, final String[] arrOutputFields){
		final List<Map<String, Object>> resultList = new ArrayList<Map<String, Object>>(); //结果集
		
		// Children are the rows whose parent column equals this row's id value. A null id binds
		// null, and '= ?' never matches null in SQL, so such a row gets no children.
		jdbcTemplate.query(sql + "?", new Object[]{parentMap.get(idName)}, new RowMapper(){

			@Override
			public Object mapRow(ResultSet rs, int rowNum) throws SQLException {
				Map<String, Object> row = new HashMap<String, Object>();
				for(int i = 0; i < arrOutputFields.length; i ++){
					row.put(arrOutputFields[i], rs.getObject(i + 1));
				}
				
				resultList.add(row);
				
				return "0";
			}});
		
		for(Map<String, Object> map : resultList){
			// Recursion continues until a level returns no rows, so the data must contain no
			// parent cycles or it never ends. The recursive call has already stored any non-empty
			// child list on map and returned map, so reading "child" back yields that same list.
			List<Map<String, Object>> child = (List<Map<String, Object>>) queryDB(sql, map, idName, arrOutputFields).get("child");
			if(child != null && child.size() > 0){
				map.put("child", child);
			}
		}
		
		// Only non-empty child lists are stored, so leaf rows have no "child" key. This is what
		// ends fillValue's recursion and leaves leaves without a child entry in the JSON.
		if(resultList != null && resultList.size() > 0){
			parentMap.put("child", resultList);
		}
		
		return parentMap;
	}

}
