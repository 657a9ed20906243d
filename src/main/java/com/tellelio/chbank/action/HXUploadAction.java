/*
 * Flow action that sends a local file from the directory in path to the core connector under
 * today's remote name. The local name is read from the data map field named by the fileName
 * setting. It must be non-blank and must resolve to a file inside that directory. A nonzero upload
 * result sets errorCode 6665 and errorMsg and throws GatewayBusinessException; a zero result is
 * written to the outputField field.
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
import com.tellelio.core.util.StringUtil;
import com.tellelio.gateway.exception.GatewayBusinessException;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

public class HXUploadAction extends AbstractAction{
	HXConnetor hxConnetor;
	private String path = "/home/netbank/hxFile/";

	@Override
	public int execute(BlogicContext context, DataMap confMap) throws BaseException {
		DataMap dataMap = context.getDataMap();

		try{
			String fileName = context.getDataMap().getElementValue(confMap.getElementValue("fileName"));
			if(!StringUtil.hasText(fileName)) {
				throw new ActionException("文件名不能为空!");
			}
			SimpleDateFormat sdf =   new SimpleDateFormat( "yyyyMMdd" );
			String remoteFile = "WYPLRZ_in_"+sdf.format(new Date())+"_72";
			Trace.log("ACTION",0,"本地文件名称:{}",fileName);
			// Canonical paths resolve . and .. segments, so ../x.txt falls outside the directory
			// and fails the prefix test. A name that resolves to the directory itself fails too,
			// because a separator is required after the base.
			String basePath = new File(path).getCanonicalPath();
			String localPath = new File(path, fileName).getCanonicalPath();
			if(!localPath.startsWith(basePath + File.separator)) {
				throw new ActionException("文件名不合法!");
			}
			// The upload uses the plain joined path, not the canonical one.
			fileName = path+fileName;
			
			int result = hxConnetor.upload(fileName,remoteFile);
			Trace.log("ACTION",0,"核心上传文件结果为:{}",result);
			
			if(result!=0) {
				// 设置异常码 以及错误描述
				dataMap.put("errorCode", new DataField("errorCode", "6665"));
				dataMap.put("errorMsg", new DataField("errorMsg", "核心上传文件失败"));
				throw new GatewayBusinessException("6665", "核心上传文件失败");
			} else {
				String outputField = confMap.getElementValue("outputField");
				dataMap.setElementValue(outputField, String.valueOf(result));
			}
		}catch(BaseException e) {
			throw e;
		}catch(Exception e) {
			// An IOException from getCanonicalPath lands here and is wrapped in ActionException.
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
