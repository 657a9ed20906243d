package com.tellelio.core.jdbc;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;

/**
 * Stand-in for the platform's data source handle (bean "dataSourceHandle"): queries on the data
 * source of a key, each row as the texts of its columns.
 */
public class DataSourceHandle {

	private Map<String, JdbcTemplate> jdbcTemplateMap;

	public List<String[]> querySQL(String dbKey, String sql, Object[] params) {
		return jdbcTemplateMap.get(dbKey).query(sql, params, new RowMapper<String[]>() {
			public String[] mapRow(ResultSet rs, int rowNum) throws SQLException {
				String[] row = new String[rs.getMetaData().getColumnCount()];
				for (int i = 0; i < row.length; i++) {
					row[i] = rs.getString(i + 1);
				}
				return row;
			}
		});
	}

	public List<String[]> querySQL(String dbKey, String sql) {
		return querySQL(dbKey, sql, new Object[0]);
	}

	public void setJdbcTemplateMap(Map<String, JdbcTemplate> jdbcTemplateMap) {
		this.jdbcTemplateMap = jdbcTemplateMap;
	}
}
