/*
 * Converts the one list field of a message definition (the first MsgField of type "L") to and from
 * a pipe-delimited flat file. processSend writes each list row as one line of a new file under the
 * output directory. It then puts the file name, padded to the field's length, into that field.
 * processReceive reads the file named by that field from the configured path and appends one row
 * to the list for each line. beforeSend puts all header values in front of the outgoing message.
 * Both file paths must resolve inside their base directory, and encoding (GBK by default) is used
 * for file content and for the padding width.
 */
package com.tellelio.commonlib.gateway.processor;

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
import java.io.IOException;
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

/**
 * 
 * 类描述: 消息报文处理器 <br/>
 *
 */
public class HxProcessor extends AbstractProcessor {
	
	/**
	 * Every value of every map is joined in list order, then map order, and placed before the
	 * outgoing message.
	 */
	private List<Map<String, String>> headList;
	
	/**
	 * Base directory for received list files; getPath adds a trailing slash when it is read.
	 */
	private String path;
	
	/**
	 * Escaped because String.split takes a regex, where a bare "|" would split at every position.
	 */
	private final String FIELDSEPERATOR = "\\|";
	
	/**
	 * Removed from the list field's name to find its DataList in the data map, e.g.
	 * "ACCT_FileName" gives "ACCT"; a name without the suffix is used as it is.
	 */
	private final String COLLFIELD_SUFFIX = "_FileName";
	
	/**
	 * Output directory for files written by processSend; received files use path instead.
	 */
	private String file;
	
	/**
	 * Charset for reading and writing list files and for measuring the length that toRigth pads
	 * to.
	 */
	private String encoding;
	
	public HxProcessor() {
		super();
		this.file="/home/netbank/hxFile/";
		this.encoding="GBK";
	}

	//DataMap数据转换为文件
	public void processSend(Map headMap,Map dataMap,MessageDefine messageDefine)throws Exception{
		DataMap  datamap=(DataMap)dataMap;
		SimpleDateFormat sdf=new SimpleDateFormat("yyyyMMdd");
		String listName=getListName(messageDefine);
		// Declared length of the same "L" field, used later as the padded width of the file name.
		int length=getListNameLength(messageDefine);
		//存在文件域
		if(StringUtil.hasText(listName)){
			//生成文件名
			String fileName = "R" + sdf.format(new Date()) + "99999999999920"
					+ datamap.getElementValue("JYXH");
			String filePath = file+fileName;
			FileWriter fileWritter = null;
			BufferedWriter bufferWritter = null;
			try {
				DataList dataList=(DataList) datamap.get(listName.replace(COLLFIELD_SUFFIX, ""));
				File file = new File(filePath);
				// The file must resolve inside the output directory, so a JYXH value that leads
				// out of it is rejected before anything is created.
				if (!isInBaseDir(new File(this.file), file)) {
					throw new GatewayBusinessException("写入文件路径非法");
				}
				Trace.log("FORMAT", 3, "文件开始写入");
				if (!file.exists()) {
					file.createNewFile();
				}
				fileWritter = new FileWriter(file);

				bufferWritter = new BufferedWriter(
						new OutputStreamWriter(new FileOutputStream(file), encoding));
				//循环datalist将每个字段值写入文件
				for (int i = 0; i < dataList.size(); i++) {
					DataMap data=(DataMap)dataList.get(i);
					Iterator<String> iterator=data.keySet().iterator();
					// Every key except the last is written with a trailing "|", and null values
					// become empty strings. The last value is written with no separator, and an
					// empty or null last value becomes one space. E.g. {A=1, B="", C=""} gives
					// "1|| " and a newline.
					for(int j=0;j<data.keySet().size()-1;j++){
						String key=iterator.next();
						Trace.log("FORMAT", 3, key);
						bufferWritter.append(StringUtils.defaultString(data.getElementValue(key))).append("|");
					}
					String last=data.getElementValue(iterator.next());
					if (last!=null&&!last.equals("")) {
						bufferWritter.append(last);
					} else {
						bufferWritter.append(" ");
					}					
					bufferWritter.append("\n");
				}
				bufferWritter.close();
				fileWritter.close();
				Trace.log("FORMAT", 3, "文件写入完毕");
				//数据项不能为空因此在有文件的情况下使用文件名填充此项
				fileName=toRigth(fileName,length);
				datamap.setElementValue(listName, fileName);
			} catch (Exception e) {
				IOUtils.closeQuietly(bufferWritter);
				IOUtils.closeQuietly(fileWritter);
				throw new GatewayBusinessException("写入文件错误");
			}
		}
	}
	

	//正常处理
	@Override
	public Object beforeSend(Object sendObj, DataMap headMap,DataMap dataMap, MessageDefine messageDefine) throws Exception {
		if (headList != null) {
			StringBuffer headStr = new StringBuffer();
			for (int i = 0; i < headList.size(); i++) {
				for (String value : headList.get(i).values()) {
					headStr.append(value);
				}
			}
			// E.g. headList [{a=01},{b=XY}] and body "BODY" give "01XYBODY"; a body that is not a
			// String is turned into text by the concatenation.
			sendObj = headStr.toString() + sendObj;
		}
		return super.beforeSend(sendObj, headMap, dataMap, messageDefine);
	}

	//正常处理
	@Override
	public void processReceive(DataMap headMap,DataMap dataMap) throws Exception {
		// The receive hook with no definition only logs both maps at level 0.
		Trace.log("FORMAT", 0, "receive headMap:{};dataMap:{}", new Object[]{headMap, dataMap});
	}
	
