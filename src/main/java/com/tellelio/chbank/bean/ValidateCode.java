package com.tellelio.chbank.bean;

import com.tellelio.core.session.SessionInfo;

import java.util.HashMap;

public class ValidateCode extends SessionInfo {
	

	/**
	 * Expiry in seconds; getValue divides the elapsed milliseconds by 1000 before comparing.
	 */
	private long timeOut = 300;
	
	//key:名称，code：验证码。createTime：创建时间
	  HashMap<String,HashMap<String,String>> codes = new HashMap<String, HashMap<String,String>>();
  
	  /**
	   * 存放验证码
	   * @param key
	   * @param value
	   */
	  public void putValue(String key,String value){
		  HashMap<String, String> map = new HashMap<String, String>();
		  map.put("code", value);
		  map.put("createTime", String.valueOf(System.currentTimeMillis()));
		  // Replaces any earlier code for the same key and restarts its clock.
		  codes.put(key, map);
	  }
	  
	  /**
	   * 读取验证码
	   * @param key
	   * @return
	   */
	  public String getValue(String key){
		  HashMap<String, String>map = codes.get(key);
		  if (map != null && map.size() > 0) {
			  long timeLength = (System.currentTimeMillis() -  Long.valueOf(map.get("createTime")));
			  // Integer division truncates, so with timeOut 300 a code 299.9 s old is still
			  // returned, while at 300 s it is expired.
			  if ((timeLength / 1000)  - timeOut < 0 ) {//未过期
				 return map.get("code");
			  }
		}
		  // A missing or expired code gives an empty string, never null; expired entries stay in
		  // codes until removeValue.
		  return "";
	  }
	  
	  public HashMap<String, String> removeValue(String key){
		return codes.remove(key);
	  }
	  
	/**
	 * @return the codes
	 */
	public HashMap<String, HashMap<String, String>> getCodes() {
		return codes;
	}

	/**
	 * @param codes the codes to set
	 */
	public void setCodes(HashMap<String, HashMap<String, String>> codes) {
		this.codes = codes;
	}

	/**
	 * @return the timeOut
	 */
	public long getTimeOut() {
		return timeOut;
	}

	/**
	 * @param timeOut the timeOut to set
	 */
	public void setTimeOut(long timeOut) {
		this.timeOut = timeOut;
	}
	  
}
