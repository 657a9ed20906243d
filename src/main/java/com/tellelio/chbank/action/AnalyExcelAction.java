/*
 * Loads the rows of an uploaded .xls workbook into a named list of the context data map. execute
 * resolves the file name held in the data map against the configured download path and rejects a
 * path that resolves outside that directory. It then checks the file content and calls readXls,
 * which turns each sheet below its header row into lists of cell strings built by getStringVal.
 * Each row list becomes one sub-map whose fields are matched to the configured names by position.
 */
package com.tellelio.chbank.action;

import com.tellelio.chbank.util.CommonPropsUtil;
import com.tellelio.chbank.util.FileTypeChecker;
import com.tellelio.core.base.SystemConf;
import com.tellelio.core.context.BlogicContext;
import com.tellelio.core.data.DataElement;
import com.tellelio.core.data.DataField;
import com.tellelio.core.data.DataList;
import com.tellelio.core.data.DataMap;
import com.tellelio.core.exception.ActionException;
import com.tellelio.core.exception.BaseException;
import com.tellelio.core.flow.action.AbstractAction;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFDateUtil;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.formula.eval.ErrorEval;
import org.springframework.util.StringUtils;

public class AnalyExcelAction extends AbstractAction {

	private SystemConf systemConf;
	@Override
	public int execute(BlogicContext context, DataMap confMap) throws BaseException {
		DataMap dataMap = context.getDataMap();
		String collName = confMap.getElementValue("collName");
		if (!StringUtils.hasText(collName)) {
			throw new ActionException("数据集合名称为null");
		}
		String fieldName = confMap.getElementValue("fieldName");
		String xlsFileName = confMap.getElementValue("xlsFileName");
		// Both fieldName and xlsFileName must have text; otherwise the else branch at the end
		// throws before any file is touched.
		if (StringUtils.hasText(fieldName)&&StringUtils.hasText(xlsFileName)) {
	
		DataElement dataElement = dataMap.get(collName);
		if (!(dataElement instanceof DataList)) {
			throw new ActionException("非集合类型: " + collName);
		}
		// xlsFileName names a data-map field, not the file itself. That field's value is appended
		// to downLoadPath with no separator added.
		String newFileName=dataMap.getElementValue(xlsFileName);
		String downLoadPath=CommonPropsUtil.getProperty("downLoadPath");
		String path=downLoadPath+newFileName;
		if (!isUnderBaseDir(downLoadPath, path)) {
			throw new ActionException("文件路径非法: " + newFileName);
		}
		boolean flag=checkFileType("xls",path);
		if (!flag) {// 检查文件格式
			// This BaseException is raised before the try block, so it reaches the caller
			// unwrapped with its own code. Failures inside the try become ActionException.
			throw new BaseException("TBP900001", "请选择xls格式文件上传！");
		}
		try {
			DataList dataList = (DataList) dataElement;
			String[] fNames = fieldName.split(getFieldSeperatorRegex());	
			List<List<String>> result=	readXls(path);
			    for (int i = 0; i < result.size(); i++) {
				List<String> rowList = result.get(i);
					DataMap dMap = dataList.createSubDataMap();
					
					 if (rowList != null) {
				          	// Each defined key that matches a configured name, ignoring case, is
				          	// filled from the cell at that name's position and stored under the
				          	// configured spelling. For names [name, amt] and cells ["Li",
				          	// "10.00"], name gets "Li", amt gets "10.00", and any other defined
				          	// key gets an empty string.
				          	DataMap defineMap = dMap.getDefineMap();
				         	Iterator<String> iterator = defineMap.keySet().iterator();
				         	keyLoop:
				         	while (iterator.hasNext()) {
				               	String key = iterator.next();
				               	for (int k = 0; k < fNames.length; k++) {
									String fName = fNames[k];
									if (key.equalsIgnoreCase(fName)) {
										// A row with fewer cells than configured names leaves the
										// rest empty.
										dMap.put(fName,new DataField(fName, k < rowList.size() ? rowList.get(k) : ""));
										continue keyLoop;
									}
								}
				               	// 未配置的字段置为空串
				              	 dMap.put(key, new DataField(key, ""));
				            }
				        }
					dataList.add(dMap);
		} 
			
			return 0;
		} catch (Exception e) {
			throw new ActionException(e);
		}
	} else {
		throw new ActionException("字段名称为null");
	}	
	}
	
	
	
