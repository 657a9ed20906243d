/*
 * Loads one batch of up to 5000 lines from a pipe-delimited text file into an existing DataList,
 * so a large file can be read in pages. confMap names the data-map field holding the file path,
 * the target list, the '||'-separated column names, the field holding the start line index, and
 * the field that receives the next start index. Each run skips the lines before the start index,
 * maps each following line's parts to column names by position, and stops after 5000 rows. Calling
 * again with the stored next index reads the following batch.
 */
package com.tellelio.chbank.action;

import com.tellelio.core.context.BlogicContext;
import com.tellelio.core.data.DataElement;
import com.tellelio.core.data.DataList;
import com.tellelio.core.data.DataMap;
import com.tellelio.core.exception.ActionException;
import com.tellelio.core.exception.BaseException;
import com.tellelio.core.flow.action.AbstractAction;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

import org.springframework.util.StringUtils;

public class ReaderBigTxtToListAction extends AbstractAction {

	@SuppressWarnings({ "unchecked", "resource" })
	@Override
	public int execute(BlogicContext context, DataMap confMap) throws BaseException {
		// 获取数据记录
		DataMap dataMap = context.getDataMap();
		
		String fileName = confMap.getElementValue("fileName");// 文件地址变量名称
		// 空校验
		if (!StringUtils.hasText(fileName)) {
			throw new ActionException("fileName文件地址变量名称为null");
		}
		// 获取文件名称
		String fileNameValue = dataMap.getElementValue(fileName);
		
		String columnName = confMap.getElementValue("columnName");// 数据集合名称
		// 空校验
		if (!StringUtils.hasText(columnName)) {
			throw new ActionException("columnName数据集合名称为null");
		}
		
		String fieldName = confMap.getElementValue("fieldName");// 字段名称
		if (!StringUtils.hasText(fieldName)) {
			throw new ActionException("fieldName字段名称为null");
		}
		
		// 索引校验
		if (!dataMap.containsKey(columnName)) {
			throw new ActionException("数据集合不存在: " + columnName);
		}
		// 进行强制转换
		DataElement dataElement = dataMap.get(columnName);
		if (!(dataElement instanceof DataList)) {
			throw new ActionException("非集合类型: " + columnName);
		}
		DataList dataList = (DataList) dataElement;
		String startIndex = confMap.getElementValue("startIndex");// 开始索引数
		String newSizeName = confMap.getElementValue("newSizeName");// 变量名称
		
		// 空校验
		if (!StringUtils.hasText(startIndex) && !StringUtils.hasText(newSizeName)) {
			throw new ActionException("字段名称为null");
		}
		String startIndexValue = dataMap.getElementValue(startIndex);
		int batchSize = 5000;// 每次读取记录数
		// The start value must be an integer string; a null or non-numeric value throws
		// NumberFormatException, which is not converted to ActionException.
		int startNum = Integer.parseInt(startIndexValue);// 获取开始记录数
		System.out.println("startIndex>>>>>:" + startNum);
		int endSize = batchSize + startNum;
		System.out.println("nextStartIndex>>>>>:" + (endSize));
		
		// The next start index is stored before any reading, so it advances by 5000 even when
		// fewer lines remain in the file; e.g. start 10000 stores 15000.
		dataMap.put(newSizeName, String.valueOf(endSize));
		

		InputStreamReader read = null;
		try  {
			File file = new File(fileNameValue);
			if (file.isFile() && file.exists()) {
				// No charset is passed, so the file is decoded with the platform default charset.
				read = new InputStreamReader(new FileInputStream(file));

				// 按行读取文件内容
				BufferedReader bufferedReader = new BufferedReader(read);
				String lineTxt = "";
				// Column names in the config are separated by '||', while the data lines below are
				// split on a single '|'.
				String[] field = fieldName.split("\\|\\|");
				int lineSize = 0;
				while ((lineTxt = bufferedReader.readLine()) != null) {
					// 跳过开始索引之前的行，以及超出本次读取范围的行
					if (startNum > 0 || startNum <= -batchSize) {
						startNum--;
						continue;
					}
					DataMap dMap = dataList.createSubDataMap();
					lineSize++;
					// The -1 limit keeps trailing empty parts, so "a||" yields three parts. A line
					// with fewer parts than column names throws ArrayIndexOutOfBoundsException,
					// which the IOException handler does not catch; extra parts are ignored.
					String[] lineParts = lineTxt.split("\\|", -1);
					for (int i = 0; i < field.length; i++) {
						dMap.put(field[i], lineParts[i]);
					}
					dataList.add(dMap);
					startNum--;
					// Stops as soon as the 5000th row of the batch is added, so the rest of the
					// file is never read.
					if (startNum == -batchSize) {
						read.close();
						break;
					}
				}

			} else {
				throw new ActionException("找不到指定的文件");
			}
		} catch (IOException e) {
			System.out.println("文件读取内容错误");
			e.printStackTrace();
			throw new ActionException("文件读取内容错误");
		} finally {
			if (read != null) {
				try {
					read.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}


		return 0;
	}

}
