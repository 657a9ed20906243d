/*
 * Shared string keys, return codes and fixed channel identifiers; DUBBO_ACTION and
 * DEFAULT_RETURN_VALUE are used by the error code loader to pick its action bean and to judge
 * success.
 */
package com.tellelio.chbank.common;

public class Constance {
	
//	配置信息
	public static final String DUBBO_ACTION = "dubboFlowAction";// dubbo远程bean查询链接
	public static final String HYSTRIX_DUBBO_ACTION = "hystrixDubboFlowAction";// dubbo远程bean查询链接

	//通讯返回码
	public static final String BLEC0003 = "BLEC0003";//超时
	public static final String BLEC0004 = "BLEC0004";//未知错误
	public static final String BLEC0005 = "BLEC0005";//异常

	// 配置信息
	public static final String GATEWAY_ACTION = "messageCommAction";// 网关通讯访问

	//密码键盘参数
	public static final String PWDARRAY = "pwdArray";
	public static final String PWDARRAY_KEY = "pwdArrayKey";
	public static final String PWDRANDOMNUM = "pwdRandomNum";

	public static final String SYSTEM_CODE = "CCB";//应用渠道码

	public static final String USER_ID = "EBANK001";
	public static final String BRANCH_ID = "999999";



	/**
	 * The error code loader reads rows only when action.execute returns exactly this value.
	 */
	public static final int DEFAULT_RETURN_VALUE = 0;
}
