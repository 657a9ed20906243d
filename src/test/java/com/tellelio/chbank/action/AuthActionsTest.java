/*
 * Drives the written-authorisation actions through FlowRun for one logged-in user, checking the
 * record fields createAuthAction writes, the status handleAuthAction sets for each decision and
 * the error messages. It also checks, by reflection, how each copy of handleTransSql turns named
 * values into SQL parameters.
 */
package com.tellelio.chbank.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.tellelio.core.context.BlogicContext;
import com.tellelio.core.data.DataMap;
import com.tellelio.test.FlowRun;
import com.tellelio.test.Host;

import java.lang.reflect.Method;

import org.junit.Test;

/**
 * Written authorisation of transaction T100 (settings and services in testflows/auth.xml).
 */
public class AuthActionsTest {

	/**
	 * The user fields both actions read; the sponsor number written later comes from eCIFID.
	 */
	private FlowRun user(String action) {
		return new FlowRun(action).field("cstNo", "C001", "eCIFID", "E001", "userLevel", "1", "userName", "张三");
	}

	@Test
	public void createAuthStartsAuthorisation() throws Exception {
		// A leading # makes bsnCode take the value of the txCode field, here T100.
		FlowRun run = user("createAuthAction").field("txCode", "T100", "flowNo", "F100", "authDefine", "0100||1")
				.conf("bsnCode", "#txCode").execute();
		assertEquals("T100", run.value("bsnCode"));
		assertEquals("0100", run.value("authRoute"));
		assertEquals("32", run.value("status"));
		assertEquals("0", run.value("handleType"));
		assertEquals("F100", run.value("authFlowNo"));
		assertEquals("E001", run.value("sponsorNo"));
		assertEquals("ebank", run.value("afterChannel"));
		assertNull(run.value("execDate"));
		// Route 1000 starts at status 31, where route 0100 started at 32, with the same bsnCode
		// given as a literal.
		assertEquals("31", user("createAuthAction").field("flowNo", "F101", "authDefine", "1000||1")
				.conf("bsnCode", "T100").execute().value("status"));
	}

	/**
	 * Each decision is two parts joined by ||; errCode and errMsg name the fields that receive
	 * error details.
	 */
	private FlowRun handle(String decision) {
		return user("handleAuthAction").field("authFlowNo", "F100", "authFlag", "1", "decision", decision)
				.conf("bsnCode", "T100", "errorCodeField", "errCode", "errorMsgField", "errMsg");
	}

	@Test
	public void handleAuthRunsServiceOfDecision() throws Exception {
		// 00000||0 executes (36, with an eight-character execDate); a second part of 5 rejects
		// (38, with rejectDate set) even with an empty first part; 01000||4 gives 37, and 01000||1
		// leaves 32.
		FlowRun approved = handle("00000||0").execute();
		assertEquals("36", approved.value("status"));
		assertEquals(approved.value("execDate").length(), 8);
		FlowRun rejected = handle("10000||5").execute();
		assertEquals("38", rejected.value("status"));
		assertEquals(8, rejected.value("rejectDate").length());
		assertNull(rejected.value("execDate"));
		FlowRun rejectedNoRoute = handle("||5").execute();
		assertEquals("38", rejectedNoRoute.value("status"));
		assertNull(rejectedNoRoute.value("execDate"));
		FlowRun waiting = handle("01000||4").execute();
		assertEquals("37", waiting.value("status"));
		FlowRun pending = handle("01000||1").execute();
		assertEquals("32", pending.value("status"));
	}

	@Test
	public void authErrors() throws Exception {
		assertEquals("用户名称[userName]不能为空！",
				new FlowRun("createAuthAction").field("cstNo", "C", "eCIFID", "E", "userLevel", "1").error());
		assertEquals("授权标志[authFlag]不能为空！", user("handleAuthAction").field("authFlowNo", "F").error());
		// Without any bsnCode setting the step fails with this message.
		assertEquals("bsnCode不能为空！", user("createAuthAction").error());
		// An unknown bsnCode returns the error, also copies it into the errMsg field and sets
		// status 99.
		FlowRun unknown = handle("00000||0").conf("bsnCode", "T999");
		assertEquals("为找到该请求的交易配置！", unknown.error());
		assertEquals("为找到该请求的交易配置！", unknown.value("errMsg"));
		assertEquals("99", unknown.value("status"));
	}

	@Test
	public void transSqlTakesParameters() throws Exception {
		// the three copies of handleTransSql; cl and hd have no action of their own
		Object[] copies = { Host.context().getBean("createAuthAction"), new com.tellelio.commonlib.action.AbstractAuthAction() {
			public int execute(BlogicContext context, DataMap confMap) {
				return 0;
			}
		}, new com.tellelio.hdyh.action.AbstractAuthAction() {
			public int execute(BlogicContext context, DataMap confMap) {
				return 0;
			}
		} };
		for (Object copy : copies) {
			BlogicContext context = new BlogicContext();
			DataMap data = new DataMap(true);
			data.setElementValue("acct", "A1");
			data.setElementValue("acctName", "O'Brien");
			context.setDataMap(data);
			// For CreateAuthAction the method is looked up on this package's AbstractAuthAction;
			// for the anonymous subclasses, on their direct superclass.
			Method handle = (copy instanceof CreateAuthAction ? AbstractAuthAction.class : copy.getClass().getSuperclass())
					.getDeclaredMethod("handleTransSql", String.class, BlogicContext.class);
			handle.setAccessible(true);
			// Each #name becomes ? and its value is added to sqlParams in order, so #acct used
			// twice appears twice, and the quote in O'Brien travels as a parameter, not in the SQL
			// text.
			assertEquals("update t set ACCT = ?, NAME = ? where ACCT = ?",
					handle.invoke(copy, "update t set ACCT = #acct, NAME = #acctName where ACCT = #acct", context));
			assertEquals("[A1, O'Brien, A1]", data.get("sqlParams").toString());
		}
	}
}
