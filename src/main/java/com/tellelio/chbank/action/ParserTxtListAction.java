/*
 * Reads a text file whose path is held in a data field and appends one row per line to an existing
 * DataList. Each line is split on | and its parts are assigned to the configured column names by
 * position; with type 1 the first line is skipped. Missing configuration, a missing or non-list
 * collection, or a path that is not a regular file raises ActionException. Read errors are printed
 * and rethrown as ActionException.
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

public class ParserTxtListAction extends AbstractAction {
	@Override
	public int execute(BlogicContext context, DataMap confMap) throws BaseException {
		DataMap dataMap = context.getDataMap();
			//文件地址值
			String fileName = confMap.getElementValue("fileName");
			if(!StringUtils.hasText(fileName)){
				throw new ActionException("文件地址变量名称为null");
			}
			// fileName is the name of the data field that holds the path, not the path itself.
			String fileNameValue = dataMap.getElementValue(fileName);
			
			//集合名称
			String columnName = confMap.getElementValue("columnName");
			if(!StringUtils.hasText(columnName)){
				throw new ActionException("数据集合名称为null");
			}
			//集合字段名称、值
			String fieldName = confMap.getElementValue("fieldName");
			if(!StringUtils.hasText(fieldName)){
				throw new ActionException("字段名称为null");
			}
			if(!dataMap.containsKey(columnName)){
				throw new ActionException("数据集合不存在: "+columnName);
			}
			DataElement dataElement=dataMap.get(columnName);
			if(!(dataElement instanceof DataList)){
				throw new ActionException("非集合类型: "+columnName);
			}
			DataList dataList=(DataList)dataElement;
			
			// type is optional; only the exact value "1" changes behaviour.
			String type = confMap.getElementValue("type");
			// 读取文件内容
			InputStreamReader read = null;
            try {
				// 获取固定文件路径
				File file = new File(fileNameValue);
				// isFile already requires the path to exist, so missing paths and directories both
				// reach the not-found exception.
				if (file.isFile() && file.exists()) { // 判断文件是否存在
					// No charset is given, so the file is decoded with the platform default
					// charset.
					read = new InputStreamReader(new FileInputStream(file));
					BufferedReader bufferedReader = new BufferedReader(read);
					// 文件内容
					String lineTxt = null;
					// Column names are split on a literal ||, while line contents are split on a
					// single |.
					String[] field = fieldName.split("\\|\\|");
					int lineSize = 0;
					while ((lineTxt = bufferedReader.readLine()) != null) {
						DataMap dMap =   dataList.createSubDataMap();
						// lineSize counts every line read, including the skipped first one.
						lineSize++;
						if("1".equals(type)){//去掉第一行的空数据
							if(lineSize==1){
								continue;
							}
							// The -1 limit keeps trailing empty parts, so a|b| yields a, b and an
							// empty part. Extra parts beyond the column names are ignored, while
							// too few parts throw ArrayIndexOutOfBoundsException, which the
							// IOException catch does not handle.
							String[] lineParts = lineTxt.split("\\|",-1);
							for(int i=0;i<field.length;i++){
								dMap.put(field[i], lineParts[i]);
							}
						}else{
							String[] lineParts = lineTxt.split("\\|",-1);//最后有个"|"加 -1
							for(int i=0;i<field.length;i++){
								dMap.put(field[i], lineParts[i]);
							}
						}
						dataList.add(dMap);
					}
					// Closing here and again in finally has no further effect, because closing an
					// already closed reader does nothing.
					read.close();
				} else {
					throw new ActionException("找不到指定的文件");
				}
			} catch (IOException e) {
				System.out.println("文件读取内容错误");
				e.printStackTrace();
				throw new ActionException("文件读取内容错误");
			}finally {
                // The finally block closes the reader on every path where it was opened, including
                // when a line fails to parse.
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
