/*
 * Runs gateway transactions through messageCommAction against a CoreHostServer and an HttpBackend
 * started once for the class. A back end's reply is set by writing a file named for the
 * transaction or request path into CORE_REPLIES or HTTP_REPLIES, so a test writes its reply, runs
 * the call and deletes the file. File transfers go between HX_FILES on the local side and
 * HOST_FILES on the host side. Several tests run the same call through the chbank, commonlib and
 * hdyh copies of a service or action and expect the same result from each.
 */
package com.tellelio.chbank.gateway;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import backend.core.CoreHostServer;
import backend.http.HttpBackend;

import com.fm.common.gateway.connector.CsbConnector;
import com.tellelio.core.exception.BaseException;
import com.tellelio.gateway.bean.MessageDefine;
import com.tellelio.test.FlowRun;
import com.tellelio.test.Host;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Gateway transactions (testflows/gateway.xml) through the gateway action, against the back ends'
 * stand-ins on this machine: the core host through libxycom (port 29100), HTTP back ends and the
 * open platform (port 28090), the tests' settings.
 */
public class GatewayTest {

	/**
	 * Reply files for the core host, named by transaction code, for example HX003.
	 */
	private static final File CORE_REPLIES = new File("target/core-replies");

	/**
	 * Reply files for the HTTP back ends, named by the last path segment: DP001 answers /dp/DP001
	 * and service answers /esb/service.
	 */
	private static final File HTTP_REPLIES = new File("target/http-replies");

	/**
	 * Local side of list files and transfers.
	 */
	private static final File HX_FILES = new File("/home/netbank/hxFile");

	/**
	 * Host side of transfers.
	 */
	private static final File HOST_FILES = new File("target/xycom/cib00");

	private static CoreHostServer core;

	private static HttpBackend http;

	@BeforeClass
	public static void startBackEnds() throws Exception {
		// The directories must exist before the servers start and before any reply file is
		// written.
		CORE_REPLIES.mkdirs();
		HTTP_REPLIES.mkdirs();
		HX_FILES.mkdirs();
		HOST_FILES.mkdirs();
		core = new CoreHostServer(29100, CORE_REPLIES);
		core.start();
		http = new HttpBackend(28090, HTTP_REPLIES);
		http.start();
	}

	@AfterClass
	public static void stopBackEnds() {
		core.stop();
		http.stop();
	}

	private static void reply(File dir, String name, String text, String encoding) throws Exception {
		// Core replies are written in GBK and HTTP replies in UTF-8, so the caller passes the
		// encoding.
		Files.write(new File(dir, name).toPath(), text.getBytes(encoding));
	}

	private FlowRun call(String serviceId, String transCode) {
		// serviceId picks the back-end service and transCode the transaction within it.
		return new FlowRun("messageCommAction").conf("serviceId", serviceId, "transCode", transCode);
	}

	@Test
	public void hxServiceExchangesFixedMessageAndListFile() throws Exception {
		// Two payList rows with columns amt and memo are sent; the second row's memo is empty.
		FlowRun run = call("hxService", "HX001").list("payList", "amt||memo").field("payAcc", "6222000011112222",
				"payName", "张三", "JYXH", "00000001").row("payList", "amt", "1.00", "memo", "房租")
				.row("payList", "amt", "2.00", "memo", "").execute();
		assertEquals("HX001", run.value("echoCode"));
		assertEquals("6222000011112222", run.value("echoAcc"));
		assertEquals("张三", run.value("echoName"));
		// The sent list file is named R, today's yyyyMMdd, a fixed digit string, then the JYXH
		// value.
		String listFile = "R" + new SimpleDateFormat("yyyyMMdd").format(new Date()) + "99999999999920" + "00000001";
		assertEquals(listFile, run.value("payList_FileName"));
		// The list file is GBK, one line per row with columns joined by "|".
		assertEquals("1.00|房租", new String(Files.readAllBytes(new File(HX_FILES, listFile).toPath()), "GBK").split("\n")[0]);
		// Two rows sent, four after the call: the reply's rows follow the sent ones, so index 2
		// carries the first sent row's memo.
		assertEquals(4, run.list("payList").size());
		assertEquals("房租", run.value("payList", 2, "memo"));
		new File(HX_FILES, listFile).delete();
	}

