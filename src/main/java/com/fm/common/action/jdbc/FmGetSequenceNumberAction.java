/*
 * Delegates sequence-number generation unchanged to the inherited GetSequenceNumberAction, so its
 * execute behaves exactly like the parent's.
 */
package com.fm.common.action.jdbc;

import com.tellelio.core.context.BlogicContext;
import com.tellelio.core.data.DataMap;
import com.tellelio.core.exception.BaseException;
import com.tellelio.core.flow.action.jdbc.GetSequenceNumberAction;

public class FmGetSequenceNumberAction extends GetSequenceNumberAction {

	@Override
	public int execute(BlogicContext context, DataMap confMap) throws BaseException {
		return super.execute(context, confMap);
	}

}
