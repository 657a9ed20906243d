/*
 * Downloads a file through the injected connector and reports the outcome in the data map. The
 * file name is fixed except for the current date, and the file lands in a fixed local directory.
 * The numeric result is always written to the configured output field. A nonzero result also sets
 * errorCode and errorMsg and throws. On success, the name without its directory goes into the
 * configured fileName field.
 */
package com.tellelio.commonlib.action;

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

/**
 * 核心下载文件
 * HXDownloadAction Action
 *
 */
public class HXDownloadAction extends AbstractAction {

	HXConnetor hxConnetor;

	/**
	 * The trailing slash lets the file name be appended directly.
	 */
	private String path = "/home/netbank/hxFile/";




	@Override
	public int execute(BlogicContext context, DataMap confMap) throws BaseException {
		DataMap dataMap = context.getDataMap();
		try{
			SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
			// The date part uses the current system date in yyyyMMdd form, so each day maps to a
			// different file.
			String filename = "WYPLRZ_out_"+sdf.format(new Date())+"_72";
			int result =hxConnetor.download(path + filename, filename);
			Trace.log("ACTION",0,"下载结果:{}",result);
			String outputField = confMap.getElementValue("outputField");
			// Written before the result check, so a failed download still records its nonzero
			// code.
			dataMap.setElementValue(outputField,String.valueOf(result));
			if (result!=0) {
				dataMap.put("errorCode",new DataField("errorCode","6666"));//错误码
				dataMap.put("errorMsg",new DataField("errorMsg","核心下载文件失败"));//错误信息
				throw new GatewayBusinessException("6666","核心下载文件失败");

			}
			// The setting holds the name of the data map field that receives the downloaded file
			// name.
			String fileNameField = confMap.getElementValue("fileName");
			dataMap.setElementValue(fileNameField,filename);
			return 0;
		}catch (BaseException e){
			throw e;
		}catch (Exception e){
			throw new ActionException(e);
		}

	}



	public HXConnetor getHxConnetor() {
		return hxConnetor;
	}

	public void setHxConnetor(HXConnetor hxConnetor) {
		this.hxConnetor = hxConnetor;
	}
}