	@Test
	public void hxListFilesKeepEmptyColumnsBesideGroups() throws Exception {
		// The core reply names HX003LIST as its list file, which holds one row with amt 1.00 and
		// an empty memo.
		reply(CORE_REPLIES, "HX003", "0    HX003LIST", "GBK");
		reply(HX_FILES, "HX003LIST", "1.00|\n", "GBK");
		// The only sent row has a memo but no amt.
		FlowRun run = call("hxService", "HX003").list("payList", "amt||memo").field("payAcc", "6222", "JYXH", "00000003")
				.row("payList", "memo", "房租").execute();
		File sent = new File(HX_FILES, "R" + new SimpleDateFormat("yyyyMMdd").format(new Date()) + "9999999999992000000003");
		// The missing amt is written as an empty first column.
		assertEquals("|房租\n", new String(Files.readAllBytes(sent.toPath()), "GBK"));
		// The received row follows the sent one at index 1; its empty trailing column comes back
		// as "".
		assertEquals("1.00", run.value("payList", 1, "amt"));
		assertEquals("", run.value("payList", 1, "memo"));
		// the commonlib and hdyh copies of the processor
		com.tellelio.commonlib.gateway.processor.HxProcessor commonlib = (com.tellelio.commonlib.gateway.processor.HxProcessor) Host
				.context().getBean("commonlibHxProcessor");
		// Sending again through the commonlib copy rewrites the list file with both rows now in
		// payList, and that copy writes the empty memo as a single space.
		commonlib.processSend(null, run.data, (MessageDefine) Host.context().getBean("HX003_send"));
		assertEquals("|房租\n1.00| \n", new String(Files.readAllBytes(sent.toPath()), "GBK"));
		MessageDefine receive = (MessageDefine) Host.context().getBean("HX003_receive");
		// Points the receive step at the reply's list file.
		run.data.setElementValue("payList_FileName", "HX003LIST");
		// Both the commonlib and the hdyh copies receive into the same data, each adding one row,
		// so 2 rows become 4.
		commonlib.processReceive(null, run.data, receive);
		((com.tellelio.hdyh.gateway.processor.HxProcessor) Host.context().getBean("hdyhHxProcessor")).processReceive(null,
				run.data, receive);
		assertEquals(4, run.list("payList").size());
		assertEquals("", run.value("payList", 3, "memo"));
		sent.delete();
		new File(HX_FILES, "HX003LIST").delete();
		new File(CORE_REPLIES, "HX003").delete();
	}

	@Test
	public void hxServiceRefusesErrorReply() throws Exception {
		// A reply opening with an error code and message instead of a success code.
		reply(CORE_REPLIES, "HXERR", "E0001账户状态异常", "GBK");
		FlowRun run = call("hxService", "HXERR");
		try {
			// The error reply throws a BaseException carrying the reply's code and message, and
			// the message is also written to the run's errorMsg field.
			run.execute();
			// AssertionError is no BaseException, so the catch below cannot swallow it.
			throw new AssertionError("an error reply was taken");
		} catch (BaseException e) {
			assertEquals("E0001", e.getErrorCode());
			assertEquals("账户状态异常", e.getErrorMessage());
		}
		assertEquals("账户状态异常", run.value("errorMsg"));
	}

	@Test
	public void otherCoreServicesRoundTrip() throws Exception {
		// The same HX002 call through four services; the service name labels any failure.
		for (String service : new String[] { "hxService2", "tcpService1", "commonlibHxService", "hdyhHxService" }) {
			FlowRun run = call(service, "HX002").field("payAcc", "6222").execute();
			assertEquals(service, "HX002", run.value("echoCode"));
			assertEquals(service, "6222", run.value("echoAcc"));
		}
	}

