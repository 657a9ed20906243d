/*
 * Runs each scratch class's main method and Init.init with stdout and stderr sent into one UTF-8
 * buffer, then searches the printed text for known results. The original streams come back in
 * finally, even when a main throws.
 */
package com.tellelio.chbank.test;

import static org.junit.Assert.assertTrue;

import com.tellelio.chbank.action.GetCardValidateCodeAction;
import com.tellelio.chbank.action.GetDateTimeFlagAction;
import com.tellelio.chbank.action.GetStringDateAction;
import com.tellelio.chbank.interceptor.TransValidateCodeImgInterceptor;
import com.tellelio.chbank.util.SignXmlToContextUtils;
import com.tellelio.chbank.util.XmlToContextUtils;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

/**
 * The scratch entry points run as they are; those that print a result print the right one.
 */
public class ScratchEntryPointsTest {

	@Test
	public void mainsRun() throws Exception {
		String[] none = new String[0];
		PrintStream out = System.out;
		PrintStream err = System.err;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// Autoflush, and the same UTF-8 charset that is used to decode the buffer later, so
		// Chinese and other non-ASCII output survives the check.
		PrintStream capture = new PrintStream(printed, true, "UTF-8");
		System.setOut(capture);
		System.setErr(capture);
		try {
			XmlToContextUtils.main(none);
			SignXmlToContextUtils.main(none);
			GetStringDateAction.main(none);
			GetDateTimeFlagAction.main(none);
			GetCardValidateCodeAction.main(none);
			TransValidateCodeImgInterceptor.main(none);
			// Fully qualified, because the simple name Test would clash with JUnit's imported
			// @Test annotation.
			com.tellelio.chbank.test.Test.main(none);
			EsbFileDowmloadTest.main(none);
			EsbFileUploadTest.main(none);
			new Init().init();
		} finally {
			// Restoring the streams matters: otherwise every later test's output would vanish into
			// this buffer.
			System.setOut(out);
			System.setErr(err);
		}
		String text = printed.toString("UTF-8");
		// the sample message's head and record
		assertTrue(text, text.contains("head-XML001") && text.contains("currType=CNY"));
		// the day after 20170228
		assertTrue(text, text.contains("20170301"));
		// 11:00:01 is in period 2
		assertTrue(text, text.contains("u》》》》》2"));
	}
}
