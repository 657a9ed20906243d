/*
 * Builds a channel transaction flow number from the next value of a per-channel database sequence.
 * It writes channel, machine id, today's date string and that value to the configured output
 * field. The sequence SQL comes from the JDBC adapter of the configured data source. Any failure,
 * including a missing or non-word channel, is logged and rethrown as a BaseException with code
 * CPR000001.
 */
package com.tellelio.chbank.action;

import com.tellelio.core.context.BlogicContext;
import com.tellelio.core.data.DataMap;
import com.tellelio.core.exception.BaseException;
import com.tellelio.core.flow.action.jdbc.AbstractJDBCAction;
import com.tellelio.core.log.Trace;
import com.tellelio.core.util.DateUtil;

import org.springframework.jdbc.core.JdbcTemplate;

/**
 * 获取渠道交易流水号
 *
 */
public class GetChannelTransFlowNo extends AbstractJDBCAction {
	private static final String SEQ_NAME_TEMPLATE="?_TRANS_SEQ_NO";

	@Override
	public int execute(BlogicContext context, DataMap confMap) throws BaseException {
		try {
			DataMap dataMap = context.getDataMap();
			String channel = dataMap.getElementValue("channel");

			String dataSource = confMap.getElementValue("dataSource");
			String outputField = confMap.getElementValue("outputField");
			String machineId = "01";

			// 渠道号拼入序列名，只允许字母、数字和下划线
			if (!channel.matches("\\w+")) {
				throw new IllegalArgumentException("invalid channel");
			}
			// A channel of "mb" gives the sequence name MB_TRANS_SEQ_NO; the channel is
			// upper-cased only for the name, not in the flow number.
			String seqQueryName = SEQ_NAME_TEMPLATE.replace("?", channel.toUpperCase());
			String seqQuerySql = this.getJdbcAdapter(dataSource).getSequenceNumberSql(seqQueryName);
			Trace.log("JDBC", 1, "querySQL--->{}", new Object[]{seqQuerySql});
			JdbcTemplate jdbcTemplate = this.getJdbcTemplate(dataSource);
			String seqNo = jdbcTemplate.queryForObject(seqQuerySql, String.class);
			// The parts are joined without separators, so for channel "mb" the result starts with
			// "mb01", followed by DateUtil's today string and the sequence value.
			String channelFlowNo =channel+machineId+ DateUtil.getStringToday()+seqNo;
			dataMap.put(outputField,channelFlowNo);
			return 0;
		} catch (Exception ex) {
			Trace.log("MVC", 3, "获取交易流水号失败", ex);
			throw new BaseException("CPR000001", "获取交易流水号失败", ex);
		}
	}
}
