package com.tellelio.core.flow.action.jdbc;

import com.tellelio.core.flow.action.AbstractAction;
import com.tellelio.core.jdbc.JdbcAdapter;
import com.tellelio.core.util.SpringContextsUtil;

import java.util.Map;

import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Stand-in for the platform's base of actions that work on a database: the JdbcTemplate of a data
 * source key (bean "jdbcTemplateMap") and the database's adapter.
 */
public abstract class AbstractJDBCAction extends AbstractAction {

	private static final JdbcAdapter JDBC_ADAPTER = new JdbcAdapter();

	@SuppressWarnings("unchecked")
	public JdbcTemplate getJdbcTemplate(String dataSource) {
		JdbcTemplate jdbcTemplate = ((Map<String, JdbcTemplate>) SpringContextsUtil.getBean("jdbcTemplateMap")).get(dataSource);
		if (jdbcTemplate == null) {
			throw new IllegalArgumentException("数据源不存在:" + dataSource);
		}
		return jdbcTemplate;
	}

	public JdbcAdapter getJdbcAdapter(String dataSource) {
		getJdbcTemplate(dataSource);
		return JDBC_ADAPTER;
	}
}
