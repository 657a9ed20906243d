/*
 * Sets the outgoing message text before sending. A template is looked up by the dxModel value in
 * the system configuration's dxTemplateMap. For the two known models, its $ placeholders are
 * filled from the data map. For any other model, the caller's own msgcont is kept. The result is
 * written back to msgcont. setSystemConf must be called before processSend, because the template
 * lookup reads that configuration on every call.
 */
package com.tellelio.chbank.gateway.processor;

import com.tellelio.core.base.SystemConf;
import com.tellelio.core.data.DataMap;
import com.tellelio.gateway.bean.MessageDefine;
import com.tellelio.gateway.processor.AbstractProcessor;

import java.util.Map;

public class DXProcessor extends AbstractProcessor {
	private SystemConf systemConf;

	@Override
	public void processSend(DataMap headMap, DataMap dataMap) throws Exception {
		String dxModel = dataMap.getElementValue("dxModel");
		String dxCode = dataMap.getElementValue("dxCode");
		String msgcont = getDxTemplate(dxModel);
		if (dxModel != null && "dxModel001".equals(dxModel)) {
			String accName = dataMap.getElementValue("accName");
			String lastNo = dataMap.getElementValue("lastNo");
			String money = dataMap.getElementValue("money");
			// String.replace throws NullPointerException on a null replacement, so model
			// dxModel001 needs dxCode, accName, money and lastNo all present in the data map.
			msgcont = msgcont.replace("$dxCode", dxCode).replace("$accName", accName).replace("$money", money)
					.replace("$lastNo", lastNo);
		} else if (dxModel != null && "dxModel002".equals(dxModel)) {
			msgcont = msgcont.replace("$dxCode", dxCode);
		} else {
			// Any other model, or none at all, uses the caller-supplied msgcont unchanged, and the
			// template fetched above is discarded.
			msgcont = dataMap.getElementValue("msgcont");
		}
		dataMap.setElementValue("msgcont", msgcont);
	}
	
	@Override
	public Object beforeSend(Object sendObj, DataMap headMap, DataMap dataMap,
			MessageDefine messageDefine) throws Exception {
		return super.beforeSend(sendObj, headMap, dataMap, messageDefine);
	}

	public SystemConf getSystemConf() {
		return systemConf;
	}

	public void setSystemConf(SystemConf systemConf) {
		this.systemConf = systemConf;
	}

	private String getDxTemplate(String dxModel) {
		return (String) ((Map) getSystemConf().getConfByKey("dxTemplateMap")).get(dxModel);
	}
}
