/*
 * Posts batchPay requests through Host and checks the JSON reply for three cases: a total under
 * the limit, a total over the limit with the flow's configured error, and a missing limit with the
 * action's error.
 */
package com.tellelio.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.tellelio.test.Host;

import java.util.Map;

import org.junit.Test;

/**
 * A transaction end to end: request, interceptor chain, the example flow of the README, JSON reply.
 */
public class TransactionTest {

	private static final String PAYEE = "\"payee\":\"Zhang San||6222000011112222||ICBC\"";

	@Test
	public void flowComputesFromRequest() throws Exception {
		Map<String, Object> reply = Host.post("batchPay",
				"{\"payList\":[{\"payAmt\":\"100.10\"},{\"payAmt\":\"200.05\"}]," + PAYEE + ",\"limitAmt\":\"500\"}");
		// 100.10 + 200.05 gives 300.15 over 2 rows, and the payee string is split on "||" into
		// account and bank.
		assertEquals("300.15", reply.get("totalAmt"));
		assertEquals("2", reply.get("totalRows"));
		assertEquals("6222000011112222", reply.get("payeeAcct"));
		assertEquals("ICBC", reply.get("payeeBank"));
		assertNull(reply.get("errorCode"));
	}

	@Test
	public void branchOnComparisonEndsWithConfiguredError() throws Exception {
		// 400.10 + 100 gives 500.10, which exceeds limitAmt 500, yet the reply still carries
		// totalAmt.
		Map<String, Object> reply = Host.post("batchPay",
				"{\"payList\":[{\"payAmt\":\"400.10\"},{\"payAmt\":\"100\"}]," + PAYEE + ",\"limitAmt\":\"500\"}");
		assertEquals("EBPY0001", reply.get("errorCode"));
		assertEquals("付款总额超过限额", reply.get("errorMsg"));
		assertEquals("500.10", reply.get("totalAmt"));
	}

	@Test
	public void missingFieldAnswersWithActionError() throws Exception {
		// There is no limitAmt, so the flow ends with "999999".
		Map<String, Object> reply = Host.post("batchPay", "{\"payList\":[{\"payAmt\":\"1\"}]," + PAYEE + "}");
		assertEquals("999999", reply.get("errorCode"));
		assertEquals("金额为空", reply.get("errorMsg"));
	}
}
