/*
 * Spring service that builds a save directory from the configured fileSavePath and a date, makes a
 * timestamped file name, and writes an input stream to a file. getSavePath and
 * SaveFileFromInputStream both pass their parts through isWithinDirectory, so a date or file name
 * that resolves outside its base directory is refused. The three public methods share only the
 * injected SystemConf and can be called independently.
 */
package com.tellelio.chbank.util;

import com.tellelio.core.base.SystemConf;
import com.tellelio.core.log.Trace;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Random;

import javax.annotation.Resource;

import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

@Service("fileManage")
public class FileManage {
	@Resource(name = "systemConf")
	private SystemConf systemConf;
	
	/**
	 * 描述:根据配置的保存目录和日期获取文件保存路径，并返回
	 * @param fileName 文件名称
	 * @param date 日期字符
	 * @return
	 */
	//获取文件保存路径
	public String getSavePath(String fileName,String date){
		String basePath = (String) systemConf.getConfMap().get("fileSavePath");
		// A date such as "../x" resolves above basePath and raises IllegalArgumentException
		// instead of returning a path.
		if(!isWithinDirectory(basePath, date)){
			throw new IllegalArgumentException("invalid date: " + date);
		}
		String path = basePath+"/"+date;
		Trace.log("ACTION", 0, "保存路径:{}", new Object[]{path});
		return path;
	}
	
	
	/**
	 * 描述:根据文件名，获取新的文件名
	 * @param fileName
	 * @return
	 */
	public String getSaveFileName(String fileName){
		String newFileName = "";
		// A null or empty name skips generation and returns an empty string.
		if(!StringUtils.isEmpty(fileName)){
			Trace.log("ACTION", 0, "原文件名:{}", new Object[]{fileName});
			// A name without a dot has no suffix.
			int dotIndex = fileName.lastIndexOf(".") < 0 ? fileName.length() : fileName.lastIndexOf(".");
			//获取文件名称
			fileName.substring(0, dotIndex);
			//获取文件名称后缀（带点）
			String fileNameSuffix = fileName.substring(dotIndex, fileName.length());
			String encodeName = "";
			encodeName = encodeName.replace("/", "");
			SimpleDateFormat simpleFormat = new SimpleDateFormat("yyyyMMddHHmmss");
		    // The name is a timestamp plus a random number in 0 to 999, e.g. "_20240101120000" +
		    // "42" + ".txt" ("readme" gives no suffix). Names are unique only within this random
		    // range per second.
		    String generationfileName = simpleFormat.format(new Date())+ new Random().nextInt(1000);
		    newFileName = encodeName+"_"+generationfileName+fileNameSuffix;
		    Trace.log("ACTION", 0, "新的文件名:{}", new Object[]{newFileName});
		}
		return newFileName;
	}
	
	/**
	 * 描述:利用InputStream，将文件保存在对应path目录中
	 * @param stream
	 * @param path
	 * @param fileName
	 * @return
	 */
	public boolean SaveFileFromInputStream(InputStream stream, String path,String fileName) {
		FileOutputStream fileOut = null;
		byte[] buffer = new byte[1048576];
		int bytesum = 0;
		int byteread = 0;
		// 保存目录不存在时先创建
		File saveDir = new File(path);
		if (!saveDir.exists())
			saveDir.mkdirs();
		try {
			if (!isWithinDirectory(path, fileName)) {
				Trace.log("ACTION", 3, "上传文件名无效:{}", new Object[]{fileName});
				return false;
			}
			fileOut = new FileOutputStream(path+"/"+fileName);
			while ((byteread = stream.read(buffer)) != -1) {
				bytesum += byteread;
				fileOut.write(buffer, 0, byteread);
				fileOut.flush();
			}
		}catch (IOException e) {
			Trace.log("ACTION", 3, "上传文件 保存时异常", e);
			e.printStackTrace();
			return false;
		} finally {
			try {
				if (fileOut != null)
					fileOut.close();
				if (stream != null)
					stream.close();
			} catch (IOException e) {
				e.printStackTrace();

			}
		}
		return true;
	}

	/**
	 * Compares canonical paths, which resolve ".." and links. With base "/data", child "a/b" gives
	 * "/data/a/b" and passes, while "../etc" gives "/etc" and fails. Appending the separator keeps
	 * "/data2" from matching "/data". A child that resolves to the base itself, such as ".", is
	 * accepted here.
	 */
	private static boolean isWithinDirectory(String base, String child) {
		try {
			String dirPath = new File(base + "/").getCanonicalPath();
			String targetPath = new File(base + "/" + child).getCanonicalPath();
			if (targetPath.equals(dirPath)) {
				return true;
			}
			if (!dirPath.endsWith(File.separator)) {
				dirPath = dirPath + File.separator;
			}
			return targetPath.startsWith(dirPath);
		} catch (IOException e) {
			return false;
		}
	}
}
