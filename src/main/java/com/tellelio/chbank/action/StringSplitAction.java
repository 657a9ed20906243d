/*
 * Splits a data-map value and a configured list of target names on the same separator regex, then
 * stores each value under the name in the same position.
 */
package com.tellelio.chbank.action;

import com.tellelio.core.context.BlogicContext;
import com.tellelio.core.data.DataMap;
import com.tellelio.core.exception.BaseException;
import com.tellelio.core.flow.action.AbstractAction;

public class StringSplitAction extends  AbstractAction {

	@Override
	public int execute(BlogicContext context, DataMap confMap)
			throws BaseException {
		DataMap dataMap = context.getDataMap();
		String keyValue = confMap.getElementValue("keyValue");
		String keyName = confMap.getElementValue("keyName");
		String keyValues = dataMap.getElementValue(keyValue);
		String []values = keyValues.split(getFieldSeperatorRegex());
		String[] keyNames = keyName.split(getFieldSeperatorRegex());
		// Extra values are dropped and extra names stay untouched; e.g. values a, b, c with names
		// x, y set x=a and y=b, and c is ignored.
		for (int i = 0; i < values.length; i++) {
			if(i < keyNames.length)
			dataMap.setElementValue(keyNames[i], values[i]);
		}
		return 0;
	}

}
