/*
 * Supplies text content for FastDFS uploads, either random or given, together with its byte size,
 * a fixed extension "text", and streams or bytes encoded in Config.DEFAULT_CHARSET.
 */
package com.tellelio.chbank.fastdfs.util;

import java.io.InputStream;

import org.apache.commons.lang3.RandomStringUtils;

/**
 * 文件内容由随机字符串组成
 */
public class RandomTextFile {

    private String text;

    private InputStream inputStream;

    private long fileSize;
    private String fileExtName = "text";

    public RandomTextFile() {
        // Builds 30 characters, each drawn from the given character set.
        text = RandomStringUtils.random(30, "762830abdcefghijklmnopqrstuvwxyz0991822-");
        // The size is counted in encoded bytes, not characters, so it matches what getInputStream
        // yields.
        fileSize = TestUtils.getTextLength(text);
    }
    
    public RandomTextFile(String text) {
    	 this.text = text;
         fileSize = TestUtils.getTextLength(text);
    }

    public String getText() {
        return text;
    }

    public InputStream getInputStream() {
        // Each call builds a fresh stream over the text and replaces the one kept in the field.
        inputStream = TestUtils.getTextInputStream(text);
        return inputStream;
    }

    public long getFileSize() {
        return fileSize;
    }

    public String getFileExtName() {
        return fileExtName;
    }

    public byte[] toByte(){
        return text.getBytes(Config.DEFAULT_CHARSET);
    }
}
