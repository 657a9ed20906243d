/*
 * Checks the logging around business logic. A logged step must write an access-log row and an
 * operation-log status. The before-processor and the hdyh action logger must record a failed step.
 * The common log interceptor must record both request and reply, and error messages must resolve
 * through the error-code beans. Access rows are read back from PUB_ACCESSLOG by reqId through the
 * main JdbcTemplate, and operation-log entries through OperationLogAction.get by transId.
 */
package com.tellelio.chbank.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import backend.dubbo.OperationLogAction;

import com.tellelio.chbank.processor.BLBeforeProcessor;
import com.tellelio.core.context.BlogicContext;
import com.tellelio.core.data.DataMap;
import com.tellelio.core.exception.BaseException;
import com.tellelio.core.handle.ExceptionHandle;
import com.tellelio.core.log.IfpActionLogInfo;
import com.tellelio.core.log.IfpActionLoggerInterface;
import com.tellelio.test.Host;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * The access log (processors around a logic, the action logger), the operation log interceptor
 * and the error codes.
 */
public class LoggingTest {

	/**
	 * queryForMap expects exactly one matching row and throws otherwise, so each test posts its
	 * own reqId (R100, R200).
	 */
	private Map<String, Object> accessLog(String reqId) {
		return ((JdbcTemplate) Host.context().getBean("mainJdbcTemplate"))
				.queryForMap("select * from PUB_ACCESSLOG where VLG_REQID = ?", reqId);
	}

	@Test
	public void loggedStepWritesAccessLog() throws Exception {
		// The posted reqId and transId are the keys the assertions use afterwards: R100 finds the
		// access-log row and T100 finds the operation-log entry.
		Map<String, Object> reply = Host.post("loggedPay", "{\"payAcc\":\"6222\",\"reqId\":\"R100\",\"reqIp\":\"10.1.1.9\","
				+ "\"channel\":\"ebank\",\"transCode\":\"loggedPay\",\"cid\":\"C1\",\"pcid\":\"P1\",\"transId\":\"T100\"}");
		assertNotNull(reply.get("payDate"));
		assertEquals("00000000", OperationLogAction.get("T100").get("status"));
		Map<String, Object> row = accessLog("R100");
		// The request text ends with the posted payAcc 6222, so it is built from the request data.
		assertEquals("B001", row.get("VLG_SVRTRANSCODE"));
		assertEquals("付款6222", row.get("VLG_REQTEXT"));
		assertEquals("10.1.1.9", row.get("VLG_IP"));
		// Status "0" marks a successful step; the failed-step test below expects "1".
		assertEquals("0", row.get("VLG_STATUS"));
		assertEquals("chbank", row.get("VLG_APPID"));
		assertEquals("ebank", row.get("VLG_CHANNELID"));
		assertTrue(((String) row.get("VLG_FLOWNO")).matches("[0-9]+"));
	}

	@SuppressWarnings("unchecked")
	@Test
	public void hdyhLoggerRecordsFailedStep() throws Exception {
		// The context is built by hand, not posted through the host, so the before-processor and
		// the logger can be driven directly.
		BlogicContext context = new BlogicContext();
		DataMap data = new DataMap(true);
		data.setElementValue("reqId", "R200");
		data.setElementValue("payAcc", "6223");
		context.setDataMap(data);
		BLBeforeProcessor before = (BLBeforeProcessor) Host.context().getBean("blBeforeProcessor");
		Map<String, String> switches = new HashMap<String, String>();
		// With isOpenReqText set to "false", the before-processor stores an empty reqText in
		// blogicMap, as asserted below.
		switches.put("isOpenReqText", "false");
		before.setContextOpen(switches);
		try {
			before.process(context);
		} finally {
			// The processor is a shared Spring bean, so its switches go back to an empty map even
			// if process throws; otherwise later tests would run with request text turned off.
			before.setContextOpen(new HashMap<String, String>());
		}
		assertEquals("", ((Map<String, Object>) context.getTemp("blogicMap")).get("reqText"));
		IfpActionLogInfo info = new IfpActionLogInfo();
		info.setBusinessCode("B002");
		// The #payAcc placeholder takes the context's payAcc, so 6223 gives the request text
		// 付款6223 checked below.
		info.setLogFormat("付款#payAcc");
		((IfpActionLoggerInterface) Host.context().getBean("hdyhActionLogger")).log(context, info, new Exception());
		Map<String, Object> row = accessLog("R200");
		// Passing an exception to log makes the row's status "1"; the request text is still
		// written, whatever the processor's switch was.
		assertEquals("1", row.get("VLG_STATUS"));
		assertEquals("付款6223", row.get("VLG_REQTEXT"));
	}

	@Test
	public void commonLogInterceptorLogsRequestAndReply() throws Exception {
		// operLogged replies with error BLEC0005, yet the interceptor still records cstNo,
		// transCode, that code as status, and a reply text that contains the transId.
		Map<String, Object> reply = Host.post("operLogged", "{\"transId\":\"T300\",\"cstNo\":\"C300\"}");
		assertEquals("BLEC0005", reply.get("errorCode"));
		Map<String, String> log = OperationLogAction.get("T300");
		assertEquals("C300", log.get("cstNo"));
		assertEquals("operLogged", log.get("transCode"));
		assertEquals("BLEC0005", log.get("status"));
		// The reply text is the assertion message, so a failure shows what was actually logged.
		assertTrue(log.get("repText"), log.get("repText").contains("T300"));
	}

	@Test
	public void errorCodesComeFromErrorCodeService() throws Exception {
		// The same error code reaches its message three ways: through the host's error reply,
		// through ExceptionHandle for BLEC0004, and straight from the commonlib factory bean for
		// BLEC0005.
		assertEquals("交易处理异常", Host.post("operLogged", "{\"transId\":\"T301\",\"body\":{}}").get("errorMsg"));
		assertEquals("验证码输入错误", ExceptionHandle.handleBaseException(new BaseException("BLEC0004", "x")).getErrorMessage());
		com.tellelio.commonlib.errorcode.IFPSyncErrorCodeFactory commonlib = (com.tellelio.commonlib.errorcode.IFPSyncErrorCodeFactory) Host
				.context().getBean("commonlibErrorCodeFactory");
		assertEquals("交易处理异常", commonlib.getErrorElement("BLEC0005").getErrorMsg());
	}
}
