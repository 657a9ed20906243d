package com.tellelio.chbank.bean;

import java.io.Serializable;

/**
 * Holds a transaction code and id with its current and last access times.
 */
public class TransInfo implements Serializable {
	
	private String transCode;//交易码
	private String   transId;//交易流水
	private long currentAccessTime;//当前访问时间
	/**
	 * Stays 0 until setLastAccessTime is called; the constructor never sets it.
	 */
	private long lastAccessTime = 0l;//上次访问时间
	
	/**
	 * Sets only code, id and current access time; the last access time keeps its default of 0.
	 */
	public  TransInfo (String transCode,String   transId,long currentAccessTime){
		this.transCode = transCode;
		this.transId = transId;
		this.currentAccessTime = currentAccessTime;
		
	}
	
	
	/**
	 * @return the transId
	 */
	public String getTransId() {
		return transId;
	}
	/**
	 * @param transId the transId to set
	 */
	public void setTransId(String transId) {
		this.transId = transId;
	}
	/**
	 * @return the currentAccessTime
	 */
	public long getCurrentAccessTime() {
		return currentAccessTime;
	}
	/**
	 * @param currentAccessTime the currentAccessTime to set
	 */
	public void setCurrentAccessTime(long currentAccessTime) {
		this.currentAccessTime = currentAccessTime;
	}
	/**
	 * @return the lastAccessTime
	 */
	public long getLastAccessTime() {
		return lastAccessTime;
	}
	/**
	 * @param lastAccessTime the lastAccessTime to set
	 */
	public void setLastAccessTime(long lastAccessTime) {
		this.lastAccessTime = lastAccessTime;
	}
	/**
	 * @return the transCode
	 */
	public String getTransCode() {
		return transCode;
	}


	/**
	 * @param transCode the transCode to set
	 */
	public void setTransCode(String transCode) {
		this.transCode = transCode;
	}

	
}
