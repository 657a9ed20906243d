/*
 * Static helpers that turn a string into an encoded stream or byte count, and a classpath resource
 * into a File or stream.
 */
package com.tellelio.chbank.fastdfs.util;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.net.URL;

/**
 * 获取测试数据工具
 */
public class TestUtils {
    
    /**
     * Private so the class cannot be instantiated.
     */
    private TestUtils() {
        
    }

    public static InputStream getTextInputStream(String text) {
        return new ByteArrayInputStream(text.getBytes(Config.DEFAULT_CHARSET));
    }

    /**
     * 获取文本字节数
     */
    public static long getTextLength(String text) {
        return text.getBytes(Config.DEFAULT_CHARSET).length;
    }

    public static InputStream getFileInputStream(String path)
            throws FileNotFoundException {
        return new FileInputStream(getFile(path));
    }

    public static File getFile(String path) {
        // Resolves path against the classpath relative to this class's package unless it starts
        // with "/"; a missing resource gives a null URL, and the next line then throws
        // NullPointerException.
        URL url = TestUtils.class.getResource(path);
        return new File(url.getFile());
    }
}
