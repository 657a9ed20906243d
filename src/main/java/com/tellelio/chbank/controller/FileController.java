/*
 * Takes one multipart image upload and stores it through FileManage under a folder for the current
 * day. It answers with a single-quoted JSON-like string: state 0 with the stored and original
 * names, or state 1 on any failure. The file part's name comes from the fileId parameter. If that
 * parameter is absent, nothing is written to the response.
 */
package com.tellelio.chbank.controller;

import com.tellelio.chbank.bean.FileBean;
import com.tellelio.chbank.util.FileManage;
import com.tellelio.core.exception.ActionException;

import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletResponse;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.multipart.MultipartHttpServletRequest;
import org.springframework.web.util.HtmlUtils;

@Controller
public class FileController {
	
	@Resource(name = "fileManage")
	private FileManage fileManage;
	
	/**
	 * 方法名：uploadImg<br>
	 * 方法描述：上传图片 <br> 
	 * 参数信息：
	 * @param request  MultipartHttpServletRequest
	 * @return void
	 */
	@RequestMapping(value = "/uploadImg")
	public void uploadImg(MultipartHttpServletRequest request,HttpServletResponse response) throws IOException {
		request.setCharacterEncoding("UTF-8");
		response.setContentType("text/html;charset=UTF-8");
		PrintWriter out = response.getWriter();
		// The request parameter holds the name of the multipart part to read, not the file itself.
		String fileId = request.getParameter("fileId");
		String fileName = null;
		if (fileId != null) {
			try {
				MultipartFile mf = request.getFile(fileId);
				//文件不能为空
				if ("".equals(mf.getOriginalFilename()) || mf.getSize() <= 0) {
					// A blank original name or a zero-byte file counts as empty; if getFile finds
					// no part with that name and returns null, the failure also lands in the catch
					// below and yields state 1.
					throw new ActionException("上传文件失败，文件为空");
                }else {
                	fileName = mf.getOriginalFilename();
					// The day string (yyyyMMdd, eight digits) chooses the save folder and is also
					// returned as datePath, so the client can later locate the file.
					SimpleDateFormat simpleFormat = new SimpleDateFormat("yyyyMMdd");
					String date = simpleFormat.format(new Date());
					String path = fileManage.getSavePath(fileName,date);
					// The stored name comes from FileManage and may differ from the uploaded name;
					// both are returned.
					String newFileName = fileManage.getSaveFileName(fileName);
					//保存文件
					boolean isSuccess = fileManage.SaveFileFromInputStream(mf.getInputStream(), path, newFileName);
					if (!isSuccess) {
						// A failed save is raised as an exception so it takes the same state 1
						// path as every other error.
						throw new ActionException("上传文件失败，文件保存失败");
					}
					//封装返回值
					FileBean fileBean = new FileBean(fileName, newFileName, path, date, isSuccess);
					// The file names are HTML-escaped because they come from the client; the date
					// string is digits only and is written as is.
					out.write("{'state':'0','newFileName':'"+HtmlUtils.htmlEscape(fileBean.getNewFileName())+"','originalFileName':'"+HtmlUtils.htmlEscape(fileBean.getOriginalFileName())+"','datePath':'"+date+"'}");	
				} 
			} catch (Exception e) {
				// Every exception, including an empty file or a failed save, collapses to state 1;
				// the cause goes only to standard error.
				out.write("{'state':'1'}");
				e.printStackTrace();
			}
		}
	}

	
	public FileManage getFileManage() {
		return fileManage;
	}

	public void setFileManage(FileManage fileManage) {
		this.fileManage = fileManage;
	}
	
}