	 /**
	  * Reads all sheets in index order into one flat list, so rows of later sheets follow those of
	  * earlier sheets.
	  */
	 private List<List<String>> readXls(String path) throws Exception {
	    InputStream is = new FileInputStream(path);
	    HSSFWorkbook hssworkbook = new HSSFWorkbook(is);
	    List<List<String>> result = new ArrayList<List<String>>();
	     //循环工作表
	    for (int numSheet = 0; numSheet < hssworkbook.getNumberOfSheets(); numSheet++) {
	    HSSFSheet hssfsheet = hssworkbook.getSheetAt(numSheet);
	      if (hssfsheet == null) {
	       continue;
	      }
	      	 // 跳过表头，从第二行开始；遇到空行或空单元格则结束本工作表
		rowLoop:
		for (int rowNum = 1; rowNum <= hssfsheet.getLastRowNum(); rowNum++) {
	        HSSFRow hssfrow = hssfsheet.getRow(rowNum);
	        if (hssfrow == null) {
	        	break;
	        }
	        int minCol = 0;
	        // getLastCellNum is one past the last cell index, or -1 for a row with no cells, which
	        // yields an empty row list.
	        int maxCol = hssfrow.getLastCellNum();
	        List<String> rowList = new ArrayList<String>();
	         //遍历列
	        for (int col = minCol; col < maxCol; col++) {
	         HSSFCell hssfcell = hssfrow.getCell(col);
	        if (hssfcell == null) {
	        	// A missing or blank cell ends the whole sheet, and the partly built row is
	        	// dropped because result.add is skipped.
	        	break rowLoop;
	        } else if (hssfcell.getCellType() == HSSFCell.CELL_TYPE_BLANK) {
	         break rowLoop;
	        }
	        //将单元格值转成字符串
	         rowList.add(getStringVal(hssfcell));
	        }
	        result.add(rowList);
	      }
	    }
	    return result;
	  }
	 
	 /**
		 * 判断文件是否位于下载目录之下
		 * @param baseDir 下载目录
		 * @param filePath 文件路径
		 */
		private boolean isUnderBaseDir(String baseDir, String filePath) {
			// A base without a trailing separator is treated as a file-name prefix, so its parent
			// becomes the base directory. An empty base means the working directory.
			String dir = baseDir;
			if (!StringUtils.hasText(dir)) {
				dir = ".";
			} else if (!dir.endsWith("/") && !dir.endsWith("\\")) {
				dir = new File(dir).getParent();
				if (dir == null) {
					dir = ".";
				}
			}
			try {
				String base = new File(dir).getCanonicalPath();
				String target = new File(filePath).getCanonicalPath();
				String prefix = base.endsWith(File.separator) ? base : base + File.separator;
				// Canonical paths resolve "..": with base "/data/dl/" and name "../x.xls" the
				// target is "/data/x.xls", which lacks the prefix "/data/dl/" and fails. The added
				// separator stops "/data/dl2" from counting as inside "/data/dl".
				return target.startsWith(prefix);
			} catch (IOException e) {
				return false;
			}
		}

	 /**
		 * 
		 * @param fileType 文件类型
		 * @param filePath 文件路径
		 */
		private boolean checkFileType(String fileType, String filePath) {
			boolean flag = true;
			File file=new File(filePath);
			if(file.exists()&&file.isFile()){
				FileInputStream fis= null;
				try {
					fis = new FileInputStream(file);
					flag = FileTypeChecker.checkFileType(fileType, fis, true);   
				} catch (FileNotFoundException e) {
					return flag = false;
				}finally{
					if (fis != null) {
						try {
							fis.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
				if(!flag){
					// A file whose content fails the type check is deleted, so a rejected upload
					// does not stay in the download directory.
					file.delete();
				}
				return flag;
			}
			return false;
		}
	 /**
	  * Numbers use "#0.00", so 3 becomes "3.00" and 0.5 becomes "0.50". Date-formatted numbers
	  * become yyyy-MM-dd text. A formula cell yields its formula text, such as "SUM(A1:A3)", not
	  * the computed value.
	  */
	 public static String getStringVal(HSSFCell cell) {
		 DecimalFormat df = new DecimalFormat("#0.00");
	    switch (cell.getCellType()) {
	      //如果当前Cell的Type为NUMERIC
	     case HSSFCell.CELL_TYPE_NUMERIC:
	     //判断当前的cell是否为Date
	     if (HSSFDateUtil.isCellDateFormatted(cell)) {
	            //如果是Date类型则，转化为Data格式
	        DateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
	        return sdf.format(cell.getDateCellValue());
	       }
	    
	     else {
	       return df.format(cell.getNumericCellValue());
	       }
	      // 如果当前Cell的Type为STRIN
	       case HSSFCell.CELL_TYPE_STRING:
	        return cell.getStringCellValue();
	        //如果当前Cell的Type为BLANK
	       case HSSFCell.CELL_TYPE_BLANK:
	        return "";
	       case HSSFCell.CELL_TYPE_FORMULA:
	        return cell.getCellFormula();
	       case HSSFCell.CELL_TYPE_BOOLEAN:
	        return  cell.getBooleanCellValue() ? "TRUE" : "FALSE";
	       case HSSFCell.CELL_TYPE_ERROR:
	        return ErrorEval.getText(cell.getErrorCellValue())+"";
	        //默认的cell值
	       default:
	        return "Unknown Cell Type: " + cell.getCellType();
	    	}
	   }
	public SystemConf getSystemConf() {
		return systemConf;
	}

	public void setSystemConf(SystemConf systemConf) {
		this.systemConf = systemConf;
	}
}
