package com.tellelio.chbank.test;

import com.tellelio.chbank.action.GetCardValidateCodeAction;
import com.tellelio.chbank.action.GetDateTimeFlagAction;
import com.tellelio.chbank.action.GetStringDateAction;
import com.tellelio.chbank.interceptor.TransValidateCodeImgInterceptor;
import com.tellelio.chbank.util.SignXmlToContextUtils;
import com.tellelio.chbank.util.XmlToContextUtils;

import org.junit.Test;

/**
 * The scratch entry points run as they are.
 */
public class ScratchEntryPointsTest {

	@Test
	public void mainsRun() throws Exception {
		String[] none = new String[0];
		XmlToContextUtils.main(none);
		SignXmlToContextUtils.main(none);
		GetStringDateAction.main(none);
		GetDateTimeFlagAction.main(none);
		GetCardValidateCodeAction.main(none);
		TransValidateCodeImgInterceptor.main(none);
		com.tellelio.chbank.test.Test.main(none);
		EsbFileDowmloadTest.main(none);
		EsbFileUploadTest.main(none);
		new Init().init();
	}
}
