/*
 * Flow action that fetches today's file through the core connector into a local directory. The
 * name joins a fixed prefix, the date as yyyyMMdd and a fixed suffix. The connector's int result
 * goes into the outputField field. A nonzero result sets errorCode 6666 and errorMsg and throws
 * GatewayBusinessException. A zero result stores the file name in the field named by the fileName
 * setting.
 */
package com.tellelio.chbank.action;

import com.tellelio.chbank.gateway.connetor.HXConnetor;
import com.tellelio.core.context.BlogicContext;
import com.tellelio.core.data.DataField;
import com.tellelio.core.data.DataMap;
import com.tellelio.core.exception.ActionException;
import com.tellelio.core.exception.BaseException;
import com.tellelio.core.flow.action.AbstractAction;
import com.tellelio.core.log.Trace;
import com.tellelio.gateway.exception.GatewayBusinessException;

import java.text.SimpleDateFormat;
import java.util.Date;

public class HXDownloadAction extends AbstractAction{
	HXConnetor hxConnetor;
	private String path = "/home/netbank/hxFile/";
	

	@Override
	public int execute(BlogicContext context, DataMap confMap) throws BaseException {
		DataMap dataMap = context.getDataMap();

		try{
			SimpleDateFormat sdf =   new SimpleDateFormat( "yyyyMMdd" );
			//需要下载的文件名
			String filename = "WYPLRZ_out_"+sdf.format(new Date())+"_72";

			// The first argument joins the directory in path with the name, so path has to end
			// with a separator.
			int result = hxConnetor.download(path + filename, filename);
			Trace.log("ACTION",0,"下载结果:{}",result);
			
			// 获取出参
			String outputField = confMap.getElementValue("outputField");
			// Written before the result check, so the code stays in the data map even when the
			// download fails.
			dataMap.setElementValue(outputField, String.valueOf(result));
			
			if(result!=0) {
				// 设置异常码 以及错误描述
				dataMap.put("errorCode", new DataField("errorCode", "6666"));
				dataMap.put("errorMsg", new DataField("errorMsg", "核心下载文件失败"));
				throw new GatewayBusinessException("6666", "核心下载文件失败");
			}else {
				String fileNameField = confMap.getElementValue("fileName");
				dataMap.setElementValue(fileNameField,filename);
			}
		}catch(BaseException e) {
			throw e;
		}catch(Exception e) {
			throw new ActionException(e);
		}
		return 0;
	}


	public HXConnetor getHxConnetor() {
		return hxConnetor;
	}


	public void setHxConnetor(HXConnetor hxConnetor) {
		this.hxConnetor = hxConnetor;
	}

	
}
