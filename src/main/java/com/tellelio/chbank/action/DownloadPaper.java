/*
 * Exports a list of operator records from the data map to an Excel sheet for download. execute
 * checks the fileType and encoding settings, gets a file path from FileDownloadAction.getFileName,
 * calls the inherited writeToFile, and stores the path in the downloadFile field. writeToXLSFile
 * lays out a header row and one row per record, with nvlNet putting "--" in empty cells.
 */
package com.tellelio.chbank.action;

import com.tellelio.core.context.BlogicContext;
import com.tellelio.core.data.DataField;
import com.tellelio.core.data.DataList;
import com.tellelio.core.data.DataMap;
import com.tellelio.core.exception.ActionException;
import com.tellelio.core.exception.BaseException;
import com.tellelio.core.exception.InterceptorException;
import com.tellelio.core.log.Trace;

import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.poi.hssf.usermodel.HSSFCellStyle;
import org.apache.poi.hssf.usermodel.HSSFFont;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.springframework.util.StringUtils;

public class DownloadPaper extends IMDownLoadAction {
	
	@Override
	void writeToCVSFile(String filePathName, String encoding, BlogicContext context,DataMap confMap) throws InterceptorException {}
	

	@Override
	void writeToXLSFile(String filePathName, String encoding,BlogicContext context, DataMap confMap) throws InterceptorException {
		DataMap dataMap = context.getDataMap();
		String listName = confMap.getElementValue("listName");
		// The list named by listName must be present, and its entries are DataMaps carrying the
		// six user fields read below.
		DataList userList = (DataList) dataMap.get(listName);
		HSSFWorkbook workBook = new HSSFWorkbook();
		HSSFSheet sheet = workBook.createSheet();
		HSSFCellStyle oneStyle = workBook.createCellStyle();
		HSSFFont font = workBook.createFont();
		font.setFontHeightInPoints((short) 16);
		font.setBoldweight(HSSFFont.BOLDWEIGHT_BOLD);
		oneStyle.setFont(font);
		oneStyle.setAlignment(HSSFCellStyle.ALIGN_CENTER);
		oneStyle.setVerticalAlignment(HSSFCellStyle.VERTICAL_CENTER);
		oneStyle.setWrapText(true);
		// Row 0 is created and left empty, so headers go on row 1 and data starts on row 2.
		HSSFRow row = sheet.createRow(0);
		int rowIndex = 1;
		row = sheet.createRow(rowIndex);
		createCell(row,(short)0,"操作员编号");
		createCell(row,(short)1,"姓名");
		createCell(row,(short)2,"所属机构");
		createCell(row,(short)3,"操作员类型");
		createCell(row,(short)4,"联系电话");
		createCell(row,(short)5,"手机");
		rowIndex++;
		int i = 0;
		while (i < userList.size()) {
			row = sheet.createRow(rowIndex);
			DataMap userMap = (DataMap) userList.get(i);
			// Every record must hold all six fields, because getValue is called on each one
			// directly.
			DataField idField = (DataField) userMap.get("userId");
			DataField nameField = (DataField) userMap.get("userName");
			DataField branchField = (DataField) userMap.get("branchName");
			DataField typeField = (DataField) userMap.get("userType");
			DataField phoneField = (DataField) userMap.get("userPhone");
			DataField mobileField = (DataField) userMap.get("userMobile");
			createCell(row,(short)0,nvlNet(idField.getValue(),"--"));
			createCell(row,(short)1,nvlNet(nameField.getValue(),"--"));
			createCell(row,(short)2,nvlNet(branchField.getValue(),"--"));
			createCell(row,(short)3,nvlNet(typeField.getValue(),"--"));
			createCell(row,(short)4,nvlNet(phoneField.getValue(),"--"));
			createCell(row,(short)5,nvlNet(mobileField.getValue(),"--"));
			rowIndex++;i++;
		}
		FileOutputStream fileOut = null;
		try {
			// A write failure is reported as InterceptorException. The stream is closed in
			// finally, and a failure to close is only logged.
			fileOut = new FileOutputStream(filePathName);
			workBook.write(fileOut);
		} catch (IOException ex) {
			throw new InterceptorException("文件写入失败");
		} finally {
			try {
				if (fileOut != null)
					fileOut.close();
			} catch (IOException ex) {
				Trace.log("INTERCEPTOR", 3, "I/O异常", ex);
			}
		}
	}


	@Override
	void writeToXMLFile(String filePathName, String encoding,
			BlogicContext context, DataMap confMap) {
	}

	
	@Override
	public int execute(BlogicContext context, DataMap confMap)
			throws BaseException {
		DataMap dataMap = context.getDataMap();
		String fileType = confMap.getElementValue(FILE_TYPE_FIELD);
		if (!StringUtils.hasText(fileType)) {
			throw new ActionException("【fileType】为null");
		}
		String encoding = confMap.getElementValue(ENCODING);
		if (!StringUtils.hasText(encoding)) {
			throw new ActionException("【encoding】为null");
		}
		// The path comes from the file type alone, and the same path is both the write target and
		// the value returned in downloadFile.
		String filePathName = FileDownloadAction.getFileName(fileType);
		writeToFile(fileType, filePathName, encoding, context, confMap);
		dataMap.setElementValue("downloadFile", filePathName);
		return 0;
	}
	
	/**
	 * Returns returnValue for null, an empty string form, or a value equal to the strings "null"
	 * or "000000", and otherwise returns dataValue.toString(); nvlNet("000000","--") gives "--"
	 * and nvlNet(42,"--") gives "42".
	 */
	public static String nvlNet(Object dataValue, String returnValue) {

		if(null == dataValue || dataValue.toString().length() == 0||"null".equals(dataValue)||"000000".equals(dataValue))
			return returnValue;

		return dataValue.toString();
	}

}
