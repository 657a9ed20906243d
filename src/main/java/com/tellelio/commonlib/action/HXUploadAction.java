/*
 * Uploads a local file through the injected connector. The local name is read from a data map
 * field that the settings point to, and is resolved against a fixed directory. The remote name is
 * a fixed prefix plus the current date. A nonzero result sets errorCode and errorMsg and throws.
 * Only on success is the result code written to the configured output field.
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
import com.tellelio.core.util.StringUtil;
import com.tellelio.gateway.exception.GatewayBusinessException;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 核心上传文件
 * HXUploadAction Action
 *
 */
public class HXUploadAction extends AbstractAction {

	HXConnetor hxConnetor;

	/**
	 * The local file name is appended directly, so this path must keep its trailing slash.
	 */
	private String path = "/home/netbank/hxFile/";

	@Override
	public int execute(BlogicContext context, DataMap confMap) throws BaseException {
		DataMap dataMap = context.getDataMap();
		try{
			// Indirect lookup: the "fileName" setting names the data map field, and that field's
			// value is the local file name.
			String fileName = context.getDataMap().getElementValue(confMap.getElementValue("fileName"));//本地文件名
			if (!StringUtil.hasText(fileName)) {
				throw new ActionException("文件名不能为空!");
			}
			SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
			// The remote name changes only with the date, so two uploads on the same day use the
			// same remote name.
			String remoteFile = "WYPLRZ_in_"+sdf.format(new Date())+"_72";
			Trace.log("ACTION",0,"本地文件名称:{}",fileName);
			// The bare name is logged first; the full path is used from here on.
			fileName = path+fileName;
			int result =hxConnetor.upload(fileName,remoteFile);
			Trace.log("ACTION",0,"核心上传文件结果为:{}",result);
			if (result!=0) {
				dataMap.put("errorCode",new DataField("errorCode","6665"));//错误码
				dataMap.put("errorMsg",new DataField("errorMsg","核心上传文件失败"));//错误信息
				throw new GatewayBusinessException("6665","核心上传文件失败");
			}
			// Unlike the download action, the output field is set only after a successful upload.
			String outputField = confMap.getElementValue("outputField");
			dataMap.setElementValue(outputField,String.valueOf(result));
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
