/*
 * Sets each context field listed in the fieldName parameter to null and returns 0.
 */
package com.tellelio.chbank.action;

import com.tellelio.core.context.BlogicContext;
import com.tellelio.core.data.DataMap;
import com.tellelio.core.exception.ActionException;
import com.tellelio.core.flow.action.AbstractAction;

import org.springframework.util.StringUtils;

/**
 * 清空域值
 */
public class ClearFieldValueAction extends AbstractAction {
	/**
	 * 清空域值
	 * 
	 * @param context
	 *            BlogicContext
	 * @param confMap
	 *            DataMap
	 * @return int
	 * @throws ActionException
	 */
	public int execute(BlogicContext context, DataMap confMap) throws ActionException {
		DataMap dataMap = context.getDataMap();

		// 组件参数
		String fieldName = confMap.getElementValue("fieldName");
		// Spring's hasText rejects a null, empty or whitespace-only list before the split.
		if (!StringUtils.hasText(fieldName)) {
			throw new ActionException("数据域列表为null");
		}
		// The list is split by the shared separator regex, so two names joined by that separator
		// clear both fields, in order.
		String[] fieldNames = fieldName.split(getFieldSeperatorRegex());

		try {
			for (int i = 0; i < fieldNames.length; i++) {
				dataMap.setElementValue(fieldNames[i], null);
			}
		} catch (ActionException e) {
			// An ActionException passes through unchanged and any other failure while clearing is
			// wrapped in one, so callers only ever see ActionException.
			throw e;
		} catch (Exception e) {
			throw new ActionException(e);
		}
		return 0;

	}

}
