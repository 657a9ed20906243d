package com.tellelio.core.flow.action.jdbc;

import com.tellelio.core.context.BlogicContext;
import com.tellelio.core.data.DataMap;
import com.tellelio.core.exception.ActionException;
import com.tellelio.core.exception.BaseException;
import com.tellelio.core.util.SpringContextsUtil;
import com.tellelio.core.util.TransactionTemplateUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.TransactionDefinition;
import org.springframework.transaction.support.TransactionCallback;

/**
 * Stand-in for the platform's SQL action (bean "sqlExecuteOneProxyAction"): runs the one statement
 * of "execSql" on the data source "dataSource"; each #name is a parameter taking the data field's
 * value. "transType" is the transaction propagation (Spring's codes).
 */
public class SqlExecuteOneProxyAction extends AbstractJDBCAction {

	private static final Pattern FIELD = Pattern.compile("#([A-Za-z0-9_]+)");

	@SuppressWarnings("unchecked")
	public int execute(BlogicContext context, DataMap confMap) throws BaseException {
		String dataSource = confMap.getElementValue("dataSource");
		String transType = confMap.getElementValue("transType");
		Matcher matcher = FIELD.matcher(confMap.getElementValue("execSql"));
		final List<Object> params = new ArrayList<Object>();
		StringBuffer sql = new StringBuffer();
		while (matcher.find()) {
			params.add(context.getDataMap().getElementValue(matcher.group(1)));
			matcher.appendReplacement(sql, "?");
		}
		matcher.appendTail(sql);
		final String statement = sql.toString();
		PlatformTransactionManager transactionManager = ((Map<String, PlatformTransactionManager>) SpringContextsUtil
				.getBean("txManagerMap")).get(dataSource);
		try {
			TransactionTemplateUtils.getTransactionTemplate(transactionManager,
					transType == null ? TransactionDefinition.PROPAGATION_REQUIRED : Integer.parseInt(transType),
					TransactionDefinition.ISOLATION_DEFAULT).execute(new TransactionCallback<Integer>() {
						public Integer doInTransaction(TransactionStatus status) {
							return getJdbcTemplate(dataSource).update(statement, params.toArray());
						}
					});
		} catch (RuntimeException e) {
			throw new ActionException("SQL执行失败", e);
		}
		return 0;
	}
}
