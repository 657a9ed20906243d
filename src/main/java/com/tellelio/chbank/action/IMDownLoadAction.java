/*
 * Dispatches a download request to one of three format-specific writers, chosen by a
 * case-insensitive file-type string, and gives subclasses a helper for filling spreadsheet cells.
 * writeToFile is the entry point. It picks a writer and passes the path, encoding, context and
 * configuration to it unchanged.
 */
package com.tellelio.chbank.action;

import com.tellelio.core.context.BlogicContext;
import com.tellelio.core.data.DataMap;
import com.tellelio.core.exception.BaseException;
import com.tellelio.core.exception.InterceptorException;
import com.tellelio.core.flow.action.AbstractAction;

import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFRichTextString;
import org.apache.poi.hssf.usermodel.HSSFRow;

public abstract class IMDownLoadAction extends AbstractAction{
	/**
	 * These constants are not final, so writeToFile matches against whatever value they hold when
	 * it runs.
	 */
	public static String FILE_TYPE_CSV = "csv";
	public static String FILE_TYPE_XML = "xml";
	public static String FILE_TYPE_XLS = "xls";
	public static String FILE_TYPE_FIELD = "fileType";
	public static String ENCODING = "encoding";
	
	/**
	 * One shared exception instance is thrown for every unrecognised type, rather than a new one
	 * per call.
	 */
	public static final InterceptorException EXCEPTION_WRONG_TYPE = new InterceptorException(
			"EBIM0701");

	/**
	 * Matching ignores case, so "CSV" or "Xls" select the same writer as the lowercase constants.
	 * A null fileType matches none and ends in EXCEPTION_WRONG_TYPE.
	 */
	public void writeToFile(String fileType, String filePathName, String encoding, BlogicContext context, DataMap confMap) throws BaseException{
		if(FILE_TYPE_CSV.equalsIgnoreCase(fileType)){
			writeToCVSFile(filePathName, encoding, context, confMap);
		}else if(FILE_TYPE_XML.equalsIgnoreCase(fileType)){
			writeToXMLFile(filePathName, encoding, context, confMap);
		}else if(FILE_TYPE_XLS.equalsIgnoreCase(fileType)){
			writeToXLSFile(filePathName, encoding, context, confMap);
		}else{
			throw EXCEPTION_WRONG_TYPE;
		}
	}
	
	/**
	 * The three writers are package-private abstract methods, so a concrete subclass must be in
	 * this package to implement them.
	 */
	abstract void writeToCVSFile(String filePathName, String encoding, BlogicContext context, DataMap confMap) throws InterceptorException;
	
	abstract void writeToXLSFile(String filePathName, String encoding, BlogicContext context, DataMap confMap) throws InterceptorException;
	
	abstract void writeToXMLFile(String filePathName, String encoding, BlogicContext context, DataMap confMap)throws InterceptorException;
	
	/**
	 * Wrapping the content in HSSFRichTextString stores it as a string cell at the given column of
	 * the row.
	 */
	public void createCell(HSSFRow row,short index,String content){
		HSSFCell cell = row.createCell(index);
		
		cell.setCellValue(new HSSFRichTextString(content));
	}
}
