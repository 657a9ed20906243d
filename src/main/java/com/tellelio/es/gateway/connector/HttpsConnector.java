/*
 * Sends request messages over HTTPS, either through configured HttpsConnect objects or through the
 * OpenSDK gateway. The one-argument sendAndReceive borrows a connection from getIdleConnect and
 * returns it through releaseConnect in a finally block. getIdleConnect configures each new
 * connection from this class's fields plus the inherited url, encoding, method and timeout
 * settings. With a negative maxSize every call builds a fresh connection that is never pooled;
 * otherwise connections are reused from poolList, added until maxSize is reached, and callers wait
 * on the connector's monitor until releaseConnect notifies them. The two-argument overload skips
 * the pool and calls OpenSDK with a body parsed from the header map.
 */
package com.tellelio.es.gateway.connector;

import com.cib.fintech.dfp.open.sdk.OpenSDK;
import com.cib.fintech.dfp.open.sdk.enums.ReqMethodEnum;
import com.tellelio.core.data.DataMap;
import com.tellelio.core.log.Trace;
import com.tellelio.core.util.StringUtil;
import com.tellelio.es.gateway.connector.connect.HttpsConnect;
import com.tellelio.gateway.connector.connect.IConnect;
import com.tellelio.gateway.exception.GatewayConnectException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HttpsConnector extends AbstractHttpsConnector{

	/**
	 * Shared by reference with every HttpsConnect that getIdleConnect creates.
	 */
	private Map<String, String> headMap;// 请求头参数
	private int readTimeOut = 60000;// 连接读取超时时间
	private boolean proxyAuthor;// 代理认证
	private String proxyIP;// 代理ip
	private int proxyPort = -1;// 代理端口
	private String proxyUser;// 代理用户名
	private String proxyPwd;// 代理密码
	/**
	 * Counts borrowed connections, pooled or not; getIdleConnect increments it and releaseConnect
	 * decrements it.
	 */
	private int currSize = 0;// 当前连接数
	private int maxSize = -1;// 最大连接数,<0表示无限制
	/**
	 * In getIdleConnect a negative value fails at once with the "unavailable" message, and zero
	 * fails at once with the timeout message, because any elapsed time is >= 0.
	 */
	private int waitIdleTimeOut = 60 * 1000;// 等待空闲连接时间,无可用连接且达到最大连接时等待时间,<=0表示无等待
	/**
	 * Filled only when maxSize >= 0; never shrinks.
	 */
	private List<IConnect> poolList = new ArrayList<IConnect>();
	/**
	 * When false, the transCode from the header map selects a uriMap entry that is appended to
	 * url.
	 */
	private boolean fullUrl = true;
	private String uriSuffix = "";
	private String contentType = "text/html";
	/**
	 * Maps a transCode to a URI path; the overload also passes this value to OpenSDK as the
	 * gateway path.
	 */
	private Map<String, String> uriMap;

	
	public Map<String, String> getUriMap() {
		return uriMap;
	}

	public void setUriMap(Map<String, String> uriMap) {
		this.uriMap = uriMap;
	}

	public void init() throws Exception {

	}
	/**
	 * 发送并接收信息
	 * 
	 * @param message:待发送数据
	 * @return Object:接收数据
	 */
	public Object sendAndReceive(Object message) throws Exception {
		// Marks the connection in use, so it must reach releaseConnect below or a pool slot stays
		// taken.
		IConnect conn = getIdleConnect();
		try {
			return conn.sendAndReceive(message);
		} catch (Exception e) {
			throw e;
		} finally {
			// Runs on success and failure alike, freeing the slot and waking threads waiting in
			// getIdleConnect.
			releaseConnect(conn);
		}
	}
	
	/**
	 * 重载 调用 OpenSDK
	 * 发送并接收信息
	 * 
	 * @param message:待发送数据
	 * @return Object:接收数据
	 */
	public Object sendAndReceive(Object message, Map headMap) throws Exception {
	    // tranCode is read from headMap only when fullUrl is false; otherwise it stays empty and
	    // is still used as the uriMap key for the gateway path.
	    String tranCode="";
		String url=this.url;
		if(!this.isFullUrl()){
			tranCode = StringUtil.getValue(headMap.get("transCode"));
			url=this.url+uriMap.get(tranCode)+uriSuffix;
		}
		
		// headMap must be a DataMap; bodyParams holds alternating keys and values separated by
		// semicolons.
		String bodyParams = ((DataMap)headMap).getElementValue("bodyParams");
		
		String[] datas = bodyParams.split(";");
		Map<String,String> body = new HashMap<String,String> ();
		Trace.log("ACTION", 1, "调用支付接口请求数据："+bodyParams);
		// Pairs tokens two at a time: "a;1;b;2" gives {a=1, b=2}, while "a;1;b" gives {a=1}
		// because the break drops the unpaired last key.
		for(int i=0;i<datas.length;i+=2){
			if(i+1 == datas.length)break;
			body.put(datas[i], datas[i+1]);
		}
		
		String isFile = ((DataMap)headMap).getElementValue("isFile");
		
		String response = "";
		
		//是否是文件
		if("1".equals(isFile)) {
			// File requests go out as GET and ordinary ones as POST, with the body map in a
			// different argument position for each.
			response = OpenSDK.gateway(uriMap.get(tranCode), ReqMethodEnum.GET, null, body, null);
		}else {
			response = OpenSDK.gateway(uriMap.get(tranCode), ReqMethodEnum.POST, null, null, body);
			 Trace.log("ACTION", 1, "支付接口返回结果："+response.toString());
		}

		 //移除isFile	
		headMap.remove("isFile");	
		headMap.remove("bodyParams");	
		return response;
	}
	
	/**
	 * The monitor is held throughout, and wait() below releases it so releaseConnect can run.
	 */
	protected synchronized IConnect getIdleConnect() throws Exception {
		if (maxSize < 0) {
			HttpsConnect connect = new HttpsConnect();
			connect.setUrl(url);
			connect.setEncoding(encoding);
			connect.setHeadMap(headMap);
			connect.setMethod(method);
			connect.setConnectTimeOut(connectTimeOut);
			connect.setReadTimeOut(readTimeOut);
			connect.setProxyAuthor(proxyAuthor);
			connect.setProxyIP(proxyIP);
			connect.setProxyPort(proxyPort);
			connect.setProxyUser(proxyUser);
			connect.setProxyPwd(proxyPwd);
			connect.setInUse(true);
			connect.setContentType(contentType);
			connect.setURLEncoderFlag(URLEncoderFlag);
			connect
					.setURLEncoderEncoding(StringUtil
							.hasText(URLEncoderEncoding) ? URLEncoderEncoding
							: encoding);
			// This connection is not added to poolList, so only the counter records it.
			currSize++;
			return connect;
		} else {
			long beginTime = System.currentTimeMillis();
			while (true) {
				// Returns the first idle pooled connection, marking it in use while the lock is
				// still held.
				for (int i = 0; i < poolList.size(); i++) {
					IConnect conn = poolList.get(i);
					if (!conn.isInUse()) {
						conn.setInUse(true);
						currSize++;
						return conn;
					}
				}
				// Grows the pool by one when every existing connection is busy and the cap allows
				// it.
				if (poolList.size() < maxSize) {
					HttpsConnect connect = new HttpsConnect();
					connect.setUrl(url);
					connect.setEncoding(encoding);
					connect.setHeadMap(headMap);
					connect.setMethod(method);
					connect.setConnectTimeOut(connectTimeOut);
					connect.setReadTimeOut(readTimeOut);
					connect.setProxyAuthor(proxyAuthor);
					connect.setProxyIP(proxyIP);
					connect.setProxyPort(proxyPort);
					connect.setProxyUser(proxyUser);
					connect.setProxyPwd(proxyPwd);
					connect.setInUse(true);
					connect.setContentType(contentType);
					connect.setURLEncoderFlag(URLEncoderFlag);
					connect
							.setURLEncoderEncoding(StringUtil
									.hasText(URLEncoderEncoding) ? URLEncoderEncoding
									: encoding);
					poolList.add(connect);
					currSize++;
					return connect;
				}

				if (waitIdleTimeOut < 0){
					throw new GatewayConnectException(
							"All connections are unavailable for [" + url
									+ "]!");
				}
				long currTime = System.currentTimeMillis();
				long waitTime = (currTime - beginTime);
				// Elapsed time is measured from the first attempt, so repeated wake-ups share one
				// waitIdleTimeOut budget.
				if (waitTime >= waitIdleTimeOut) {
					throw new GatewayConnectException(
							"TimeOut to get connect! The waitTime=" + waitTime
									+ "ms!");
				} else {
					Trace.logDebug("CONNECT", "wait time:{}/{}",
							new Object[] { waitTime, waitIdleTimeOut });
					// Has no timeout, so the elapsed time is checked again only after
					// releaseConnect calls notifyAll.
					this.wait();
				}
			}
		}
	}

	/**
	 * Also used for connections that were never pooled; flagging them idle has no effect on
	 * poolList.
	 */
	protected synchronized void releaseConnect(IConnect conn) {
		conn.setInUse(false);
		currSize--;
		this.notifyAll();
	}

	public Map<String, String> getHeadMap() {
		return headMap;
	}

	public void setHeadMap(Map<String, String> headMap) {
		this.headMap = headMap;
	}

	public int getReadTimeOut() {
		return readTimeOut;
	}

	public void setReadTimeOut(int readTimeOut) {
		this.readTimeOut = readTimeOut;
	}

	public boolean isProxyAuthor() {
		return proxyAuthor;
	}

	public void setProxyAuthor(boolean proxyAuthor) {
		this.proxyAuthor = proxyAuthor;
	}

	public String getProxyIP() {
		return proxyIP;
	}

	public void setProxyIP(String proxyIP) {
		this.proxyIP = proxyIP;
	}

	public int getProxyPort() {
		return proxyPort;
	}

	public void setProxyPort(int proxyPort) {
		this.proxyPort = proxyPort;
	}

	public String getProxyUser() {
		return proxyUser;
	}

	public void setProxyUser(String proxyUser) {
		this.proxyUser = proxyUser;
	}

	public String getProxyPwd() {
		return proxyPwd;
	}

	public void setProxyPwd(String proxyPwd) {
		this.proxyPwd = proxyPwd;
	}

	public int getCurrSize() {
		return currSize;
	}

	public void setCurrSize(int currSize) {
		this.currSize = currSize;
	}

	public int getMaxSize() {
		return maxSize;
	}

	public void setMaxSize(int maxSize) {
		this.maxSize = maxSize;
	}

	public int getWaitIdleTimeOut() {
		return waitIdleTimeOut;
	}

	public void setWaitIdleTimeOut(int waitIdleTimeOut) {
		this.waitIdleTimeOut = waitIdleTimeOut;
	}

	public boolean isFullUrl() {
		return fullUrl;
	}

	public void setFullUrl(boolean fullUrl) {
		this.fullUrl = fullUrl;
	}

	public String getUriSuffix() {
		return uriSuffix;
	}

	public void setUriSuffix(String uriSuffix) {
		this.uriSuffix = uriSuffix;
	}

	public String getContentType() {
		return contentType;
	}

	public void setContentType(String contentType) {
		this.contentType = contentType;
	}

}
