package com.tellelio.test;

import com.tellelio.core.context.BlogicContext;
import com.tellelio.core.data.DataMap;
import com.tellelio.core.flow.action.AbstractAction;

import java.util.ArrayList;
import java.util.List;

/**
 * Stands in the tests for a platform flow's work: keeps each data map it runs on, as JSON text.
 */
public class RecordingAction extends AbstractAction {

	/**
	 * Static: entries from every run in the JVM pile up here and are never cleared in this class.
	 */
	public static final List<String> RECORDED = new ArrayList<String>();

	public int execute(BlogicContext context, DataMap confMap) {
		RECORDED.add(context.getDataMap().toJSON().toString());
		return 0;
	}
}
