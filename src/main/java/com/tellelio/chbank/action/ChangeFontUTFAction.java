/*
 * URL-decodes, as UTF-8, the values of the data-map fields named in fildName and writes each
 * decoded value back under the same name.
 */
package com.tellelio.chbank.action;

import com.tellelio.core.context.BlogicContext;
import com.tellelio.core.data.DataMap;
import com.tellelio.core.exception.BaseException;
import com.tellelio.core.flow.action.AbstractAction;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.apache.commons.lang3.StringUtils;

/**
 * UTF8编码转换
 * 配置项 fildName：字段名，多个以字段分隔符隔开
 */
public class ChangeFontUTFAction extends AbstractAction {

	@Override
	public int execute(BlogicContext context, DataMap confMap)
			throws BaseException {
		DataMap dataMap = context.getDataMap();
		String fildName = confMap.getElementValue("fildName");
		if(StringUtils.isBlank(fildName)){
			throw new BaseException("参数值为空");
		}
         String[] fieldNames=fildName.split(getFieldSeperatorRegex());
          for(int i=0;i<fieldNames.length;i++){
        	  String fieldValue=dataMap.getElementValue(fieldNames[i]);
        	  if(fieldValue==null){
        		  // A field with no value is skipped and nothing is written for it.
        		  continue;
        	  }
        	    //默认汉字utf8编码，如果页面没有转过，这里可以转换回来
				try {
					// For example, "%E4%B8%AD" becomes "中" and "+" becomes a space. A malformed
					// "%" sequence throws IllegalArgumentException, which is not caught here.
					fieldValue = URLDecoder.decode(fieldValue,"UTF-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				dataMap.put(fieldNames[i], fieldValue);
          }
		return 0;
	}

}
