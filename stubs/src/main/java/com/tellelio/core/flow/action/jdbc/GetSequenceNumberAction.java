package com.tellelio.core.flow.action.jdbc;

import com.tellelio.core.context.BlogicContext;
import com.tellelio.core.data.DataMap;
import com.tellelio.core.exception.ActionException;
import com.tellelio.core.exception.BaseException;

/**
 * Stand-in for the platform's sequence action: the next value of the database sequence named by
 * "sequence", on the data source "dataSource", into the field named by "outputField".
 */
public class GetSequenceNumberAction extends AbstractJDBCAction {

	public int execute(BlogicContext context, DataMap confMap) throws BaseException {
		String dataSource = confMap.getElementValue("dataSource");
		try {
			String sql = getJdbcAdapter(dataSource).getSequenceNumberSql(confMap.getElementValue("sequence"));
			String value = getJdbcTemplate(dataSource).queryForObject(sql, String.class);
			context.getDataMap().setElementValue(confMap.getElementValue("outputField"), value);
		} catch (RuntimeException e) {
			throw new ActionException("取序列号失败", e);
		}
		return 0;
	}
}
