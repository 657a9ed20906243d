/*
 * Static helpers run SQL against the data source chosen by a dbKey. The handle and the two maps
 * come from the Spring context once, when the class is initialized. executeSQLByTx looks up the
 * JdbcTemplate and the transaction manager under the same key and runs one update inside a new
 * read-committed transaction, returning the affected row count. querySQL hands the work to
 * dataSourceHandle and returns rows as string arrays.
 */
package com.tellelio.chbank.util;

import com.tellelio.core.exception.BaseRuntimeException;
import com.tellelio.core.jdbc.DataSourceHandle;
import com.tellelio.core.log.Trace;
import com.tellelio.core.util.SpringContextsUtil;
import com.tellelio.core.util.TransactionTemplateUtils;

import java.util.List;
import java.util.Map;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionDefinition;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.TransactionCallback;
import org.springframework.transaction.support.TransactionTemplate;

public class YnetDBUtil {

	private static DataSourceHandle dataSourceHandle = (DataSourceHandle) SpringContextsUtil.getBean("dataSourceHandle");
	
	private static Map<String, PlatformTransactionManager>  txManagerMap= (Map<String, PlatformTransactionManager>) 
			SpringContextsUtil.getBean("txManagerMap");
	
	private static Map<String, Object>  jdbcTemplateMap = (Map<String, Object> ) 
			SpringContextsUtil.getBean("jdbcTemplateMap");
	
	/**
	 * dbKey must be present in both jdbcTemplateMap and txManagerMap, and inputList must not be
	 * null; its values are bound to the "?" markers in list order.
	 */
	public static int executeSQLByTx(final String dbKey, final String exeSql, final List<String> inputList){
		final JdbcTemplate jdbcTemplate = (JdbcTemplate) jdbcTemplateMap.get(dbKey);
		final Object[] input = inputList.toArray();
		int result = 0;
		Trace.log("JDBC", 1, "exeSql--->{}", exeSql);
		Trace.log("JDBC", 1, "inputList--->{}", inputList);
		// REQUIRES_NEW suspends any transaction the caller has open, so this update commits or
		// rolls back on its own and a later rollback by the caller does not undo it.
		int transType = TransactionDefinition.PROPAGATION_REQUIRES_NEW;
        int isolationLevel = TransactionDefinition.ISOLATION_READ_COMMITTED;
        
		TransactionTemplate transactionTemplate = TransactionTemplateUtils.getTransactionTemplate(txManagerMap.get(dbKey),
				transType, isolationLevel);
		
		result = transactionTemplate.execute(new TransactionCallback<Integer>() {
			@Override
			public Integer doInTransaction(TransactionStatus status) {
				try {
					return jdbcTemplate.update(exeSql, input);
				}catch(RuntimeException e) {
					throw new BaseRuntimeException(e);
				}catch(Exception e) {
					throw new BaseRuntimeException(e);
				}
			}
		});
		
		return result;
	}
		
/**
 * Varargs form of the method above: the array is bound as it is, and the transaction and error
 * handling are the same.
 */
public static int executeSQLByTx(final String dbKey, final String exeSql, final Object... inputList){
		final JdbcTemplate jdbcTemplate = (JdbcTemplate) jdbcTemplateMap.get(dbKey);
		int result = 0;
		Trace.log("JDBC", 1, "exeSql--->{}", exeSql);
		Trace.log("JDBC", 1, "inputList--->{}", inputList);
		int transType = TransactionDefinition.PROPAGATION_REQUIRES_NEW;
        int isolationLevel = TransactionDefinition.ISOLATION_READ_COMMITTED;
        
		TransactionTemplate transactionTemplate = TransactionTemplateUtils.getTransactionTemplate(txManagerMap.get(dbKey),
				transType, isolationLevel);
		
		result = transactionTemplate.execute(new TransactionCallback<Integer>() {
			@Override
			public Integer doInTransaction(TransactionStatus status) {
				try {
					return jdbcTemplate.update(exeSql, inputList);
				}catch(RuntimeException e) {
					throw new BaseRuntimeException(e);
				}catch(Exception e) {
					throw new BaseRuntimeException(e);
				}
			}
		});
		
		return result;
	}
	
	/**
	 * Runs through dataSourceHandle rather than the transaction template; list values are bound in
	 * order.
	 */
	public static List<String[]> querySQL(String dbKey, String querySql, List<String> inputList){
		Trace.log("JDBC", 1, "querySQL--->{}", querySql);
		Trace.log("JDBC", 1, "inputList--->{}", inputList);
		return dataSourceHandle.querySQL(dbKey, querySql, inputList.toArray());
	}
	
	/**
	 * Form without parameters, for SQL that has no "?" markers.
	 */
	public static List<String[]> querySQL(String dbKey, String querySql){
		Trace.log("JDBC", 1, "querySQL--->{}", querySql);
		return dataSourceHandle.querySQL(dbKey, querySql);
	}
}
