/*
 * Moves a message's list field through flat files in both directions. The list field is the first
 * MsgField of type "L". Before sending, processSend writes each list row to a file under
 * /home/netbank/hxFile/, with fields joined by "|". It then puts the file name, space-padded to
 * the field's length, into that field. On receipt, processReceive reads the file named in the
 * field from the configured path and rebuilds the rows in definition order. beforeSend prefixes
 * the outgoing message with the values of the configured header list.
 */
package com.tellelio.chbank.gateway.processor;

import com.tellelio.core.data.DataElement;
import com.tellelio.core.data.DataField;
import com.tellelio.core.data.DataList;
import com.tellelio.core.data.DataMap;
import com.tellelio.core.exception.BaseException;
import com.tellelio.core.log.Trace;
import com.tellelio.core.util.StringUtil;
import com.tellelio.gateway.bean.MessageDefine;
import com.tellelio.gateway.bean.MsgField;
import com.tellelio.gateway.exception.GatewayBusinessException;
import com.tellelio.gateway.processor.AbstractProcessor;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;

public class HxProcessor extends AbstractProcessor {
	/**
	 * All values of each map, in that map's iteration order, are concatenated ahead of the
	 * outgoing message; a null list sends the message without a prefix.
	 */
	private List<Map<String, String>> headList;
	/**
	 * Receive directory. It must be set before a reply with a list field is processed, because
	 * getPath dereferences it and appends a trailing slash if missing.
	 */
	private String path;
	/**
	 * Regex form of "|", since String.split takes a regular expression.
	 */
	private final String FIELDSEPERATOR = "\\|";
	/**
	 * The list field name minus this suffix is the data map key of its DataList; for example,
	 * "ACCT_FileName" maps to "ACCT".
	 */
	private final String COLLFIELD_SUFFIX = "_FileName";
	/**
	 * Send directory for list files; processSend shadows this name with a local File once the path
	 * has been built.
	 */
	private String file = "/home/netbank/hxFile/";
	private String encoding = "GBK";

	public void processSend(Map headMap, Map dataMap, MessageDefine messageDefine)
			throws Exception {
		DataMap datamap = (DataMap) dataMap;
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
		String listName = getListName(messageDefine);
		int length = getListNameLength(messageDefine);

		if (StringUtil.hasText(listName)) {
			// Name is "R", the current yyyyMMdd date, a fixed digit string and the JYXH value.
			String fileName = "R" + sdf.format(new Date()) + "99999999999920"
					+ datamap.getElementValue("JYXH");

			String filePath = file + fileName;

			FileWriter fileWritter = null;
			BufferedWriter bufferWritter = null;
			try {
				DataList dataList = (DataList) datamap.get(listName.replace(
						COLLFIELD_SUFFIX, ""));
				File file = new File(filePath);
				Trace.log("FORMAT", 3, "文件开始写入");
				if (!file.exists()) {
					file.createNewFile();
				}

				// 循环写入文件，每行结束加换行符
				fileWritter = new FileWriter(file);
				// Rows are encoded with the encoding field (GBK by default) rather than the
				// platform charset.
				bufferWritter = new BufferedWriter(
						new OutputStreamWriter(new FileOutputStream(file),
								encoding));
				// 循环取出第i个data
				for (int i = 0; i < dataList.size(); i++) {
					DataMap data = (DataMap) dataList.get(i);
					// Every key but the last is written followed by "|", with null values written
					// as "". An empty last value becomes one space. For example, values 1, empty,
					// 3 give "1||3", and 1, 2, empty give "1|2| ". A map with no keys makes
					// iterator.next fail, which surfaces as the write error.
					Iterator<String> iterator = data.keySet().iterator();
					// 循环取出每个值
					for (int j = 0; j < data.keySet().size() - 1; j++) {
						String key = iterator.next();
						Trace.log("FORMAT", 3, key);
						bufferWritter.append(StringUtils.defaultString(data.getElementValue(key))).append(
								"|");
					}
					String last = data.getElementValue(iterator.next());
					if (last == null || last.equals("")) {
						bufferWritter.append(" ");
					} else {
						bufferWritter.append(last);
					}
					bufferWritter.append("\n");
				}
				bufferWritter.close();
				fileWritter.close();
				Trace.log("FORMAT", 3, "文件写入完毕");
				fileName = toRigth(fileName, length);
				datamap.setElementValue(listName, fileName);
			} catch (Exception e) {
				IOUtils.closeQuietly(bufferWritter);
				IOUtils.closeQuietly(fileWritter);
				throw new GatewayBusinessException("写入文件错误");
			}
		}
	}

	@Override
	public Object beforeSend(Object sendObj, DataMap headMap, DataMap dataMap,
			MessageDefine messageDefine) throws Exception {
		// The prefix is added before the parent beforeSend sees the message.
		if (headList != null) {
			StringBuffer headStr = new StringBuffer();
			for (int i = 0; i < headList.size(); i++) {
				for (String value : headList.get(i)
						.values()) {
					headStr.append(value);
				}
			}
			sendObj = headStr.toString() + sendObj;
		}
		return super
				.beforeSend(sendObj, headMap, dataMap, messageDefine);
	}

