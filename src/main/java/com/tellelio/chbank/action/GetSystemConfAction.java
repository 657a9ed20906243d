/*
 * Flow action that copies one entry from the SystemConf configuration map into the data map. The
 * StringName setting gives the key, and resName gives the target field.
 */
package com.tellelio.chbank.action;

import com.tellelio.core.base.SystemConf;
import com.tellelio.core.context.BlogicContext;
import com.tellelio.core.data.DataMap;
import com.tellelio.core.exception.BaseException;
import com.tellelio.core.flow.action.AbstractAction;

import org.apache.commons.lang.StringUtils;

public class GetSystemConfAction extends AbstractAction {

	/**
	 * Set through setSystemConf, which must happen before execute runs.
	 */
	private SystemConf systemConf;
	
	@Override
	public int execute(BlogicContext context, DataMap confMap)
			throws BaseException {
		
		DataMap dataMap = context.getDataMap();
		String strName = confMap.getElementValue("StringName");
		if (StringUtils.isBlank(strName)) {
			throw new BaseException("参数配置为空");
		}
		
		String resName = confMap.getElementValue("resName");
		
        // The entry is cast to String, so a non-String value throws ClassCastException.
        String strVal = (String) systemConf.getConfMap().get(strName);
        
        dataMap.put(resName, strVal);
        
		return 0;
	}

	public SystemConf getSystemConf() {
		return systemConf;
	}

	public void setSystemConf(SystemConf systemConf) {
		this.systemConf = systemConf;
	}
	
	

}
