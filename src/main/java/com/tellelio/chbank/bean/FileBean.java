/*
 * Carries the outcome of saving one uploaded file; all five values are fixed by the constructor,
 * and the original and new file names can be read back.
 */
package com.tellelio.chbank.bean;

/**
 * 上传文件保存结果：原文件名、新文件名、保存路径、日期目录、是否保存成功
 */
public class FileBean {

	private String originalFileName;

	private String newFileName;

	private String path;

	private String date;

	private boolean success;

	public FileBean(String originalFileName, String newFileName, String path, String date, boolean success) {
		this.originalFileName = originalFileName;
		this.newFileName = newFileName;
		this.path = path;
		this.date = date;
		this.success = success;
	}

	public String getOriginalFileName() {
		return originalFileName;
	}

	public String getNewFileName() {
		return newFileName;
	}
}
