/*
 * Always ends by throwing an ActionException built from a configured error code and message.
 * Either value can be written as a reference, in which case it is resolved from the context's data
 * map. The resolved code, and a message resolved through #, are also stored in the data map as
 * errorCode and errorMsg so later handlers can read them.
 */
package com.fm.common.action;

import com.tellelio.core.context.BlogicContext;
import com.tellelio.core.data.DataField;
import com.tellelio.core.data.DataMap;
import com.tellelio.core.exception.ActionException;
import com.tellelio.core.exception.BaseException;
import com.tellelio.core.flow.action.AbstractAction;
import com.tellelio.core.util.StringUtil;

import java.util.regex.Pattern;

import org.springframework.util.StringUtils;

public class ThrowExceptionAction extends AbstractAction {
	private Pattern p = Pattern.compile("#[A-Za-z0-9_]+");

	@Override
	public int execute(BlogicContext blContext, DataMap confMap) throws BaseException {
		DataMap dataMap = blContext.getDataMap();
		String appErrorCode = confMap.getElementValue("errorCode");
		// A missing or blank code aborts with a fixed message instead of the configured error.
		if (!StringUtils.hasText(appErrorCode)) {
			throw new ActionException("错误码为null");
		}
		// A leading # makes the rest of the value a field name, so #retCode takes the value of
		// field retCode.
		if (appErrorCode.trim().startsWith("#")) {
			appErrorCode = blContext.getDataMap().getElementValue(appErrorCode.substring(1));
		}
		blContext.getDataMap().put("errorCode", new DataField("errorCode", appErrorCode));
		String appErrorMsg = confMap.getElementValue("errorMsg");
		if (StringUtils.hasText(appErrorMsg)) {
			// A $-prefixed message is split on #. The first character of each piece is dropped,
			// the rest is looked up as a field name, and the values are joined with ||.
			if (appErrorMsg.trim().startsWith("$")) {
				String[] tips = appErrorMsg.split("#");
				String newErrorMsg = "";
				for (String str : tips) {
					newErrorMsg += dataMap.getElementValue(str.substring(1)) + "||";
				}
				// Drops the trailing || left by the loop.
				if (StringUtil.hasText(newErrorMsg)) {
					newErrorMsg = newErrorMsg.substring(0, newErrorMsg.length() - 2);
				}
				throw new ActionException(appErrorCode, newErrorMsg);
			} else if (appErrorMsg.trim().startsWith("#")) {
				appErrorMsg = blContext.getDataMap().getElementValue(appErrorMsg.substring(1));
				blContext.getDataMap().put("errorMsg", new DataField("errorMsg", appErrorMsg));
			}
		}
		throw new ActionException(appErrorCode, appErrorMsg);
	}

}
