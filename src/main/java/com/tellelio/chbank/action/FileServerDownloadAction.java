/*
 * Downloads a stored file, identified by a group and a remote path taken from the context, into
 * the fixed local directory under a name built from the current date. The local file name is then
 * written to the context field named by the config entry outputField.
 */
package com.tellelio.chbank.action;

import com.tellelio.chbank.fastdfs.service.StorageClientBasic;
import com.tellelio.core.context.BlogicContext;
import com.tellelio.core.data.DataMap;
import com.tellelio.core.exception.ActionException;
import com.tellelio.core.exception.BaseException;
import com.tellelio.core.flow.action.AbstractAction;
import com.tellelio.core.util.StringUtil;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * 每日从文件服务器下载文件
 */

public class FileServerDownloadAction extends AbstractAction {

	@Autowired
	private StorageClientBasic storageClientBasic;

	private String path = "/home/netbank/hxFile/";

	@Override
	public int execute(BlogicContext context, DataMap confMap) throws BaseException {
		DataMap dataMap = context.getDataMap();

		try {
			// 从config文件获取入参参数名称,通过上下文引用获取实际值
			String filePath = dataMap.getElementValue(confMap.getElementValue("filePath"));

			String fileGroup = dataMap.getElementValue(confMap.getElementValue("fileGroup"));

			if (!StringUtil.hasText(filePath)) {
				throw new ActionException("文件路径不能为空!");
			}

			if (!StringUtil.hasText(fileGroup)) {
				throw new ActionException("文件分组不能为空!");
			}
			SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");

			// yyyyMMdd uses the current date in the default time zone, so every run on the same
			// day uses one local name.
			String fileName = "WYPLRZ_in_" + sdf.format(new Date()) + "_72";

			// 拼接下载文件的本地路径

			String localFile = path + fileName;

			try {
				storageClientBasic.download(fileGroup, filePath, localFile);
			} catch (Exception e) {
				throw new ActionException("文件服务器下载文件失败");
			}
			String outputField = confMap.getElementValue("outputField");

			dataMap.setElementValue(outputField, fileName);

			return 0;
		} catch (BaseException e) {
			throw e;
		} catch (Exception e) {
			throw new ActionException(e);
		}
	}

}
