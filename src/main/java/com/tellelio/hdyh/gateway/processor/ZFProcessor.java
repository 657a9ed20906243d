/*
 * Builds a flat "name;value;" parameter string and a file flag for a payment call, and parses a
 * framed, pipe-delimited reply into the "dataList" DataList when that flag is "1". processSend
 * reads the send definition registered for the transaction code and skips names listed in the
 * system configuration's blogicDefautlParams. It stores the result in headMap as bodyParams and
 * isFile. afterReceive reads the same isFile default, turns the rows between BEGIN and END into
 * sub-maps, and replaces the reply with a wrapper around the list's JSON before calling the
 * superclass. beforeSend and processReceive only delegate.
 */
package com.tellelio.hdyh.gateway.processor;

import com.tellelio.core.base.SystemConf;
import com.tellelio.core.data.DataElement;
import com.tellelio.core.data.DataField;
import com.tellelio.core.data.DataList;
import com.tellelio.core.data.DataMap;
import com.tellelio.core.exception.ElementNotFoundException;
import com.tellelio.core.log.Trace;
import com.tellelio.core.util.SpringContextsUtil;
import com.tellelio.core.util.StringUtil;
import com.tellelio.gateway.bean.MessageDefine;
import com.tellelio.gateway.processor.AbstractProcessor;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class ZFProcessor extends AbstractProcessor{
	private SystemConf systemConf;

	public SystemConf getSystemConf() {
		return systemConf;
	}

	public void setSystemConf(SystemConf systemConf) {
		this.systemConf = systemConf;
	}

	@Override
	public void processSend(DataMap headMap, DataMap dataMap) throws Exception{
		String tranCode = StringUtil.getValue(headMap.get("transCode"));
		// The bean name is the transCode followed by "_send", so headMap must hold transCode.
		MessageDefine define = (MessageDefine) SpringContextsUtil.getBean(tranCode+"_send");
		Map<String, DataElement> elementMap = define.getElementMap();
		Set<String> elementNames = elementMap.keySet();
		StringBuffer bodyParams = new StringBuffer("");
		Map<String, String> blogicDefautlParams = (Map<String, String>) systemConf.getConfMap().get("blogicDefautlParams");
		Set<String> keySet = blogicDefautlParams.keySet();
		// Names follow the element map's key set order; elements acct=001 and amt=5 give
		// "acct;001;amt;5;", and a null value appears as the text "null".
		for(String key:elementNames){
			if(keySet.contains(key)){
				continue;
			}
			String value=dataMap.getElementValue(key);
			bodyParams.append(key).append(";").append(value).append(";");
		}
		String isFile = "";
		// isFile is the element's default value, not data sent by the caller; without an isFile
		// element it stays empty and only a log line is written.
		try{
			 isFile = dataMap.getElementDefaultValue("isFile");
		}catch(ElementNotFoundException e){
			Trace.log("ACTION", 1, "支付非文件接口不能定义isFile！");
		}
		
		headMap.put("bodyParams", bodyParams.toString());
		headMap.put("isFile", isFile);
		
	}
	
	@Override
	public Object beforeSend(Object sendObj, DataMap headMap, DataMap dataMap,
			MessageDefine messageDefine) throws Exception{
		
		return super.beforeSend(sendObj, headMap, dataMap, messageDefine);
	}
	
	@Override
	public String afterReceive(String recMsg, DataMap headMap,
			DataMap dataMap, MessageDefine messageDefine) throws Exception {
		
		String isFile = "";
		try{
			 isFile = dataMap.getElementDefaultValue("isFile");
		}catch(ElementNotFoundException e){
			Trace.log("ACTION", 1, "支付非文件接口不能定义isFile！");
		}
		
		if("1".equals(isFile)){
			DataList dataList = (DataList)dataMap.get("dataList");
			DataMap listDatamap = dataList.getDefineMap();
			
			// The reply is trimmed first, so blank lines around the frame are ignored; a valid
			// reply needs at least BEGIN, one more line and END.
			String [] datasArr = recMsg.trim().split("\n");
			
			
			if(datasArr.length<3 || (!"BEGIN".equals(datasArr[0]) || !"END".equals(datasArr[datasArr.length-1]))){
				dataMap.put("errorCode", new DataField("errorCode","9999"));
				dataMap.put("errorMsg", new DataField("errorMsg","支付返回文件格式不正确"));
				throw new Exception("支付返回文件格式不正确");
			}
			
			
			// Rows start at index 2, so the line right after BEGIN is never stored;
			// "BEGIN\nH\nA|B\nEND" yields one row, and a reply of exactly three lines yields none.
			for(int i=2;i<datasArr.length-1;i++){
				// Without a limit, split drops trailing empty fields, and the loop below fills
				// missing columns with "". With define keys x, y and z, the row "A|B||" sets x=A,
				// y=B and z to empty, and extra columns are ignored.
				String [] datas = datasArr[i].trim().split("\\|");
				DataMap map = dataList.createSubDataMap();
				Iterator<String> iterator  = listDatamap.keySet().iterator();
				int columnNum = 0;
				while(iterator.hasNext()){
					String key = iterator.next();
					if(columnNum < datas.length){
						map.put(key, new DataField(key,datas[columnNum]));
					}else{
						map.put(key, new DataField(key,""));
					}
					
					columnNum++;
				}
				dataList.add(map);
			}
			
			// The raw file text is replaced by this wrapper around the list's JSON before it is
			// passed on.
			recMsg = "{dataList:"+dataList.toJSON()+"}";
		}
		return super.afterReceive(recMsg, headMap, dataMap, messageDefine);
	}
	
	
	
	
	@Override
	public void processReceive(DataMap headMap, DataMap dataMap)
			throws Exception {
		super.processReceive(headMap, dataMap);
	}

}
