/*
 * Reads a saved .xls workbook and appends its data rows to the DataList named by collName in the
 * flow's data map. execute builds the file path from the fileSavePath entry in systemConf plus the
 * datePath and newFileName fields, and checks it with isInsideDir. readXls then turns each sheet's
 * rows into lists of cell strings through getStringVal. Each row list becomes one sub map of the
 * list. systemConf must be injected before execute runs.
 */
package com.tellelio.hdyh.action;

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
	private SystemConf systemConf;// 全局系统配置

	@Override
	public int execute(BlogicContext context, DataMap confMap)
			throws BaseException {
		DataMap dataMap = context.getDataMap();
		String collName = confMap.getElementValue("collName");// 数据集合名称
		if (!StringUtils.hasText(collName)) {
			throw new ActionException("数据集合名称为null");
		}
		String fieldName = confMap.getElementValue("fieldName");// 解析字段名称
		if (!StringUtils.hasText(fieldName)) {
			throw new ActionException("字段名称为null");
		}
		DataElement dataElement = dataMap.get(collName);
		if (!(dataElement instanceof DataList)) {
			throw new ActionException("非集合类型: " + collName);
		}
		String newFileName = dataMap.getElementValue("newFileName");
		String datePath = dataMap.getElementValue("datePath");
		String baseDir = systemConf.getConfMap().get("fileSavePath") + "/";
		String path = baseDir + datePath + "/" +  newFileName; // 获取存储路径
		try {
			// Rejects names that resolve outside the root once . and .. are collapsed, such as a
			// newFileName of ../../x. The throw is inside the try, so it reaches the caller
			// wrapped in a second ActionException.
			if (!isInsideDir(new File(baseDir), new File(path))) {
				throw new ActionException("文件路径不合法: " + newFileName);
			}
			DataList dataList = (DataList) dataElement;
			// The k-th configured sub-field name takes the k-th column of each row. For example,
			// "a|b" with the row ["x","y"] gives a=x and b=y.
			String[] fNames = fieldName.split(getFieldSeperatorRegex()); // 子字段名数组
			List<List<String>> result = readXls(path);
			for (int i = 0; i < result.size(); i++) {
				List<String> rowList = result.get(i);
				DataMap dMap = dataList.createSubDataMap();
				if (rowList != null) {
					// Every key defined for the sub map gets a field. A key equal, ignoring case,
					// to the k-th configured name takes column k under the configured spelling,
					// and any other key is set to empty.
					DataMap defineMap = dMap.getDefineMap();
					Iterator<String> iterator = defineMap.keySet().iterator();
					keyLoop: while (iterator.hasNext()) {
						String key = iterator.next();
						for (int k = 0; k < fNames.length; k++) {
							String fName = fNames[k];
							if (key.equalsIgnoreCase(fName)) {
								// A row with fewer cells than fNames leaves the rest empty.
								dMap.put(fName, new DataField(fName, k < rowList.size() ? rowList.get(k) : ""));
								continue keyLoop;
							}
						}
						dMap.put(key, new DataField(key, ""));
					}
				}
				dataList.add(dMap);
			}
		} catch (Exception e) {
			throw new ActionException(e);
		}
		return 0;
	}

	/**
	 * Compares canonical paths so that links and .. are resolved first. The separator appended to
	 * base makes /data/files2/a fail against root /data/files, which a bare prefix test would
	 * accept.
	 */
	private static boolean isInsideDir(File baseDir, File target) throws IOException {
		String base = baseDir.getCanonicalPath();
		if (!base.endsWith(File.separator)) {
			base = base + File.separator;
		}
		return target.getCanonicalPath().startsWith(base);
	}

	private List<List<String>> readXls(String path) throws Exception {
		InputStream is = new FileInputStream(path);
		HSSFWorkbook hssworkbook = new HSSFWorkbook(is);
		List<List<String>> result = new ArrayList<>();
		// 循环工作表
		for (int numSheet = 0; numSheet < hssworkbook.getNumberOfSheets(); numSheet++) {
			HSSFSheet hssfsheet = hssworkbook.getSheetAt(numSheet);
			if (hssfsheet == null) {
				continue;
			}
			// 循环行
			rowLoop:
			for (int rowNum = 1; rowNum <= hssfsheet.getLastRowNum(); rowNum++) {
				HSSFRow hssfrow = hssfsheet.getRow(rowNum);
				if (hssfrow == null) {
					break;
				}
				int minCol = 0; // 最小列数
				int maxCol = hssfrow.getLastCellNum(); // 最大列数
				List<String> rowList = new ArrayList<>();
				// 循环列
				for (int col = minCol; col < maxCol; col++) {
					HSSFCell hssfcell = hssfrow.getCell(col);
					if (hssfcell == null || hssfcell.getCellType() == HSSFCell.CELL_TYPE_BLANK) {
						// The first missing or blank cell ends the whole sheet and drops the row
						// it was in, so a row counts only if every cell up to its last one holds
						// something.
						break rowLoop;
					} else
						rowList.add(getStringVal(hssfcell));
				}
				result.add(rowList);
			}
		}
		return result;
	}

	// 类型转换
	public static String getStringVal(HSSFCell cell) {
		// Numbers come out with two decimals, so 3 gives 3.00 and 1234.5 gives 1234.50.
		// Date-formatted numbers give yyyy-MM-dd instead, and formula cells give the formula text,
		// not its result.
		DecimalFormat df = new DecimalFormat("#0.00");
		switch (cell.getCellType()) {
			case HSSFCell.CELL_TYPE_BOOLEAN:
				return cell.getBooleanCellValue() ? "TRUE"
						: "FALSE";
			case HSSFCell.CELL_TYPE_FORMULA:
				return cell.getCellFormula();
			case HSSFCell.CELL_TYPE_NUMERIC:
				if (HSSFDateUtil.isCellDateFormatted(cell)) {
					DateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
					return sdf.format(cell.getDateCellValue());
				}
				return df.format(cell.getNumericCellValue());
			case HSSFCell.CELL_TYPE_STRING:
				return cell.getStringCellValue();
			case HSSFCell.CELL_TYPE_BLANK:
				return "";
			case HSSFCell.CELL_TYPE_ERROR:
				return ErrorEval.getText(cell.getErrorCellValue());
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
