/*
 * Builds an in-memory Excel workbook from row maps. A template map drives the columns: its keys
 * select values from each row and its values become the column headers. Options in the
 * configuration map (title, column width, replacement text, rows per sheet) fall back to the
 * static defaults when blank. Rows are split across sheets of at most maxRowNum data rows, each
 * sheet with an optional merged title row and its own header row; createCell writes text cells,
 * and nvlNet puts the replacement in place of empty values.
 */
package com.tellelio.chbank.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFCellStyle;
import org.apache.poi.hssf.usermodel.HSSFFont;
import org.apache.poi.hssf.usermodel.HSSFRichTextString;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.hssf.util.Region;
import org.springframework.util.StringUtils;

/**
 * 生成 excel 文件工具类
 */
public class ExcelUtil {
	/**
	 * 默认列宽
	 */
	private static String defaultColumnWidth = "5000";
	/**
	 * 获取不到值时替换
	 */
	private static String defaultValue = "--";

	/**
	 * 默认最大行数，生成Sheet用到
	 */
	private static String defaultMaxRowNum = "10000";

	/**
	 * 创建 Excel文件 生成excel文件
	 * 
	 * @param dataList
	 *            数据
	 * @param confInfoMap
	 *            自定义
	 * @return
	 */
	public static HSSFWorkbook createExcel(
			ArrayList<Map<String, String>> dataList,
			HashMap<String, Object> confInfoMap) {

		// 表标题
		String title = (String) confInfoMap.get("title");
		// 模板
		HashMap<String, String> templateMap = (HashMap<String, String>) confInfoMap
				.get("template");
		// 列宽
		String columnWidthStr = (String) confInfoMap.get("columnWidth");
		columnWidthStr = StringUtils.hasText(columnWidthStr) ? columnWidthStr
				: defaultColumnWidth;
		// Parsed as a short; the 5000 default fits, but a value above 32767 throws
		// NumberFormatException.
		short columnWidth = Short.parseShort(columnWidthStr);
		// 默认替换符
		String replacement = (String) confInfoMap.get("replacement");
		replacement = StringUtils.hasText(replacement) ? replacement
				: defaultValue;
		// 默认最大行数
		String maxRowNum = (String) confInfoMap.get("maxRowNum");
		maxRowNum = StringUtils.hasText(maxRowNum) ? maxRowNum
				: defaultMaxRowNum;

		if (dataList == null) {
			dataList = new ArrayList<Map<String, String>>();
		}

		// 创建一个新excel
		HSSFWorkbook workBook = new HSSFWorkbook();

		int index = 0;
		// The j == 1 clause ensures there is at least one sheet even for empty data, and index
		// carries over from one sheet to the next. Example: 25000 rows with maxRowNum 10000 give
		// sheets 第1页 to 第3页 holding 10000, 10000 and 5000 rows.
		for (int j = 1; (index < dataList.size()) || (j == 1); j++) {
			// 根据业务类型获取
			HSSFSheet sheet = workBook.createSheet("第" + j + "页");

			HSSFCellStyle style = workBook.createCellStyle();
			style.setAlignment(HSSFCellStyle.ALIGN_CENTER);

			int rowIndex = 0;
			// With a title, row 0 holds it, merged across all template columns, and the headers
			// move to row 1; without one, the headers sit on row 0.
			if ((title != null) && (title.trim().length() > 0)) {
				// 表头
				// 第一行标题
				style = workBook.createCellStyle();
				HSSFFont font = workBook.createFont();
				font.setFontHeightInPoints((short) 14);
				style.setFont(font);
				style.setAlignment(HSSFCellStyle.ALIGN_CENTER);
				style.setVerticalAlignment(HSSFCellStyle.VERTICAL_CENTER);
				style.setWrapText(true);
				sheet.addMergedRegion(new Region(0, (short) 0, 0,
						(short) (templateMap.size() - 1)));

				HSSFRow oneRow = sheet.createRow(0);
				HSSFCell oneCell = oneRow.createCell((short) 0);
				oneCell.setCellValue(new HSSFRichTextString(title));
				oneCell.setCellStyle(style);
				oneCell = oneRow.createCell((short) 1);
				oneCell.setCellStyle(style);

				rowIndex = 1;
			}

			// 列标题
			HSSFRow titleRow = sheet.createRow(rowIndex);
			int columnNum = 0;
			// Column order follows the template map's iteration order, and the same loop over data
			// rows below keeps each data cell under its header.
			for (String key : templateMap.keySet()) {
				createCell(titleRow, (short) columnNum, templateMap.get(key));
				sheet.setColumnWidth((short) columnNum, columnWidth);
				columnNum++;
			}

			// 数据行
			for (int i = 0; i < Integer.valueOf(maxRowNum)
					&& index < dataList.size(); i++) {
				HashMap<String, String> dtMap = (HashMap<String, String>) dataList.get(index);
				index++;
				// Incremented before createRow so that the first data row lands directly under the
				// header row.
				rowIndex++;

				HSSFRow dataRow = sheet.createRow(rowIndex);
				columnNum = 0;
				for (String key : templateMap.keySet()) {
					createCell(dataRow, (short) columnNum,
							nvlNet(dtMap.get(key), replacement));
					columnNum++;
				}
			}

		}

		return workBook;
	}

	/**
	 * 创建单元格
	 * 
	 * @param row
	 * @param index
	 * @param content
	 */
	public static void createCell(HSSFRow row, short index, String content) {
		HSSFCell cell = row.createCell(index);
		cell.setCellValue(new HSSFRichTextString(content));
	}

	/**
	 * 若dataValue为空或空字符串，用returnValue替换;否则返回dataValue
	 * 
	 * @param dataValue
	 * @param returnValue
	 * @return
	 */
	public static String nvlNet(Object dataValue, String returnValue) {
		// Null, an empty rendering, or the literal string "null" all map to the replacement; for
		// example, nvlNet("", "--") returns "--".
		if (null == dataValue || dataValue.toString().length() == 0 || "null".equals(dataValue)) {
			return returnValue;
		} else {
			return dataValue.toString();
		}
	}
}
