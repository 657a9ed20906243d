/*
 * Reads the inputs for a certificate application. Each confMap entry (customer type, user name,
 * identity type and number, key algorithm, p10 string) is the name of a data-map field, and the
 * value is fetched from the context data map under that name. The transaction code, locale,
 * certificate type, key length and branch code are fixed local values. The method then returns 0
 * without writing anything back to the data map.
 */
package com.tellelio.chbank.action;

import com.tellelio.chbank.util.RACertProcessServiceImpl;
import com.tellelio.core.context.BlogicContext;
import com.tellelio.core.data.DataMap;
import com.tellelio.core.exception.BaseException;
import com.tellelio.core.flow.action.AbstractAction;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * 申  请
 *
 */
public class RAApplyAndDownload extends AbstractAction{
	
	@Autowired
	private RACertProcessServiceImpl process;
	
	public int execute(BlogicContext context, DataMap confMap) throws BaseException {
		DataMap dataMap = context.getDataMap();
		
		// confMap supplies only field names here; the actual request values are read from the data
		// map under these names in the next block.
		String customerTypeField = confMap.getElementValue("customerTypeField");  // 客户类型（个人/单位）
		String userNameField = confMap.getElementValue("userNameField"); // 客户信息(姓名/单位名称)
		String identTypeField = confMap.getElementValue("identTypeField");  // 证件类型
		String identNoField = confMap.getElementValue("identNoField");     // 证件编号
		String keyAlgField = confMap.getElementValue("keyAlgField");     // 算法类型
		String p10Field = confMap.getElementValue("p10Field");  // p10串
		
		String customerType = dataMap.getElementValue(customerTypeField);
		String userName = dataMap.getElementValue(userNameField);
		String identType = dataMap.getElementValue(identTypeField);
		String identNo = dataMap.getElementValue(identNoField);
		String keyAlg = dataMap.getElementValue(keyAlgField);
		String p10 = dataMap.getElementValue(p10Field);
		
		String txCode = "1101";
		String locale = "zh_CN";
		
		String certType = "1";
		String keyLength = "2048";
		String branchCode = "chbank";
		
		return 0;
	}

}