	@Test
	public void coreFileTransfersAndPasswords() throws Exception {
		String date = new SimpleDateFormat("yyyyMMdd").format(new Date());
		Files.write(new File(HX_FILES, "up-test.txt").toPath(), "批量".getBytes("GBK"));
		for (String action : new String[] { "hxUploadAction", "commonlibHxUploadAction", "hdyhHxUploadAction" }) {
			// The host-side name is fixed for the day, so it is deleted before each action to show
			// that action's upload alone.
			File remote = new File(HOST_FILES, "WYPLRZ_in_" + date + "_72");
			remote.delete();
			// The result field holds "0" on success.
			assertEquals(action, "0", new FlowRun(action).field("file", "up-test.txt")
					.conf("fileName", "file", "outputField", "result").execute().value("result"));
			assertArrayEquals("批量".getBytes("GBK"), Files.readAllBytes(remote.toPath()));
		}
		new File(HX_FILES, "up-test.txt").delete();
		// A name with a parent-directory step is refused.
		assertEquals("文件名不合法!", new FlowRun("hxUploadAction").field("file", "../x").conf("fileName", "file").error());

		File local = new File(HX_FILES, "WYPLRZ_out_" + date + "_72");
		// The host file is written first; the downloads must bring it back under WYPLRZ_out_ plus
		// today's date.
		Files.write(new File(HOST_FILES, local.getName()).toPath(), "回盘".getBytes("GBK"));
		for (String action : new String[] { "hxDownloadAction", "commonlibHxDownloadAction", "hdyhHxDownloadAction" }) {
			// No file name is given; the action writes the name it chose into "file".
			FlowRun down = new FlowRun(action).conf("outputField", "result", "fileName", "file").execute();
			assertEquals(action, "0", down.value("result"));
			assertEquals(action, local.getName(), down.value("file"));
			assertArrayEquals("回盘".getBytes("GBK"), Files.readAllBytes(local.toPath()));
			// Deleted each round so the next action's download is checked afresh.
			local.delete();
		}
		new File(HOST_FILES, local.getName()).delete();
		try {
			// With the host file gone, the download throws a BaseException with code 6666.
			new FlowRun("hxDownloadAction").conf("outputField", "result").execute();
			throw new AssertionError("a missing file was downloaded");
		} catch (BaseException e) {
			assertEquals("6666", e.getErrorCode());
		}

		// creditCryptAction replaces the crypField value in place; with no pwd field it answers an
		// error message instead.
		assertEquals("123", new FlowRun("creditCryptAction").field("pwd", "313233").conf("crypField", "pwd").execute()
				.value("pwd"));
		assertEquals("调用核心加密接口异常！", new FlowRun("creditCryptAction").conf("crypField", "pwd").error());
		// hxCrypAction writes its result to outputField, and the result does not depend on the
		// input "x".
		assertEquals("123456", new FlowRun("hxCrypAction").field("pwd", "x").conf("crypField", "pwd", "outputField", "out")
				.execute().value("out"));
	}

	@Test
	public void dpServiceTakesReplyOrRefusesIt() throws Exception {
		// Here errCode "1" with a null errMsg is a success; fieldDefault gives errMsg a null
		// default.
		reply(HTTP_REPLIES, "DP001", "{\"errCode\":\"1\",\"errMsg\":null,\"balance\":\"100.00\"}", "UTF-8");
		assertEquals("100.00", call("dpService", "DP001").fieldDefault("errMsg", null).field("payAcc", "6222").execute()
				.value("balance"));
		// The JSON request sends payAcc under the name acc.
		assertTrue(http.lastRequest("/dp/DP001").contains("\"acc\":\"6222\""));
		// errCode "0" with a message makes the call fail with that message.
		reply(HTTP_REPLIES, "DP001", "{\"errCode\":\"0\",\"errMsg\":\"账户不存在\"}", "UTF-8");
		assertEquals("账户不存在", call("dpService", "DP001").field("payAcc", "6222").error());
		new File(HTTP_REPLIES, "DP001").delete();
	}

	@Test
	public void csbServiceSendsBody() throws Exception {
		assertEquals("6222", call("csbService", "CSB001").field("payAcc", "6222").execute().value("echoAcc"));
	}

	@SuppressWarnings("rawtypes")
	@Test
	public void csbPoolHandsOutANewConnectionOnce() throws Exception {
		// The pool's private getIdleConnect is called through reflection; two calls must give two
		// different connections.
		CsbConnector<Map> pool = new CsbConnector<Map>();
		pool.setMaxSize(2);
		Method take = CsbConnector.class.getDeclaredMethod("getIdleConnect");
		take.setAccessible(true);
		assertNotSame(take.invoke(pool), take.invoke(pool));
	}

	@Test
	public void esbServiceFillsHeaderAndMapsCode() throws Exception {
		// The success code 000000 comes back mapped to "0".
		reply(HTTP_REPLIES, "service", "{\"errorCode\":\"000000\",\"errorMsg\":\"\",\"custName\":\"张三\"}", "UTF-8");
		FlowRun run = call("esbService", "ESB001").field("custNo", "C1").execute();
		assertEquals("0", run.value("errorCode"));
		assertEquals("张三", run.value("custName"));
		String request = http.lastRequest("/esb/service");
		// The request header gets channelType and a tranSeqNo with the same prefix.
		assertTrue(request, request.contains("\"channelType\":\"CCB\"") && request.contains("\"tranSeqNo\":\"CCB"));
		// Any other code makes the call fail with the reply's errorMsg.
		reply(HTTP_REPLIES, "service", "{\"errorCode\":\"ESB-E-000042\",\"errorMsg\":\"服务超时\"}", "UTF-8");
		assertEquals("服务超时", call("esbService", "ESB001").field("custNo", "C1").error());
		new File(HTTP_REPLIES, "service").delete();
	}

