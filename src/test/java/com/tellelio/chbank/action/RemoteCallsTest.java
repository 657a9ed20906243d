/*
 * Drives the remote-call paths end to end: the dubbo action through FlowRun with a configured
 * logicId, RemoteFlowGuard run straight on a hand-built ClogicContext, an export posted through
 * Host whose file is written later on another thread, the mail thread, and the fm flow handle fed
 * a BlogicContext built from a request map. The async and mail tests touch shared outside state, a
 * dated file under /tmp and the static RecordingAction.RECORDED list, so each one deletes or
 * clears it itself.
 */
package com.tellelio.chbank.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.fm.common.handle.FMFlowHandle;
import com.fm.common.thread.SendEmailThread;
import com.tellelio.chbank.interceptor.RemoteFlowGuard;
import com.tellelio.chbank.util.DateUtilFormate;
import com.tellelio.core.context.BlogicContext;
import com.tellelio.core.context.ClogicContext;
import com.tellelio.core.data.DataMap;
import com.tellelio.core.exception.FlowException;
import com.tellelio.core.flow.logic.BusinessLogic;
import com.tellelio.core.flow.util.ContextMapChangeUtil;
import com.tellelio.test.FlowRun;
import com.tellelio.test.Host;
import com.tellelio.test.RecordingAction;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/**
 * Remote services and flows, sub-flows on a pool thread, the mail thread and the fm flow handle
 * (testflows/remote.xml).
 */
public class RemoteCallsTest {

	@Test
	public void hdyhDubboCallsUserCentreService() throws Exception {
		// list() declares a list's columns, row() appends one row to it, conf() sets the action's
		// settings and execute() runs the flow; two payList rows go in and two echoRows rows are
		// expected back.
		FlowRun run = new FlowRun("hdyhDubboAction").list("payList", "amt").list("echoRows", "amt")
				.field("accountNo", "6222").row("payList", "amt", "1.00").row("payList", "amt", "2.00")
				.conf("logicId", "USC01").execute();
		assertEquals("6222", run.value("echoAcc"));
		assertEquals("CNY", run.value("currency"));
		assertEquals(2, run.list("echoRows").size());
		assertEquals("2.00", run.value("echoRows", 1, "amt"));
		// error() runs the flow and returns its error message instead of throwing; with no
		// accountNo the action refuses first.
		assertEquals("acc is need!", new FlowRun("hdyhDubboAction").conf("logicId", "USC01").error());
		// accountNo is present here, so the refusal comes from the single row's empty amt: the
		// check reaches into list rows.
		assertEquals("amt is empty!", new FlowRun("hdyhDubboAction").list("payList", "amt").field("accountNo", "6222")
				.row("payList", "amt", "").conf("logicId", "USC01").error());
	}

	@Test
	public void hdyhDubboRoutesPaymentServiceBySubType() throws Exception {
		// field() takes name/value pairs; txnSubType picks the payment route, and the route is
		// echoed back in routedBy.
		FlowRun run = new FlowRun("hdyhDubboAction").field("accountNo", "6222", "txnSubType", "PAY01")
				.conf("logicId", "RM01").execute();
		assertEquals("6222", run.value("ruimAcc"));
		assertEquals("PAY01", run.value("routedBy"));
		// With no conf at all, the action refuses before any call because logicId is missing.
		assertEquals("dubbo调用组件logicId不能为空！", new FlowRun("hdyhDubboAction").error());
	}

	@SuppressWarnings("unchecked")
	@Test
	public void dubboInterceptorRunsRemoteFlow() throws Exception {
		// The channel data is built by hand: payList is a list of maps, and remoteLogicId names
		// the flow the guard will run.
		HashMap<String, Object> data = new HashMap<String, Object>();
		List<Object> rows = new ArrayList<Object>();
		Map<String, Object> row = new HashMap<String, Object>();
		row.put("payAmt", "3.50");
		rows.add(row);
		data.put("payList", rows);
		data.put("remoteLogicId", "remoteSum");
		ClogicContext context = new ClogicContext("remote", "ebank", data);
		// createBean autowires the guard from the host context so its dependencies are injected;
		// preHandle writes the remote flow's results back into this same context.
		Host.context().getAutowireCapableBeanFactory().createBean(RemoteFlowGuard.class).preHandle(context);
		assertEquals("3.50", ((Map<String, Object>) context.getDataMap()).get("totalAmt"));
	}

