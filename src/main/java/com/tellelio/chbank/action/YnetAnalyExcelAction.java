/*
 * Reads an uploaded .xls batch-transfer file, checks it row by row, and fills either a
 * correct-data list or an error-data list in the context's data map. execute takes the list names,
 * field names and path field from confMap, checks that the file lies under the configured download
 * path, and calls readXls. readXls returns the parsed rows and passes back a "||"-joined message
 * through the returnMsg map under key "msg". If that message has text, each message becomes one
 * error row. Otherwise, the data rows between the header and the two trailing summary rows are
 * copied into the data list, matched by field name. Column checks use the static regexMap and
 * regexErrorMap tables, which are keyed by column index.
 */
package com.tellelio.chbank.action;

import com.tellelio.chbank.util.CommonPropsUtil;
import com.tellelio.core.base.SystemConf;
import com.tellelio.core.context.BlogicContext;
import com.tellelio.core.data.DataElement;
import com.tellelio.core.data.DataField;
import com.tellelio.core.data.DataList;
import com.tellelio.core.data.DataMap;
import com.tellelio.core.exception.ActionException;
import com.tellelio.core.exception.BaseException;
import com.tellelio.core.flow.action.AbstractAction;
import com.tellelio.core.log.Trace;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.formula.eval.ErrorEval;
import org.springframework.util.StringUtils;

public class YnetAnalyExcelAction extends AbstractAction {
	private SystemConf systemConf;
	/**
	 * Summary rows are recognised by column 0. The second-to-last row must start with TOTAL_NUM
	 * and the last row with TOTAL_MONEY.
	 */
	private static final String EXCEL_ERROR = "Excel表格格式错误";
	private static final String TOTAL_NUM = "总笔数:";
	private static final String TOTAL_MONEY = "总金额:";
	private static final String ACTUAL_TOTAL_MONEY = "实际金额:";
	/**
	 * Column index of the transfer amount. In each data row it must parse as a BigDecimal greater
	 * than zero, and it is summed into realTotalMoney.
	 */
	private static int MONEY_COL = 8;
	
	/**
	 * Column 0 is the payer account and column 2 is the payee account; a row where the two are
	 * equal is reported.
	 */
	private static int[] equalAcc = { 0, 2 };
	/**
	 * Maps a column index to a full-match pattern. Only non-blank cells are tested, and columns 4,
	 * 5 and 8 have no pattern.
	 */
	private static Map<Integer, String> regexMap = new HashMap<Integer, String>();
	/**
	 * Uses the same keys as regexMap. Each message is appended after the header name of the
	 * failing column.
	 */
	static private Map<Integer, String> regexErrorMap = new HashMap<Integer, String>();
	static {
		regexMap.clear();
		regexErrorMap.clear();
		regexMap.put(0, "^[0-9]{3,22}$");
		regexMap.put(1,
						"^[ A-Za-z0-9\\u4E00-\\u9FBB\\u3400-\\u4DBF\\uF900-\\uFAD9\\u3000-\\u303F\\u2000-\\u206F\\uFF00-\\uFFEF]{1,40}$");
		regexMap.put(2, "^[0-9]{8,22}$");
		regexMap.put(3,
						"^[ A-Za-z0-9\\u4E00-\\u9FBB\\u3400-\\u4DBF\\uF900-\\uFAD9\\u3000-\\u303F\\u2000-\\u206F\\uFF00-\\uFFEF]{1,40}$");
		regexMap.put(6, "^[01]$");
		regexMap.put(7, "^[01]$");
		regexMap.put(9,
						"^[ A-Za-z0-9\\u4E00-\\u9FBB\\u3400-\\u4DBF\\uF900-\\uFAD9\\u3000-\\u303F\\u2000-\\u206F\\uFF00-\\uFFEF.。?？！!,，、；;：:'‘’“”\"…\\s\\-\\_()（）]{1,100}$");
		regexMap.put(10,
						"^[ A-Za-z0-9\\u4E00-\\u9FBB\\u3400-\\u4DBF\\uF900-\\uFAD9\\u3000-\\u303F\\u2000-\\u206F\\uFF00-\\uFFEF]{1,20}$");
		regexMap.put(11,
						"^[ A-Za-z0-9\\u4E00-\\u9FBB\\u3400-\\u4DBF\\uF900-\\uFAD9\\u3000-\\u303F\\u2000-\\u206F\\uFF00-\\uFFEF]{1,20}$");

		regexErrorMap.put(0, "付款账号不正确");
		regexErrorMap.put(1, "付款账号名不正确");
		regexErrorMap.put(2, "收款账号不正确");
		regexErrorMap.put(3, "收款账号名不正确");
		regexErrorMap.put(6, "转账类型不正确");
		regexErrorMap.put(7, "收款账户类型不正确");
		regexErrorMap.put(9, "备注内容长度或格式不正确");
		regexErrorMap.put(10, "不存在此用途");
		regexErrorMap.put(11, "附言内容长度或格式不正确");
	}

