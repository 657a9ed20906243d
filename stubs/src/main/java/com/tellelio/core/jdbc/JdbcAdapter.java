package com.tellelio.core.jdbc;

/**
 * Stand-in for the platform's database adapter: the SQL that differs between databases. The
 * sequence query is the standard SQL form (H2, the database here).
 */
public class JdbcAdapter {

	public String getSequenceNumberSql(String sequenceName) {
		return "SELECT NEXT VALUE FOR " + sequenceName;
	}
}
