/*
 * Checks the inputs for PDF generation: it reads context key names from the config, resolves the
 * QR code, signature type and template type, and requires the configured list element to be a
 * DataList. It then loops over the list's indices without acting on them, writes nothing to the
 * context and returns 0.
 */
package com.tellelio.chbank.action;

import com.tellelio.core.base.SystemConf;
import com.tellelio.core.context.BlogicContext;
import com.tellelio.core.data.DataElement;
import com.tellelio.core.data.DataList;
import com.tellelio.core.data.DataMap;
import com.tellelio.core.exception.ActionException;
import com.tellelio.core.exception.BaseException;
import com.tellelio.core.flow.action.AbstractAction;
import com.tellelio.core.util.SpringContextsUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 *    PDF生成 
 *
 */
public class GenerationPDFAction extends AbstractAction {

	private SystemConf systemConf;
	
	private static String templateCode1="chbank_dzhd ";
	private static String templateCode2="chbank_dzhd ";
	private static String templateCode3="chbank-domestic ";
	private static String templateCode4="chbank-domestic ";
	
	private static String templateCode5="chbank-overseas ";
	private static String templateCode6="chbank-overseas ";
	@Override
	public int execute(BlogicContext context, DataMap config) throws BaseException {

		// SystemConf is fetched from the Spring context on the first call unless the setter
		// already supplied it.
		if(null==systemConf) {
			systemConf = (SystemConf) SpringContextsUtil.getBean("systemConf");
		}

		DataMap dataMap = context.getDataMap();
		
		String QRCode = config.getElementValue("QRCode");
		
		String listName = config.getElementValue("listName");
		
		String fileldSignType = config.getElementValue("fileldSignType");
		
		
		String signTemplate = config.getElementValue("signTemplate");
		
		String templateType = dataMap.getElementValue(signTemplate);
		
		// A blank QRCode config value is kept as is instead of being looked up.
		if(StringUtils.isNotBlank(QRCode)) {
			QRCode = dataMap.getElementValue(QRCode);
		}
		if(listName==null||listName.isEmpty()) {
			throw new ActionException("集合不能为不能为null");
		}
		
		if(fileldSignType==null||fileldSignType.isEmpty()) {
			throw new ActionException("签章类型不能为空且不能为null");
		}
		
		if(signTemplate==null||signTemplate.isEmpty()) {
			throw new ActionException("pdf模板类型不能为空且不能为null");
		}
		
		String signType = dataMap.getElementValue(fileldSignType);
		
		DataElement dElement = dataMap.get(listName);
		
		// instanceof is false for null, so a missing list element fails with the same message as a
		// non-list one.
		if(!(dElement instanceof DataList)){
			throw new ActionException("输入内容非集合类型");
		}

		DataList dataList = (DataList)dElement;
		
		List<String> subList = new ArrayList<>();
		
		
		for(int i=0;i<dataList.size();i++) {

		}
		return 0;
	}
	
	
	/**
	 * Returns an empty string whatever the list holds.
	 */
	private String mergeToOne(List<String> subList) throws Exception{

		return "";
	}

	public SystemConf getSystemConf() {
		return systemConf;
	}

	public void setSystemConf(SystemConf systemConf) {
		this.systemConf = systemConf;
	}

	
}
