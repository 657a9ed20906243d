/*
 * Talks to a host system through a native library loaded with JNA, sending GBK-encoded messages
 * and calling its password and file-transfer routines. init must run first, because it is what
 * loads the library.
 */
package com.tellelio.chbank.gateway.connetor;

import com.tellelio.chbank.gateway.libxycom.Libxycom;
import com.tellelio.core.base.SystemConf;
import com.tellelio.core.log.Trace;
import com.tellelio.gateway.connector.AbstractTcpConnector;
import com.tellelio.gateway.exception.GatewayBusinessException;
import com.sun.jna.Native;

import java.util.Map;

public class HXConnetor extends  AbstractTcpConnector{
	/**
	 * Null until init runs; before that, every native call throws NullPointerException, which the
	 * methods wrap in GatewayBusinessException.
	 */
	private Libxycom libxycom;
	public SystemConf systemConf;
	private String encode = "GBK";
	private String soPath = "WEB-INF/lib/libxycom.so";
	private String host = "cib00";
	private int timeOut = 60000;
	
	public HXConnetor(SystemConf systemConf){
		this.systemConf=systemConf;
	}
	
	@Override
	public String sendAndReceive(Object sendData) throws GatewayBusinessException {
		// One 8192-byte array serves as both request and reply buffer, so an encoded request
		// longer than 8192 bytes makes arraycopy throw.
		byte[] receiveMsgs = new byte[8192];
		String receiveMsg ="";
		try {
			String sData = (String) sendData;
			Trace.log("CONNECT", 1, "send message's;{}", new Object[]{sData});
			System.arraycopy(sData.getBytes(encode), 0, receiveMsgs, 0, sData.getBytes(encode).length);
			// The send takes the inherited ip and the length of the encoded request.
			int result = libxycom.SendHostMsg(ip, receiveMsgs, sData.getBytes(encode).length);
			Trace.log("CONNECT", 1,"调用核心结果:{}", new Object[]{result});
			// Any nonzero return counts as failure, and the catch below rethrows it as a new
			// GatewayBusinessException.
			if(result!=0){
				throw new GatewayBusinessException("9999","调用核心通信异常！");
			}
			// The whole 8192-byte buffer is decoded, so unused tail bytes are part of the string.
			receiveMsg = new String(receiveMsgs,encode);
			Trace.log("CONNECT", 1,"receive Msg's :{}", new Object[]{receiveMsg});
		}catch(Exception e ){
			throw new GatewayBusinessException("调用核心通信异常！",e);
		}

		return receiveMsg;
	}
	public String cryp(String pswd) throws GatewayBusinessException{
		try{
			// The native routine is given a 16-byte output array, which is decoded with the
			// platform charset and then trimmed.
			byte[] mpswd=new byte [16];
			// iRet is only logged and never checked.
			int iRet = libxycom.cryp(pswd,mpswd);
			Trace.log("CONNECT", 0,"调用cryp接口 返回:{}", new Object[]{iRet});
			return new String(mpswd).trim();
			
		}catch(Exception e){
			Trace.log("CONNECT", 0,"调用加密接口异常!",e);
			throw new GatewayBusinessException("调用核心加密接口异常！",e);
		}
	}
	
	public String despswd(String pswd) throws GatewayBusinessException{
		try{
			// The appended NUL ends the string for the native side; the result is read back from
			// this same array afterwards.
			byte[] mpswd=pswd.concat("\0").getBytes();
			int iRet = libxycom.despswd(mpswd);
			Trace.log("CONNECT", 0,"调用despswd接口 返回:{}", new Object[]{iRet});
			return new String(mpswd).trim();
			
		}catch(Exception e){
			Trace.log("CONNECT", 0,"调用加密接口异常!",e);
			throw new GatewayBusinessException("调用核心加密接口异常！",e);
		}
	}
	
	public int upload(String sLocalFile,String sRemoteFile) throws GatewayBusinessException{
		try{
			Trace.log("CONNECT", 0,"上送文件名:{}", new Object[]{sRemoteFile});
			// Both transfers go to the fixed host name in the host field, which has no setter.
			int iRet = libxycom.sendfile(host,sLocalFile,sRemoteFile);
			Trace.log("CONNECT", 0,"调用sendfile接口 返回:{}", new Object[]{iRet});
			return iRet;
				
		}catch (Exception e){
			Trace.log("CONNECT", 0,"上送文件异常异常!",e);
			throw new GatewayBusinessException("上送文件异常异常!",e);
		}
	}
	
	public int download(String sLocalFile,String sRemoteFile) throws GatewayBusinessException{
		try{
			Trace.log("CONNECT", 0,"下载文件名:{}", new Object[]{sRemoteFile});
			int iRet = libxycom.getfile(host,sLocalFile,sRemoteFile);
			// The log names sendfile even though this method calls getfile.
			Trace.log("CONNECT", 0,"调用sendfile接口 返回:{}", new Object[]{iRet});
			return iRet;		
		}catch (Exception e){
			Trace.log("CONNECT", 0,"下载文件异常!",e);
			throw new GatewayBusinessException("下载文件异常异常!",e);
		}
	}
	
	public String getEncode() {
		return encode;
	}

	public void setEncode(String encode) {
		this.encode = encode;
	}

	/**
	 * The header map is ignored, and the send goes straight to the single-argument version.
	 */
	public Object sendAndReceive(Object sendData, Map headMap)throws Exception {
		return this.sendAndReceive(sendData);
	}
    public int getTimeOut(){		
    	return this.timeOut;		
    }  
	
	public void setTimeOut(int timeOut){		
		this.timeOut=timeOut;		
		}
	 public void init() throws Exception {  
		 // The web root path is joined directly to soPath, so it needs a trailing separator.
		 libxycom = Native.loadLibrary(systemConf.getWebRootPath()+soPath, Libxycom.class);
	       
	 }  

	public String getSoPath() {
		return soPath;
	}

	public void setSoPath(String soPath) {
		this.soPath = soPath;
	}

}