	/**
	 * Returns 0 when the file is processed, whether the rows went to the data list or the error
	 * list. Any exception inside the try, including the path check, is rethrown wrapped in an
	 * ActionException.
	 */
	public int execute(BlogicContext context, DataMap confMap)
			throws BaseException {
		DataMap dataMap = context.getDataMap();
		// 用来装excel文件中正确数据的集合
		String collName = confMap.getElementValue("collName");
		if (!StringUtils.hasText(collName)) {
			throw new ActionException("数据集合名称为null");
		}
		// The target lists must already exist in the data map as DataList instances; they are
		// filled here, not created.
		DataElement<?> dataElement = dataMap.get(collName);
		if (!(dataElement instanceof DataList)) {
			throw new ActionException("非集合类型: " + collName);
		}
		// 用来装excel文件中错误数据的集合
		String errorColName = confMap.getElementValue("errorCollName");
		if (!StringUtils.hasText(errorColName)) {
			throw new ActionException("错误数据集合名称为null");
		}
		DataElement<?> errorDataElement = dataMap.get(errorColName);
		if (!(errorDataElement instanceof DataList)) {
			throw new ActionException("非集合类型: " + errorColName);
		}
		String collFieldName = confMap.getElementValue("collFieldName");
		if (!StringUtils.hasText(collFieldName)) {
			throw new ActionException("collFieldName集合列为null");
		}
		String errorCollFieldName = confMap.getElementValue("errorCollFieldName");
		if (!StringUtils.hasText(errorCollFieldName)) {
			throw new ActionException("errorCollFieldName集合列为null");
		}
		String xlsName = confMap.getElementValue("xlsName");
		if (!StringUtils.hasText(xlsName)) {
			throw new ActionException("字段名称为null");
		}

		// 通过excel表种的字段名称来获取到这个excel表的完整路径
		String newFileName = dataMap.getElementValue(xlsName);
		// 获取上传路径
		String uploadPath = CommonPropsUtil.getProperty("downLoadPath");
		// 文件名称本身就是上传文件的完整路径
		String path = newFileName;
		try {
			// The path is checked before the file is opened. If downLoadPath has no text,
			// isWithinBase accepts any path.
			if (!isWithinBase(uploadPath, path)) {
				throw new ActionException("文件路径不在上传目录内: " + path);
			}
			// 用来装excel文件中正确数据的集合
			DataList dataList = (DataList) dataElement;
			// 用来装excel文件中错误数据的集合
			DataList errorDataList = (DataList) errorDataElement;
			// 用来存储是否异常出错的标识(同时也存放错误信息)
			Map<String, String> returnMsg = new HashMap<String, String>();
			// 读取表达中的数据(同时把错误信息也返回回来)
			List<List<String>> result = readXls(path, returnMsg);
			
			
			// 获取错误信息
			String msg = returnMsg.get("msg");
			//集合列
			String[] fNames = collFieldName.split(getFieldSeperatorRegex());
			
			//如果错误信息不为空的时候(也就是读取文件过程中出现了数据异常)
			if (StringUtils.hasText(msg)) {
			
				Trace.log("ACTION", 1, msg);
				
				//错误信息使用分隔符分割,把错误信息串变成一个一个的(一个错误信息为一个位置)
				String[] errorMsgs = msg.split(getFieldSeperatorRegex());
				//错误信息描述字段
				String[] fError = errorCollFieldName.split(getFieldSeperatorRegex());
				
				// Sorting is by string, so "第12行…" sorts before "第3行…" because '1' comes before
				// '3'.
				Arrays.sort(errorMsgs);
				
				// One sub-map is created per message. The message goes into the field named in
				// errorCollFieldName, and keys met before it are set to "".
				for (int index = 0; index < errorMsgs.length; index++) {
					DataMap dMap = errorDataList.createSubDataMap();
					DataMap defineMap = errorDataList.getDefineMap();
					Iterator<String> iterator = defineMap.keySet().iterator();
					while (iterator.hasNext()) {
						String key = iterator.next();
						boolean found = false;
						for(int k=0;k<fError.length;k++)
						{
							String fName = fError[k];
							if (key.equalsIgnoreCase(fName)) {
								dMap.put(key, new DataField(key, errorMsgs[index]));
								found = true;
								break;
							} 
						}
						// 填入错误信息后不再处理其余字段
						if (found)
							break;
						dMap.put(key, new DataField(key, ""));
					}
					errorDataList.add(dMap);
				}
			}
			//如果读取excel数据的时候没有出错的话
			else {
				// Index 0 is the header, and the last two entries are the summary rows that
				// readXls requires when no message is returned. For example, a result of size 6
				// copies indexes 1 to 3, which is three transfers.
				for (int i = 1; i < result.size()-2; i++) {
					// 每拿到一行数据(数据的格式和转换信息中的集合列相同)
					List<String> rowList = result.get(i);
					
					DataMap dMap = dataList.createSubDataMap();
					if(rowList!=null) {
						DataMap defineMap = dMap.getDefineMap();
						Iterator<String> iterator = defineMap.keySet().iterator();
						keys: while (iterator.hasNext()) {
							String key = iterator.next();
							for(int k=0;k<fNames.length;k++)
							{
								String fName = fNames[k];
								if (key.equalsIgnoreCase(fName)) {
									// The value is stored under the spelling from fNames, not the
									// define-map key, because the match ignores case.
									dMap.put(fName, new DataField(fName, rowList.get(k)));
									continue keys;
								} 
							}
							// Defined keys that are not listed in collFieldName are set to an
							// empty string.
							dMap.put(key, new DataField(key, ""));
						}
					}
					dataList.add(dMap);
				}
			}
			return 0;
		} catch (Exception e) {
			throw new ActionException(e);
		}
	}