	//文件转换为DATAMAP对象解析字段
	public void processReceive(Map headMap,Map dataMap,MessageDefine messageDefine)throws BaseException{
		DataMap datamap=(DataMap)dataMap;
		String listName=getListName(messageDefine);
		if (StringUtil.hasText(listName)) {
			// The list field holds a file name relative to the configured path.
			String fileName = datamap.getElementValue(listName);
			String filePath = getPath() + fileName;
			BufferedReader br = null;
			InputStream in = null;
			try {
				File iCollFile = new File(filePath);
				if (!isInBaseDir(new File(getPath()), iCollFile)) {
					throw new GatewayBusinessException(
							"核心返回循环域文件路径非法[" + filePath + "]");
				}
				if (!iCollFile.exists()) {
					throw new GatewayBusinessException(
							"核心返回循环域文件不存在[" + filePath + "]");
				}
				in = new FileInputStream(iCollFile);
				br = new BufferedReader(new InputStreamReader(in, encoding));
				String rowStr = null;
				int line = 1;
				//文件不为空继续逐行读取
				DataList dataList =(DataList) datamap.get(listName.replace(COLLFIELD_SUFFIX, ""));
				
				// The key order of the definition map sets the column order of each line.
				DataMap defineMap = dataList.getDefineMap();
				while ((rowStr = br.readLine()) != null) {
					Trace.log("FORMAT", 3, "第[{}]条记录:{}", new Object[]{line, rowStr});
					//对文件中的每一行进行处理，将每行中的各个字段装入map对象，最后将map对象装入datalist对象中
					DataMap map = dataList.createSubDataMap();
					int columnNum = 0;
					Iterator<String> iterator = defineMap.keySet().iterator();
					//文件字段分隔符为竖线
					String[] fields = rowStr.split(FIELDSEPERATOR, -1);
					
					// A bad line stops the read, and rows added before it stay in the list.
					if(defineMap.keySet().size()!=fields.length){
						throw new GatewayBusinessException("读取核心循环域行字段数与定义字段数不一致");
					}					
					while (iterator.hasNext()) {
						String key = iterator.next();
						map.put(key, new DataField(key, fields[columnNum]));
						columnNum++;
					}
					 dataList.add(map);
					line++;
				}
			}catch(BaseException e){
				// Business exceptions, the path and existence checks included, pass through
				// unchanged; any other error is logged and wrapped.
				throw e;
			} catch (Exception e) {
				Trace.log("FORMAT", 3, "处理核心返回循环域文件出错:", e);
				throw new GatewayBusinessException(e);
			} finally {
				try {
					if (br != null) {
						br.close();
					}
					if (in != null) {
						in.close();
					}
				} catch (Exception e) {
					Trace.log("FORMAT", 3, "BufferedReader Close Error:", e);
				}
			}		
		}		
		
	}

	//遍历域找到list类型的域
	private String getListName(MessageDefine messageDefine){
		// Returns the first "L" field in the element map's iteration order, or null when there is
		// none, which turns off both file paths.
		Iterator<Map.Entry<String, DataElement>> elementIter =messageDefine.getElementMap().entrySet().iterator();
		while (elementIter.hasNext()) {
			Map.Entry<String, DataElement> elementEntry = elementIter.next();
			DataElement defineElement=elementEntry.getValue();
			if(defineElement instanceof MsgField){
				MsgField msgField=(MsgField)defineElement;
				if("L".equals(msgField.getType())){
					return msgField.getName();
				}
			}
		}
		return null;
	}
	
	//获取list类型的域的长度
	private int getListNameLength(MessageDefine messageDefine){
		// Returns 0 when there is no "L" field; processSend uses this result only when getListName
		// found one.
		Iterator<Map.Entry<String, DataElement>> elementIter =messageDefine.getElementMap().entrySet().iterator();
		while (elementIter.hasNext()) {
			Map.Entry<String, DataElement> elementEntry = elementIter.next();
			DataElement defineElement=elementEntry.getValue();
			// Elements that are not plain fields (lists, groups) are skipped, as in getListName.
			if(!(defineElement instanceof MsgField)){
				continue;
			}
			MsgField msgField=(MsgField)defineElement;
			if("L".equals(msgField.getType())){
				return msgField.getIntLength();
			}
		}
		return 0;
	}
	//判断文件是否位于指定目录之下
	private boolean isInBaseDir(File baseDir, File target) throws IOException {
		// Both paths are canonical, so ".." parts and symbolic links are resolved before the
		// prefix test.
		String basePath = baseDir.getCanonicalPath();
		// The trailing separator stops "/data/hx" from matching "/data/hxOther/f".
		if (!basePath.endsWith(File.separator)) {
			basePath = basePath + File.separator;
		}
		return target.getCanonicalPath().startsWith(basePath);
	}
	
	//右补空格至length位，如超过则不变
	private String toRigth(String text,int length){
		StringBuffer str=new StringBuffer();
		// The length is measured in encoding units, not chars, and no padding is added when it
		// already reaches length.
		int textLen=StringUtil.getStringLen(text, encoding);
		str.append(text);
		for(int i=0;i<length-textLen;i++){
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
		// path must be set before first use; the slash is added once and saved back into the
		// field.
		if(!path.endsWith("/")){
			path=path+"/";
		}
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}
	
	public String getEncoding() {
		return encoding;
	}

	public void setEncoding(String encoding) {
		this.encoding = encoding;
	}
}