	@Override
	public void processReceive(DataMap headMap, DataMap dataMap)
			throws Exception {
		// This overload only logs; the list file is parsed by the overload that takes a
		// MessageDefine.
		Trace.log("FORMAT", 0, "receive headMap:{};dataMap:{}", new Object[] {
				headMap, dataMap });
	}

	public void processReceive(Map headMap, Map dataMap,
			MessageDefine messageDefine) throws BaseException {
		DataMap datamap = (DataMap) dataMap;

		String listName = getListName(messageDefine);
		if (StringUtil.hasText(listName)) {
			String fileName = datamap.getElementValue(listName);

			String filePath = getPath() + fileName;

			BufferedReader br = null;
			InputStream in = null;
			try {
				File iCollFile = new File(filePath);
				if (!iCollFile.exists()) {
					throw new GatewayBusinessException("核心返回循环域文件不存在["
							+ filePath + "]");
				}

				in = new FileInputStream(iCollFile);
				br = new BufferedReader(new InputStreamReader(
						in, encoding));
				String rowStr = null;
				// Counts rows from 1, for the trace log only.
				int list_line = 1;

				// The DataList under the suffix-stripped key must already exist, because its
				// define map fixes the column order and the field count.
				DataList dataList = (DataList) datamap.get(listName.replace(
						COLLFIELD_SUFFIX, ""));
				DataMap defineMap = dataList.getDefineMap();
				while ((rowStr = br.readLine()) != null) {
					Trace.log("FORMAT", 3, "第[{}]条记录:{}", new Object[] {
							Integer.valueOf(list_line), rowStr });
					// Each line becomes a new sub-map appended after any rows the list already
					// holds.
					DataMap map = dataList.createSubDataMap();

					int columnNum = 0;
					Iterator iterator = defineMap.keySet().iterator();
					// Field order follows defineMap key order, so every row must have exactly that
					// many "|"-separated fields; empty trailing fields count.
					String[] fields = rowStr.split(FIELDSEPERATOR, -1);
					if (defineMap.keySet().size() != fields.length) {
						throw new GatewayBusinessException(
								"读取核心循环域行字段数与定义字段数不一致");
					}
					while (iterator.hasNext()) {
						String key = (String) iterator.next();
						map
								.put(key, new DataField(key,
										fields[columnNum++]));
					}
					dataList.add(map);
					list_line++;
				}
			} catch (BaseException e) {
				// BaseExceptions propagate unchanged; any other error, such as an I/O failure, is
				// logged and wrapped.
				throw e;
			} catch (Exception e) {
				Trace.log("FORMAT", 3, "处理核心返回循环域文件出错:", e);
				throw new GatewayBusinessException(e);
			} finally {
				try {
					if (br != null)
						br.close();
					if (in != null)
						in.close();
				} catch (Exception e) {
					Trace.log("FORMAT", 3, "BufferedReader Close Error:", e);
				}
			}
		}
	}

	/**
	 * Scans the element map in its iteration order. When it returns null, neither processSend nor
	 * processReceive touches any file.
	 */
	private String getListName(MessageDefine messageDefine) {
		Iterator<Map.Entry<String, DataElement>> elementIter = messageDefine
				.getElementMap().entrySet().iterator();
		while (elementIter.hasNext()) {
			Map.Entry<String, DataElement> elementEntry = elementIter.next();
			DataElement defineElement = elementEntry.getValue();

			if (defineElement instanceof MsgField) {
				MsgField msgField = (MsgField) defineElement;
				if ("L".equals(msgField.getType())) {
					return msgField.getName();
				}
			}
		}
		return null;
	}

	/**
	 * Same search as getListName, returning that field's defined length, or 0 when there is no
	 * list field.
	 */
	private int getListNameLength(MessageDefine messageDefine) {
		Iterator<Map.Entry<String, DataElement>> elementIter = messageDefine
				.getElementMap().entrySet().iterator();
		while (elementIter.hasNext()) {
			Map.Entry<String, DataElement> elementEntry = elementIter.next();
			DataElement defineElement = elementEntry.getValue();

			// Elements that are not plain fields (lists, groups) are skipped, as in getListName.
			if (!(defineElement instanceof MsgField)) {
				continue;
			}
			MsgField msgField = (MsgField) defineElement;
			if ("L".equals(msgField.getType())) {
				return msgField.getIntLength();
			}
		}
		return 0;
	}

	/**
	 * Appends spaces until the length reported by StringUtil.getStringLen for encoding reaches
	 * length. With length 0, or a text already that long, the text comes back unchanged.
	 */
	private String toRigth(String text, int length) {
		StringBuffer str = new StringBuffer();
		int textLen = StringUtil.getStringLen(text, encoding);
		str.append(text);
		for (int i = 0; i < length - textLen; i++) {
			str.append(" ");
		}
		return str.toString();
	}

	public List<Map<String, String>> getHeadList() {
		return headList;
	}

	public void setHeadList(List<Map<String, String>> headList) {
		this.headList = headList;
	}

	public String getPath() {
		if (!path.endsWith("/")) {
			path = path + "/";
		}
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public String getEncoding() {
		return this.encoding;
	}

	public void setEncoding(String encoding) {
		this.encoding = encoding;
	}
}