	/**
	 * Both paths are canonicalised, and then the target's ancestors are walked upward. The method
	 * returns true only if some ancestor equals the base, so a target equal to the base itself
	 * returns false. For example, with base /data/up, the file /data/up/../x.xls becomes
	 * /data/x.xls; its ancestors are /data and /, so the result is false.
	 */
	private static boolean isWithinBase(String base, String file) throws IOException {
		if (!StringUtils.hasText(base)) {
			return true;
		}
		File baseDir = new File(base).getCanonicalFile();
		File target = new File(file).getCanonicalFile();
		for (File f = target.getParentFile(); f != null; f = f.getParentFile()) {
			if (f.equals(baseDir)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Every sheet is read into one shared result list, and all messages build up in msg. The final
	 * structural checks can replace the whole message, and the leading "||" is removed before the
	 * message is stored.
	 */
	@SuppressWarnings({ "unchecked", "resource" })
	private List<List<String>> readXls(String path, Map returnMsg)
			throws Exception {
		/* 错误信息(下面的错误信息向后追加) */
		StringBuffer msg = new StringBuffer();
		
		// Holds the sum of the column-8 amounts, compared against the value in the TOTAL_MONEY
		// row.
		BigDecimal realTotalMoney = new BigDecimal("0.00");
		// 定义一个输入流
		InputStream is = new FileInputStream(path);
		// 定义excel文档
		HSSFWorkbook hssworkbook = new HSSFWorkbook(is);
		// 用来装excel中的数据
		List<List<String>> result = new ArrayList<List<String>>();
		// 循环excel中有多少sheet,如果不够这里的方式还可以通过名称来判断:hssworkbook.getSheet("sheet名称");
		for (int numSheet = 0; numSheet < hssworkbook.getNumberOfSheets(); numSheet++) {
			// 拿到sheet对象
			HSSFSheet hssfsheet = hssworkbook.getSheetAt(numSheet);
			if (hssfsheet == null) {
				continue;
			}
			
			// Holds the row numbers of recent fully blank rows in this sheet; a third entry
			// triggers the summary check.
			List<Integer> emptyRows = new ArrayList<Integer>();
			
			// 循环sheet中的每一行,getLastRowNum()得到最大的行数(实际上得到的就是数组的最大下标值)
			rows: for (int rowNum = 0; rowNum <= hssfsheet.getLastRowNum(); rowNum++) {
				// 根据行数得到一行数据(返回null代表取到最后一行数据)
				HSSFRow hssfrow = hssfsheet.getRow(rowNum);
				// A missing row ends reading of this sheet.
				if (hssfrow == null) {
					break;
				}
				// 每行都从第一列(A列)读起
				int minCol = 0;
				// 每行都读到表头的最后一列
				int maxCol = hssfsheet.getRow(0).getLastCellNum();

				List<String> rowList = new ArrayList<String>();
				// 循环这一行数据的最大长度(从最小位置一直循环到最后一个)
				for (int col = minCol; col < maxCol; col++) {
					// 根据col位置得到每个col位置的值,从未编辑过的单元格按空白单元格取值
					HSSFCell hssfcell = hssfrow.getCell(col, HSSFRow.CREATE_NULL_AS_BLANK);
					// 遇到缺失的单元格就结束此sheet的读取
					if (hssfcell == null) {
							break rows;
					}
					// 取得cell中的值
					String value = getStringVal(hssfcell, rowNum, col, msg);
						// 把获取的值存放到集合中去
					if (StringUtils.hasText(value)) {
						rowList.add(value);
					}else {
						rowList.add("");
					}
				}
				
				// The header row is stored without checks. Its cells give the column names used in
				// messages through result.get(0).get(col).
				if (rowNum == 0) {
					result.add(rowList);
				} else {
					/*
					 * 获取空值下标位置
					 */
					List<Integer> emptyCols = valuePositionFromList(rowList, "");
					
					/*
					 * 此行没有空值
					 */
					if (emptyCols.size() == 0) {
						result.add(rowList);
					} 
					/*
					 * 若此行为空,判断是否连续三行为空,如果为空返回错误信息
					 */
					else if (emptyCols.size() == rowList.size()) {
						emptyRows.add(rowNum);
						if (emptyRows.size() == 3) {
							// A third blank row, with at least two rows already stored, triggers
							// the summary check. If the last two stored rows are the count and
							// amount rows, both totals are checked and reading of the sheet stops.
							if(result.size()>=2){
								String total = result.get(result.size() - 1).get(0);
								String total_num = result.get(result.size() - 2).get(0);
								if (TOTAL_MONEY.equals(total)&&TOTAL_NUM.equals(total_num)) {
									try {
										BigDecimal totalMoney = new BigDecimal(result.get(result.size() - 1).get(1));
										if (realTotalMoney.compareTo(totalMoney) != 0)
											msg.append("||实际金额:".concat(realTotalMoney.toString()).concat("与 ").concat("总金额:").concat(totalMoney.toString()).concat("不匹配"));
									} catch (Exception e) {
										msg.append("||总金额不能存在特殊符号");
									}
									try {
										int iTotalNum = Integer.valueOf(result.get(result.size() - 2).get(1));
										// The actual count is the number of stored rows minus the
										// header and the two summary rows. For example, a header,
										// 4 data rows and 2 summaries make 7 rows, so the actual
										// count is 4.
										if (iTotalNum != (result.size() - 3))
											msg.append("||实际笔数和总笔数不一致，实际笔数："+(result.size() - 3)+" 总笔数："+iTotalNum);
									} catch (Exception e) {
										msg.append("||总笔数不能存在特殊符号.");
									}
									// Reaching this point ends the rows loop for this sheet.
									break;
								} else {
									// Otherwise the oldest blank row is reported and dropped. The
									// continue skips the amount and pattern checks for this row.
									msg.append("||第" + emptyRows.get(0) + "行,不能为空。");
									emptyRows.remove(0);
									continue;
								}
							}else{
								msg.append("||第" + emptyRows.get(0) + "行-》不能为空。");
								emptyRows.remove(0);
							}
						}
					} 
					/*
					 * 若此行不为空，若上一行（两行）也为空，即连续两行为空，判断是否为总笔数和总金额，否则返回错误信息
					 */
					else if (emptyRows.size() == 2) {
						// A non-blank row after two blank rows has its blanks removed, so a
						// summary row reduces to its label and value. For example, "总笔数:", "3",
						// "", … becomes ["总笔数:", "3"]. The row is accepted only if the two blank
						// rows were adjacent.
						removeValues(rowList, "");
						if (emptyRows.get(1) - emptyRows.get(0) == 1 && rowList.size() == 2 && (TOTAL_NUM.equals(rowList.get(0)) || TOTAL_MONEY.equals(rowList.get(0)))) {
							result.add(rowList);
						} else {
							msg.append("||第" + emptyRows.get(0) + "行,不能为空。");
							emptyRows.remove(0);
						}
					} 
					/*
					 * 若此行不为空，其与上一行无关系，正常处理
					 */
					else {
						result.add(new ArrayList<String>(rowList));
						if (!TOTAL_NUM.equals(rowList.get(0)) && !TOTAL_MONEY.equals(rowList.get(0))) {
							for(Integer col:emptyCols){
								// Every column except 4, 5, 9, 10 and 11 must have a value in a
								// data row.
								if(col!=9 && col!=10 && col!=11 && col!=4 && col!=5)
									msg.append("||第" + rowNum + "行,"
											+ result.get(0).get(col)
											+ "不能为空");
							}
							// Column 6 decides whether columns 4 and 5 are required. If it is
							// blank, columns 4, 5 and 6 are reported; if it is "1", columns 4 and
							// 5 are required; any other value requires neither.
							String type = rowList.get(6);
							if(!StringUtils.hasText(type)) {
								for (Integer col : emptyCols) {
									if(col==4 || col==5 || col==6)
										msg.append("||第" + rowNum+ "行,"+ result.get(0).get(col)+ "不能为空");
								}
							}else if(StringUtils.hasText(type) && "1".equals(type)) {
								for (Integer col : emptyCols) {
									if(col==4 || col==5)
										msg.append("||第" + rowNum+ "行,"+ result.get(0).get(col)+ "不能为空");
								}
							}
						}
					}


					// A size of 2 marks a summary row reduced by removeValues, and such a row
					// skips the amount, account and pattern checks.
					if (rowList.size() != 2 && StringUtils.hasText(rowList.get(MONEY_COL))) {
						try {
							BigDecimal transMoney = new BigDecimal(rowList.get(MONEY_COL));
							if (transMoney.compareTo(new BigDecimal("0.00")) <= 0) {
								msg.append("||第" + rowNum + "行-》转出金额不能能为空,或小于零");
							}
							// The amount is added even when it is zero or negative, after that
							// case has been reported.
							realTotalMoney = realTotalMoney.add(transMoney);
						} catch (Exception e) {
							msg.append("||第" + rowNum + "行转账金额为非法字符");
						}
						// 给输付款账号和收款账号进行比较，如果相等返回错误信息
						// ;result存放每行的信息;rowList里面存放某一行的数据
						if (rowList.get(equalAcc[0]).equals(rowList.get(equalAcc[1]))) {
							msg.append("||第" + rowNum + "行,付款账号和收款账号相同。");
						}
						// 判断该行数据是否按规定的格式存放
						Set<Map.Entry<Integer, String>> set = regexMap.entrySet();
						Iterator<Map.Entry<Integer, String>> iterator = set.iterator();
						while (iterator.hasNext()) {
							Map.Entry<Integer, String> entry = iterator.next();
							// The patterns are tested against the last stored row, taking each
							// cell by its column index.
							if (StringUtils.hasText(result.get(result.size() - 1).get(entry.getKey()))) {
								if(!result.get(result.size() - 1).get(entry.getKey()).matches(entry.getValue()))	{
									msg.append("||第" + rowNum+ "行，"+ result.get(0).get(entry.getKey())+ "-》"
											+ regexErrorMap.get(entry.getKey()));
								}
							}
						}
					}
				}
			}
		}

		// These structural checks run after all sheets are read, and they discard any row messages
		// already collected.
		if (result.size() <= 2) {
			// 解析解成一个集合，长度是0或者1或者2时，说明格式错误或者不存在数据
			msg = new StringBuffer();
			msg.append("||" + EXCEL_ERROR + "或者不存在数据,请检查excel表");
		} else {
			// 当读取结束后list的长度大于2；当倒数第一行是总金额，倒数第二行是总笔数
			String total = result.get(result.size() - 1).get(0);
			String total_num = result.get(result.size() - 2).get(0);
			// A file is valid in structure only when the last two stored rows are the count and
			// amount summaries, in that order.
			if (!TOTAL_MONEY.equals(total) || !TOTAL_NUM.equals(total_num)) {
				msg = new StringBuffer();
				msg.append("||" + EXCEL_ERROR + "或者没有总条数,请检查excel表");
			}
		}
		// 把异常的信息和读取的信息存放到map中去
		returnMsg.put("msg", (StringUtils.hasText(msg.toString())?msg.substring(2):""));
		// 返回excel中的数据
		return result;
	}
	
	/**
	 * Returns the indexes of the entries that equal "", in ascending order. For example,
	 * ["a","","b",""] gives [1,3].
	 */
	public List<Integer> valuePositionFromList(List<String> list, String value) {
		List<Integer> postions = new ArrayList<Integer>();
		
		for (int i = 0; i< list.size(); i++) {
			if("".equals(list.get(i))) {
				postions.add(i);
			}
		}
		return postions;
	}

	/**
	 * Removes, in place, every element equal to value. It returns early when value is absent.
	 */
	public void removeValues(List<String> list, String value) {
		if (!list.contains(value))
			return;
		
		Iterator<String> iterator = list.iterator();
		while (iterator.hasNext()) {
			if (value.equals(iterator.next())) {
				iterator.remove();
			}
		}
	}

	/**
	 * 取得单元格的文本值,数值类型的单元格记为格式异常
	 * 
	 * @param cell
	 * @param row
	 * @param col
	 * @param msg
	 * @return
	 */
	public static String getStringVal(HSSFCell cell, int row, int col,
			StringBuffer msg) {
		DecimalFormat df = new DecimalFormat("#0.00");
		// 判断cell类型
		switch (cell.getCellType()) {
		// A formula cell yields its formula text, not the computed result.
		case HSSFCell.CELL_TYPE_FORMULA: {
			return cell.getCellFormula();
		}
		// Numeric cells are rejected, so a number-typed account or amount also counts as empty in
		// the later checks.
		case HSSFCell.CELL_TYPE_NUMERIC: {
			msg.append("||第" + row + "行，第" + col + "列，格式异常，请录入文本类型格式");
			return "";
		}
		case HSSFCell.CELL_TYPE_STRING: {
			return cell.getStringCellValue();
		}
		case HSSFCell.CELL_TYPE_BLANK: {
			return "";
		}
		case HSSFCell.CELL_TYPE_BOOLEAN: {
			return (cell.getBooleanCellValue() ? "TRUE" : "FALSE");
		}
		case HSSFCell.CELL_TYPE_ERROR: {
			// Error cells are turned into their error text, such as "#DIV/0!", via ErrorEval.
			return ErrorEval.getText(cell.getErrorCellValue());
		}
		default: {
			return "Unknown Cell Type: " + cell.getCellType();
		}
		}
	}


	public SystemConf getSystemConf() {
		return systemConf;
	}

	public void setSystemConf(SystemConf systemConf) {
		this.systemConf = systemConf;
	}


}
