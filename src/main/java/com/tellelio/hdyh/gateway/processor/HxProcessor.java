/*
 * Turns a message's list field into a pipe-delimited file on send and reads such a file back into
 * a DataList on receive. On send, processSend finds the first "L"-type field of the message
 * definition and writes the DataList held under "fileDatas" to a file in the directory held by
 * file. It then replaces the list field's value with the padded file name and calls
 * hxConnetor.upload with that directory and path. On receive, the overloaded processReceive reads
 * the file named by that field from the directory in path and fills the DataList whose name is the
 * field name without the "_FileName" suffix. beforeSend puts the configured header values in front
 * of the outgoing message.
 */
package com.tellelio.hdyh.gateway.processor;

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
import com.tellelio.chbank.gateway.connetor.HXConnetor;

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

public class HxProcessor extends AbstractProcessor{
	
	/**
	 * beforeSend joins each map's values, in list order, and puts them in front of the outgoing
	 * message; when this is null no prefix is added.
	 */
	private List<Map<String,String>> headList;
	/**
	 * Directory that received list files are read from; getPath adds a trailing slash, and the
	 * field is also the second argument of hxConnetor.upload.
	 */
	private String path;
	/**
	 * Regex form of the "|" separator, used with split on receive.
	 */
	private final String FIELDSEPERATOR = "\\|";
	/**
	 * Removed from the list field's name on receive to get the name of the DataList to fill, e.g.
	 * "acctList_FileName" becomes "acctList".
	 */
	private final String COLLFIELD_SUFFIX = "_FileName";
	/**
	 * Directory outgoing list files are written to; the file name is appended directly, so the
	 * value must end with a separator. It is also the first argument of hxConnetor.upload.
	 */
	private String file = "/home/netban/hxFile/";
	/**
	 * Charset used to write and read list files and to measure the file name when padding it.
	 */
	private String encoding = "GBK";
	private HXConnetor hxConnetor;

	
	public HXConnetor getHxConnetor() {
		return hxConnetor;
	}

	public void setHxConnetor(HXConnetor hxConnetor) {
		this.hxConnetor = hxConnetor;
	}

