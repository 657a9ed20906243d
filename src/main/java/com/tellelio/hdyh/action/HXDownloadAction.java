/*
 * Fetches today's batch result file from the core system through hxConnetor into a fixed local
 * directory, then publishes the download status and file name into the data map; the connector
 * must be injected before execute runs.
 */
package com.tellelio.hdyh.action;

import com.tellelio.core.context.BlogicContext;
import com.tellelio.core.data.DataField;
import com.tellelio.core.data.DataMap;
import com.tellelio.core.exception.ActionException;
import com.tellelio.core.exception.BaseException;
import com.tellelio.core.flow.action.AbstractAction;
import com.tellelio.core.log.Trace;
import com.tellelio.gateway.exception.GatewayBusinessException;
import com.tellelio.chbank.gateway.connetor.HXConnetor;

import java.text.SimpleDateFormat;
import java.util.Date;

public class HXDownloadAction extends AbstractAction {
	HXConnetor hxConnetor; // 核心连接器
	private String path = "/home/netbank/hxFile/"; // 文件在服务器存放路径

	@Override
	public int execute(BlogicContext context, DataMap confMap)
			throws BaseException {
		DataMap dataMap = context.getDataMap();
		try {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
			// The name carries the current date as yyyyMMdd, so every run on the same day asks for
			// the same remote file and targets the same local path.
			String filename = "WYPLRZ_out_" + sdf.format(new Date()) + "_72"; // 批量查询下载文件格式固定
			// 下载文件
			int result = hxConnetor.download(path + filename, filename);
			Trace.log("ACTION", 0, "下载结果:{}", result);
			// 设置返回结果输出字段
			String outputField = confMap.getElementValue("outputField");
			// The status is written before the check, so a failed run still leaves its nonzero
			// code in outputField alongside errorCode 6666.
			dataMap.setElementValue(outputField, String.valueOf(result));
			if (result != 0) {// 下载文件失败
				dataMap.put("errorCode", new DataField("errorCode", "6666"));
				dataMap.put("errorMsg", new DataField("errorMsg", "核心下载文件失败"));
				throw new GatewayBusinessException("6666", "核心下载文件失败");
			}
			String fileNameField = confMap.getElementValue("fileName");
			dataMap.setElementValue(fileNameField, filename);
		} catch (BaseException e) {
			throw e;
		} catch (Exception e) {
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
