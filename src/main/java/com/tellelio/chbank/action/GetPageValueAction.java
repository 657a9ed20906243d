/*
 * Flow action that moves a paging cursor forward. It reads the total record count, page size and
 * current page number from the data map. If the pages read so far cover every record, it stores
 * the marker Y in the page-number field. Otherwise it stores the next page number there. The three
 * settings hold field names, not values.
 */
package com.tellelio.chbank.action;

import com.tellelio.core.context.BlogicContext;
import com.tellelio.core.data.DataMap;
import com.tellelio.core.exception.BaseException;
import com.tellelio.core.flow.action.AbstractAction;

import org.apache.commons.lang.StringUtils;

public class GetPageValueAction extends AbstractAction {
	
	public int execute(BlogicContext context, DataMap confMap)
			throws BaseException {
		DataMap dataMap = context.getDataMap();
		
		// 总记录数
		String totSize = confMap.getElementValue("totSize");
		// 每页个数
		String pageSize = confMap.getElementValue("pageSize");
		// 页码
		String pageNo = confMap.getElementValue("pageNo");
		if (StringUtils.isBlank(totSize) || StringUtils.isBlank(pageSize)
				|| StringUtils.isBlank(pageNo)) {
			throw new BaseException("组件配置错误");
		}
		
		String tSize = dataMap.getElementValue(totSize);
		String pSize = dataMap.getElementValue(pageSize);
		String pNo = dataMap.getElementValue(pageNo);
		// Missing values count as 0, so when all three are blank, 0*0 >= 0 and the result is Y.
		// Non-numeric text makes parseInt throw NumberFormatException.
		if (StringUtils.isBlank(tSize)) {
			tSize = "0";
		}
		if (StringUtils.isBlank(pSize)) {
			pSize = "0";
		}
		if (StringUtils.isBlank(pNo)) {
			pNo = "0";
		}
		
		int ts = Integer.parseInt(tSize);
		int ps = Integer.parseInt(pSize);
		int pn = Integer.parseInt(pNo);
		
		// Example: total 25, size 10 and page 2 give 20 < 25, so the page becomes 3; at page 3, 30
		// >= 25, so Y is stored.
		if (ps*pn >= ts) {
			dataMap.put(pageNo, "Y");
		} else {
			pn++;
			dataMap.put(pageNo, pn+"");
		}

		return 0;
	}
}
