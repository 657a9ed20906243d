/*
 * Runs a fixed set of actions against one standard data map and checks that each ends with code 0
 * and leaves the map's JSON form unchanged. It then checks the error texts of the actions that
 * validate their settings. withData builds the shared input: one list row, plus the fields that
 * the configuration keys point to.
 */
package com.tellelio.chbank.action;

import static org.junit.Assert.assertEquals;

import com.tellelio.test.FlowRun;

import org.junit.Test;

/**
 * Actions with empty bodies, and the ones that only check and log: they run and leave the data as
 * it was.
 */
public class EmptyActionsTest {

	private FlowRun withData(String action) {
		return new FlowRun(action).list("rows", "a").row("rows", "a", "1")
				.field("gesture", "11data", "alias", "u1", "path", "/tmp/up", "file", "a.txt", "sign", "1", "template", "t");
	}

	@Test
	public void runAndLeaveDataAsItWas() throws Exception {
		String[] actions = { "getEnter2BankPassword", "getLogonPassword", "numTranstoPassword", "decryEnter2BankPassword",
				"map2Menu", "transitionAction", "raApplyAndDownload", "raQueryAllCert", "raQueryCertPK", "raQueryOneCert",
				"raRenewAndDownload", "raRevoke", "fileEsbUploadAction", "fileDownLoad", "testUpLoad", "gestureAction",
				"generationPDFAction", "fileUpLoadServiceAction" };
		// The reference JSON comes from a run of map2Menu with no configuration, so each listed
		// action must leave exactly the same data as that run.
		String before = withData("map2Menu").execute().data.toJSON().toString();
		for (String action : actions) {
			// A single configuration holds every key the actions read. datamw is given as #gesture
			// here, while the error checks below give a plain name.
			FlowRun run = withData(action).conf("datamw", "#gesture", "alias", "alias", "returnUserId", "user",
					"returnResult", "result", "localFilePath", "path", "fileName", "file", "listName", "rows",
					"fileldSignType", "sign", "signTemplate", "template");
			run.execute();
			assertEquals(action, 0, run.code);
			assertEquals(action, before, run.data.toJSON().toString());
		}
	}

	@Test
	public void checkingActionsRefuseMissingSettings() throws Exception {
		assertEquals("gesture cannot empty", withData("gestureAction").error());
		assertEquals("returnResult cannot empty", withData("gestureAction").conf("datamw", "gesture", "returnUserId", "u").error());
		// generationPDFAction needs listName; pointing it at alias, a plain field, produces the
		// not-a-list error.
		assertEquals("集合不能为不能为null", withData("generationPDFAction").error());
		assertEquals("输入内容非集合类型", withData("generationPDFAction")
				.conf("listName", "alias", "fileldSignType", "sign", "signTemplate", "template").error());
		assertEquals("输入参数不能为空", withData("fileUpLoadServiceAction").conf("localFilePath", "none").error());
	}
}