	public void processSend(Map headMap, Map dataMap, MessageDefine messageDefine) throws Exception {
		DataMap datamap = (DataMap)dataMap;
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddhhmmss");
		String listName = getListName(messageDefine);
		int length = getListNameLength(messageDefine);
        if(StringUtil.hasText(listName)){
            // The name is "R", 14 timestamp digits and the list field's current value, so a value
            // of "ABC" gives an 18-character name.
            String fileName = "R"+sdf.format(new Date())+datamap.getElementValue(listName);
    		String filePath = file + fileName;
    		FileWriter fileWritter = null;
    		BufferedWriter bufferWritter = null;
    		try{
    			// The records come from "fileDatas", not from the list field itself; if that entry
    			// is missing, the loop throws and the catch below reports a write error.
    			DataList dataList = (DataList)datamap.get("fileDatas");
    			// This local File shadows the file field only inside the try; the upload call
    			// after the try uses the directory string.
    			File file = new File(filePath);
    			Trace.log("FORMAT", 3, "文件开始写入");
    			if (!file.exists()) {
    				file.createNewFile();
    			}
    			fileWritter = new FileWriter(file);
    			// Content goes through this writer in the configured encoding, and an existing
    			// file is truncated.
    			bufferWritter = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file),encoding)); 
    			// The records are framed by a BEGIN line and an END line, with no newline after
    			// END.
    			bufferWritter.append("BEGIN");
    			bufferWritter.append("\n");
    			for(int i=0;i<dataList.size();i++){
    				DataMap data = (DataMap)dataList.get(i);
    				Iterator<String> iterator  = data.keySet().iterator();
    				// Writes every value but the last, each followed by "|", in key set order, and
    				// null values become empty strings. A record with no keys makes the
    				// iterator.next below throw, which is reported as a write error.
    				for(int j=0;j<data.keySet().size()-1;j++){
    					String key = iterator.next();
    					Trace.log("FORMAT", 3, key);
    					bufferWritter.append(StringUtils.defaultString(data.getElementValue(key)));
    					bufferWritter.append("|");
    				}
    				// The last value gets no separator, and an empty or null last value becomes a
    				// single space; values 1, 2 and "" give the line "1|2| ".
    				String last = data.getElementValue(iterator.next());
    				if(last == null || last.equals("")){
    					bufferWritter.append(" ");
    				}else{
    					bufferWritter.append(last);
    				}
    				bufferWritter.append("\n");
    			}
    			bufferWritter.append("END");
    			bufferWritter.close();
    			fileWritter.close();
    			Trace.log("FORMAT", 3, "文件写入完毕");
    			// Padding happens after writing, so the file on disk keeps the unpadded name while
    			// the outgoing field carries the padded one.
    			fileName = toRigth(fileName, length);
    			datamap.setElementValue(listName,fileName);
	        }catch(Exception e){
	        	e.printStackTrace();
	        	IOUtils.closeQuietly(bufferWritter);
	        	IOUtils.closeQuietly(fileWritter);
	        	throw new GatewayBusinessException("写入文件错误");
	        }
    		System.out.println("开始向核心传送文件：：：：");
    		// The returned code is only printed.
    		int result =hxConnetor.upload(file, path);
    		System.out.println("传送文件结果：："+result);
        }
	}

	@Override
	public Object beforeSend(Object sendObj,DataMap headMap, DataMap dataMap, MessageDefine messageDefine)throws Exception{
		// With header maps {x=01} and {y=AB}, the message "BODY" becomes "01ABBODY"; within one
		// map the order is that of its values() iteration.
		if(headList != null){
			StringBuffer headStr = new StringBuffer();
			for(int i = 0;i < headList.size();i ++){
				for(String value : headList.get(i).values()){
					headStr.append(value);
				}
			}
			// The result is a String whatever type sendObj had, and a null sendObj becomes the
			// text "null" after the header.
			sendObj = headStr.toString()+sendObj;
		}
		return super.beforeSend(sendObj, headMap, dataMap, messageDefine);
	}
	
	

	@Override
	public void processReceive(DataMap headMap, DataMap dataMap)
			throws Exception {
		// Only logs the maps; the list file is handled by the overload that takes a MessageDefine.
		Trace.log("FORMAT", 0, "receive headMap:{};dataMap:{}", new Object[]{headMap,dataMap});
	}
	
	/**
	 * Each line of the file becomes one sub-map of the target DataList, and columns are matched to
	 * the define map's keys by position. Nothing happens when there is no "L" field, and an empty
	 * file adds no rows.
	 */
	public void processReceive(Map headMap, Map dataMap, MessageDefine messageDefine) throws BaseException {
		DataMap datamap = (DataMap)dataMap;
		String listName = getListName(messageDefine);
        if(StringUtil.hasText(listName)){
            String fileName = datamap.getElementValue(listName);
    		// getPath throws NullPointerException if path was never set.
    		String filePath = getPath()+fileName;	
    		BufferedReader br = null;
    		InputStream in = null;
    		try{
    			File iCollFile = new File(filePath);
    	        if(!iCollFile.exists()){
    	        	throw new GatewayBusinessException("核心返回循环域文件不存在["+filePath+"]");
    	        }
    	        in = new FileInputStream(iCollFile);
    	        br = new BufferedReader(new InputStreamReader(in,encoding));
    	        String rowStr = null;
    	        int line = 1;
    	        DataMap map = null;
    	        // Rows are appended to whatever the target list already holds.
    	        DataList dataList = (DataList)datamap.get(listName.replace(COLLFIELD_SUFFIX, ""));
    	        DataMap defineMap = dataList.getDefineMap();
				while ((rowStr = br.readLine()) != null){
					Trace.log("FORMAT", 3, "第[{}]条记录:{}", new Object[]{line,rowStr});
			        map = dataList.createSubDataMap();
					int columnNum = 0;
			    	Iterator<String> iterator = defineMap.keySet().iterator();
			    	// The pattern is escaped because split takes a regex. Trailing empty fields
			    	// are kept (limit -1), so a line ending in "|" has an empty last field.
			    	String[] fields = rowStr.split(FIELDSEPERATOR, -1);
			    	// With define keys a, b and c, the line "1||3" passes with b empty, while
			    	// "1|2" fails the whole read.
			    	if(defineMap.keySet().size() != fields.length){
			    		throw new GatewayBusinessException("读取核心循环域行字段数与定义字段数不一致");
			    	}
			    	while(iterator.hasNext()){
			    		String key = iterator.next();
			    		map.put(key, new DataField(key,fields[columnNum]));
			    		columnNum++;
			    	}
			    	dataList.add(map);
					line++;
				}
    		
    			
    		}catch(BaseException e){
    			throw e;
    		}catch(Exception e){
    			Trace.log("FORMAT", 3, "处理核心返回循环域文件出错:",e);
    			throw new GatewayBusinessException(e);
    		}finally{
    			// Close errors are only logged, so they do not replace an exception from the try.
    			try{
	    			if(br != null){
	    				br.close();
	    			}
	    			if(in != null){
	    				in.close();
	    			}
    			}catch(Exception e){
    				Trace.log("FORMAT", 3, "BufferedReader Close Error:",e);
    			}
    		}
        }
		
	}
	
	/**
	 * Returns the name of the first MsgField of type "L" in the element map's iteration order, or
	 * null when there is none; both processSend and processReceive skip their work on null.
	 */
	private String getListName(MessageDefine messageDefine){
		Iterator<Map.Entry<String,DataElement>> elementIter = messageDefine.getElementMap().entrySet().iterator();
		while(elementIter.hasNext()){
			Map.Entry<String,DataElement> elementEntry = elementIter.next();
			DataElement defineElement = elementEntry.getValue();
			if(defineElement instanceof MsgField){
				MsgField msgField = (MsgField)defineElement;
				if("L".equals(msgField.getType())){
					return msgField.getName();
				}
			}
		}
		return null;
	}
	
	/**
	 * Like getListName, this skips elements that are not plain fields (lists, groups). It
	 * returns 0 when no "L" field exists.
	 */
	private int getListNameLength(MessageDefine messageDefine){
		// Walks the same order as getListName, so the length belongs to the field whose name that
		// method returns.
		Iterator<Map.Entry<String,DataElement>> elementIter = messageDefine.getElementMap().entrySet().iterator();
		while(elementIter.hasNext()){
			Map.Entry<String,DataElement> elementEntry = elementIter.next();
			DataElement defineElement = elementEntry.getValue();
			if(!(defineElement instanceof MsgField)){
				continue;
			}
			MsgField msgField = (MsgField)defineElement;
			if("L".equals(msgField.getType())){
				return msgField.getIntLength();
			}
		}
		return 0;
	}

	
	/**
	 * Right-pads text with spaces up to length, as measured by StringUtil.getStringLen in the
	 * configured encoding, and never cuts it. An 18-unit name with length 20 gets two spaces; with
	 * length 0, as when no "L" field exists, nothing is added.
	 */
	private String toRigth(String text,int length){
		StringBuffer str = new StringBuffer();
		int textLen =StringUtil.getStringLen(text,encoding);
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
		// The slash is added once and stored back, so later reads of the field also see it.
		if(!path.endsWith("/")){
			path = path + "/";
		}
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}
	
	

	public String getFile() {
		return file;
	}

	public void setFile(String file) {
		this.file = file;
	}

	public String getEncoding() {
		return encoding;
	}

	public void setEncoding(String encoding) {
		this.encoding = encoding;
	}
}
