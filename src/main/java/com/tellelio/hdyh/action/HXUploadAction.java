/*
 * Sends a saved local file from a fixed directory to the core system through hxConnetor under a
 * dated remote name, and records the connector's status in the data map. The local name is read
 * indirectly: confMap gives the name of the data map field that holds it. The connector must be
 * injected before execute runs.
 */
package com.tellelio.hdyh.action;

import com.tellelio.core.context.BlogicContext;
import com.tellelio.core.data.DataField;
import com.tellelio.core.data.DataMap;
import com.tellelio.core.exception.ActionException;
import com.tellelio.core.exception.BaseException;
import com.tellelio.core.flow.action.AbstractAction;
import com.tellelio.core.log.Trace;
import com.tellelio.core.util.StringUtil;
import com.tellelio.gateway.exception.GatewayBusinessException;
import com.tellelio.chbank.gateway.connetor.HXConnetor;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class HXUploadAction extends AbstractAction {
	HXConnetor hxConnetor; // 核心连接器
	private String path = "/home/netbank/hxFile/"; // 文件在服务器存放路径

	@Override
	public int execute(BlogicContext context, DataMap confMap)
			throws BaseException {
		DataMap dataMap = context.getDataMap();
		try {
			String fileName = context.getDataMap()
					.getElementValue(confMap.getElementValue("fileName"));
			if (!StringUtil.hasText(fileName)) {
				throw new ActionException("文件名不能为空!");
			}
			SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
			// 文件上传核心时重命名
			String remoteFile = "WYPLRZ_in_" + sdf.format(new Date()) + "_72";
			Trace.log("ACTION", 0, "本地文件名称:{}", fileName);
			// Joining the name to path and checking the result with isInsideDir keeps names such
			// as ../x from reaching files outside the upload directory.
			fileName = path + fileName;
			if (!isInsideDir(new File(path), new File(fileName))) {
				throw new ActionException("文件路径不合法!");
			}
			int result = hxConnetor.upload(fileName, remoteFile);
			Trace.log("ACTION", 0, "核心上传文件结果为:{}", result);
			// Unlike the download action, outputField is written only on success; a failure leaves
			// errorCode 6665 in the data map and throws.
			if (result != 0) {// 上传失败
				dataMap.put("errorCode", new DataField("errorCode", "6665"));
				dataMap.put("errorMsg", new DataField("errorMsg", "核心上传文件失败"));
				throw new GatewayBusinessException("6665", "核心上传文件失败");
			}
			String outputField = confMap.getElementValue("outputField");
			dataMap.setElementValue(outputField, String.valueOf(result));
		} catch (BaseException e) {
			throw e;
		} catch (Exception e) {
			throw new ActionException(e);
		}
		return 0;
	}

	/**
	 * Canonical paths resolve .. and links before the prefix test, and the added separator stops a
	 * sibling such as /home/netbank/hxFile2 from matching.
	 */
	private static boolean isInsideDir(File baseDir, File target) throws IOException {
		String base = baseDir.getCanonicalPath();
		if (!base.endsWith(File.separator)) {
			base = base + File.separator;
		}
		return target.getCanonicalPath().startsWith(base);
	}

	public HXConnetor getHxConnetor() {
		return hxConnetor;
	}

	public void setHxConnetor(HXConnetor hxConnetor) {
		this.hxConnetor = hxConnetor;
	}

}
