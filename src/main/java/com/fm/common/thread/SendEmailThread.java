/*
 * A Runnable that sends one email per recipient by running the common.sendMail business logic
 * through the blFlowHandle bean once for each address. Subject and text go into a single DataMap
 * that is reused, with addressee overwritten before each run.
 */
package com.fm.common.thread;

import com.tellelio.core.context.BlogicContext;
import com.tellelio.core.data.DataField;
import com.tellelio.core.data.DataMap;
import com.tellelio.core.exception.BaseException;
import com.tellelio.core.flow.FlowHandle;
import com.tellelio.core.log.LogHandle;
import com.tellelio.core.log.Trace;
import com.tellelio.core.util.SpringContextsUtil;
import com.tellelio.core.util.StringUtil;

public class SendEmailThread implements Runnable {

	/**
	 * Both handles are fetched from the Spring context when the object is constructed, so that
	 * context must be ready by then.
	 */
	private FlowHandle flowHandle = (FlowHandle) SpringContextsUtil.getBean("blFlowHandle");
	private LogHandle logHandle = (LogHandle) SpringContextsUtil.getBean("logHandle");
	private String mail_address;
	private String text;
	private String subject;
	private String sendMailBl = "common.sendMail";

	public SendEmailThread(String mail_address, String subject, String text) {
		this.mail_address = mail_address;
		this.text = text;
		this.subject = subject;
	}

	@Override
	public void run() {
		try {
			Trace.log("MVC", 1, "开始发送邮件！");
			BlogicContext blContext = new BlogicContext();
			blContext.setMonitorId(logHandle.getFlumeLogCid());
			DataMap dMap = new DataMap();
			dMap.put("subject", new DataField("subject", subject));
			dMap.put("text", new DataField("text", text.toString()));
			blContext.setLogicCode(sendMailBl);
			// 逐个收件人执行发送邮件交易
			String[] addresses = mail_address.split(",");
			for (String address : addresses) {
				if (StringUtil.hasText(address)) {
					dMap.put("addressee", new DataField("addressee", address));
					blContext.setDataMap(dMap);
					// A BaseException here leaves the loop, because the catch surrounds it, so
					// later addresses are not sent.
					flowHandle.execute(blContext);
				}
			}

		} catch (BaseException e) {
			Trace.log("MVC", 3, "发送邮件异常:", e);
		}
	}

}