	@Test
	public void smsServiceFillsTemplate() throws Exception {
		// Template dxModel001 is filled with the code, the account's last digits and the amount.
		assertEquals("您的验证码为654321，张三尾号2222的账户将转出100.00元。", call("smsService", "SMS001")
				.field("mobile", "13800000000", "dxModel", "dxModel001", "dxCode", "654321", "accName", "张三", "lastNo",
						"2222", "money", "100.00")
				.execute().value("sentText"));
		// Any other dxModel sends msgcont unchanged.
		assertEquals("自定义短信", call("smsService", "SMS001").field("dxModel", "other", "msgcont", "自定义短信").execute()
				.value("sentText"));
	}

	@Test
	public void unionPayRequestAndReplyAreGbk() throws Exception {
		// the back end echoes the 12 GBK bytes of the request
		FlowRun run = call("ylService", "YL001").field("payName", "张三").execute();
		assertEquals("00", run.value("ylCode"));
		assertEquals("张三", run.value("ylName"));
	}

	@Test
	public void wyhlChecksResponseCode() throws Exception {
		// A reply of code 0000 then the name padded with spaces.
		reply(HTTP_REPLIES, "wy", "0000李四      ", "UTF-8");
		for (String service : new String[] { "wyhlService", "commonlibWyhlService", "hdyhWyhlService" }) {
			assertEquals(service, "李四", call(service, "WY001").field("payAcc", "6222").execute().value("wyName"));
		}
		// The error reply is padded until its GBK length reaches 64 bytes: code 1001 is 4 bytes
		// and each of the four Chinese characters 2, so 12 bytes need 52 spaces.
		StringBuilder error = new StringBuilder("1001余额不足");
		while (error.toString().getBytes("GBK").length < 64) {
			error.append(' ');
		}
		reply(HTTP_REPLIES, "wy", error.toString(), "UTF-8");
		for (String service : new String[] { "wyhlService", "commonlibWyhlService", "hdyhWyhlService" }) {
			FlowRun run = call(service, "WY001").field("payAcc", "6222");
			// The call fails with the message part, and the code part is left in errorCode.
			assertEquals(service, "余额不足", run.error());
			assertEquals(service, "1001", run.value("errorCode"));
		}
		new File(HTTP_REPLIES, "wy").delete();
	}

	@Test
	public void paymentPlatformCallsAndFiles() throws Exception {
		reply(HTTP_REPLIES, "order", "{\"respCode\":\"0000\",\"respMsg\":\"成功\"}", "UTF-8");
		FlowRun order = call("zfService", "ZF001").field("orderNo", "O1", "amt", "9.90").execute();
		assertEquals("0000", order.value("respCode"));
		String body = http.lastRequest("/pay/order");
		// The order request goes as form fields, key=value.
		assertTrue(body, body.contains("orderNo=O1") && body.contains("amt=9.90"));
		// A bill reply is a BEGIN line, a header line, rows and an END line; row B2 has no amt,
		// which comes back as "".
		reply(HTTP_REPLIES, "bill", "BEGIN\nbillNo|amt\nB1|10.00\nB2\nEND", "UTF-8");
		// isFile set to 1 makes the reply read as a bill file into dataList.
		FlowRun bill = call("zfService", "ZF002").fieldDefault("isFile", "1").list("dataList", "billNo||amt")
				.field("billDate", "20240105").execute();
		assertEquals(2, bill.list("dataList").size());
		assertEquals("10.00", bill.value("dataList", 0, "amt"));
		assertEquals("", bill.value("dataList", 1, "amt"));
		assertTrue(http.lastRequest("/pay/bill").contains("billDate=20240105"));
		// A reply without the BEGIN and END lines is refused with code 9999.
		reply(HTTP_REPLIES, "bill", "B1|10.00", "UTF-8");
		FlowRun wrong = call("zfService", "ZF002").fieldDefault("isFile", "1").list("dataList", "billNo||amt");
		assertEquals("支付返回文件格式不正确", wrong.error());
		assertEquals("9999", wrong.value("errorCode"));
		new File(HTTP_REPLIES, "order").delete();
		new File(HTTP_REPLIES, "bill").delete();
	}
}
