package com.tellelio.chbank.fastdfs.util;

import java.nio.charset.Charset;

/**
 * FastDFS测试数据配置
 */
public class Config {

	/** 文本内容的字符集 */
	public static final Charset DEFAULT_CHARSET = Charset.forName("UTF-8");
}
