/*
 * Mutable static settings for a paperless HTTP servlet; url is built once when the class loads, so
 * later changes to host, port or protocol do not change it.
 */
package com.tellelio.chbank.bean;

/**
 * <code>public class PaperlessConfig</code>
 * 类型描述：无纸化相关参数配置类 (弃用)
 */
@Deprecated
public class PaperlessConfig {
	
	public static String host =  "10.120.251.7";
	public static String port = "8086";
	public static String protocol = "http://";
    public static String url = protocol + host  + ":"+ port + "/PaperlessServer/PaperlessServlet";
    public static String operatorCode = "chbankebank";
    public static String channelCode = "ebank";


}
