/*
 * Compares two string values from context fields named in the configuration and returns 0 when
 * they match and 1 when they do not, treating two blank values as equal.
 */
package com.tellelio.chbank.action;

import com.tellelio.core.context.BlogicContext;
import com.tellelio.core.data.DataMap;
import com.tellelio.core.exception.BaseException;
import com.tellelio.core.flow.action.AbstractAction;
import com.tellelio.core.log.Trace;

import org.apache.commons.lang.StringUtils;

/**
 * 比较两个表单中的标识码
 */
public class CompareStringAction extends AbstractAction {

	/**
	 * 执行业务逻辑
	 * 
	 * @param context
	 *            BlogicContext
	 * @param confMap
	 *            DataMap
	 * @return int
	 * @throws BaseException
	 */
	public int execute(BlogicContext context, DataMap confMap) throws BaseException {
		DataMap dataMap = context.getDataMap();

		// 第一个比较值的字段名
		String columnName = confMap.getElementValue("columnName");

		// 第二个比较值的字段名
		String fieldName = confMap.getElementValue("fieldName");

		if (StringUtils.isEmpty(columnName) || StringUtils.isEmpty(fieldName)) {
			throw new BaseException("控件解密必须参数配置为空");
		}

		String sourceValue = dataMap.getElementValue(columnName);
		Trace.log("ACTION", 3, "dataSourceNameType=" + sourceValue);
		String targetValue = dataMap.getElementValue(fieldName);
		Trace.log("ACTION", 3, "targetNameType=" + targetValue);

		// Blank covers null, empty and whitespace-only text, so null against three spaces returns
		// 0.
		if (StringUtils.isBlank(sourceValue) && StringUtils.isBlank(targetValue)) {
			return 0;
		}
		// && binds tighter than ||, so this tests for exactly one blank side: empty against A
		// returns 1.
		if (StringUtils.isBlank(sourceValue) && StringUtils.isNotBlank(targetValue) || StringUtils.isBlank(targetValue)
				&& StringUtils.isNotBlank(sourceValue)) {
			return 1;
		}

		// Otherwise the match is exact and case-sensitive, so a against A, or a against a with a
		// trailing space, returns 1.
		if (sourceValue.equals(targetValue)) {

			return 0;
		}

		return 1;
	}

}
