package com.tellelio.core.context;

import com.tellelio.core.data.DataMap;

/**
 * Stand-in for the platform's business logic context: the data map that a flow's actions work on.
 */
public class BlogicContext extends Context {

	public DataMap getDataMap() {
		return (DataMap) super.getDataMap();
	}

	public void setDataMap(DataMap dataMap) {
		setData(dataMap);
	}
}