	@Test
	public void asynFlowRunsSubFlowOnPoolThread() throws Exception {
		// nanoTime gives each run its own file name, so a file left by an earlier run cannot
		// satisfy the wait below.
		String name = "async-" + System.nanoTime();
		Map<String, Object> reply = Host.post("asyncExport", "{\"name\":\"" + name + "\",\"rows\":[{\"a\":\"x\"}]}");
		// The reply comes back before the sub-flow ends, so a null errorMsg only shows the request
		// was accepted.
		assertEquals(null, reply.get("errorMsg"));
		File file = new File("/tmp/chbank/txt/" + DateUtilFormate.getDate(), name + ".txt");
		// The file is written on a pool thread, so this polls up to 100 times at 50 ms, about 5
		// seconds, before giving up.
		for (int i = 0; i < 100 && !file.exists(); i++) {
			Thread.sleep(50);
		}
		assertTrue(file.getPath(), file.exists());
		file.delete();
	}

	@Test
	public void sendEmailThreadRunsMailFlowPerAddressee() {
		// RECORDED is static and shared with other flows, so it is cleared to count only this
		// run's mails.
		RecordingAction.RECORDED.clear();
		// run() rather than start() keeps the mail flows on the test thread, so they finish before
		// the asserts; the empty entry between the two commas yields no record, giving 2.
		new SendEmailThread("a@bank.com,,b@bank.com", "对账单", "正文").run();
		assertEquals(2, RecordingAction.RECORDED.size());
		// Records keep the order of the addressees, so index 1 is the second address.
		assertTrue(RecordingAction.RECORDED.get(1), RecordingAction.RECORDED.get(1).contains("\"addressee\":\"b@bank.com\""));
		assertTrue(RecordingAction.RECORDED.get(0).contains("\"subject\":\"对账单\""));
	}

	@Test
	public void fmFlowHandleKeepsResultAndWrapsErrors() throws Exception {
		FMFlowHandle handle = (FMFlowHandle) Host.context().getBean("fmFlowHandle");
		BusinessLogic logic = (BusinessLogic) Host.context().getBean("batchPay");
		Map<String, Object> request = new HashMap<String, Object>();
		request.put("payee", "a||b||c");
		request.put("limitAmt", "9");
		BlogicContext context = new BlogicContext();
		// changeMapCL2BL turns the request map into the logic's DataMap; the same DataMap is kept
		// in data to read what the flow wrote.
		DataMap data = ContextMapChangeUtil.changeMapCL2BL(request, logic, null, false);
		context.setDataMap(data);
		// The handle returns the flow result "1", and the next lines show it also lands in
		// flowResult and that the context's logic path is set.
		assertEquals("1", handle.execute(logic, context));
		assertEquals("1", data.getElementValue("flowResult"));
		assertEquals("batchPay", context.getLogicPath());
		// The same request minus limitAmt makes the flow fail.
		request.remove("limitAmt");
		BlogicContext failing = new BlogicContext();
		failing.setDataMap(ContextMapChangeUtil.changeMapCL2BL(request, logic, null, false));
		try {
			handle.execute(logic, failing);
			// Reached only when execute returns normally; AssertionError is no FlowException, so
			// the catch below cannot swallow it.
			throw new AssertionError("the flow's error was not handed on");
		} catch (FlowException e) {
			// The flow's own error comes out wrapped in the handle's code, with a message that
			// names the logic.
			assertEquals("SBEC0001", e.getErrorCode());
			assertEquals("业务逻辑执行异常:batchPay", e.getErrorMessage());
		}
	}
}
