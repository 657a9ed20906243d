/*
 * Builds the path where a downloaded file will be stored, creating the configured download
 * directory first when it is absent.
 */
package com.tellelio.chbank.action;

import com.tellelio.chbank.util.CommonPropsUtil;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Random;

/**
 * 下载文件：生成下载文件的存放路径
 */
public class FileDownloadAction {

	/**
	 * 在下载目录（common.properties中的downLoadPath）下生成新的文件名，如
	 * /下载目录/20240105143005123042.xls，目录不存在时先创建
	 * @param fileType 文件类型，即扩展名
	 * @return 文件完整路径
	 */
	public static String getFileName(String fileType) {
		File dir = new File(CommonPropsUtil.getProperty("downLoadPath"));
		if (!dir.exists()) {
			dir.mkdirs();
		}
		// The 17-digit millisecond timestamp and the random number padded to three digits (7
		// becomes 007) give a 20-digit name before the extension.
		String name = new SimpleDateFormat("yyyyMMddHHmmssSSS").format(new Date())
				+ String.format("%03d", new Random().nextInt(1000)) + "." + fileType;
		return new File(dir, name).getPath();
	}
}
