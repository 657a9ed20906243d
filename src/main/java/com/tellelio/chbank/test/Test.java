/*
 * Reads a fixed local text file as GBK, line by line, joining the lines with newlines, and prints
 * the result. If the file is missing or unreadable, it prints a short message instead.
 */
package com.tellelio.chbank.test;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;

public class Test {
	
	static Init init = new Init();

	public static void main(String[] args) {
		FileInputStream fis = null; 
		InputStreamReader isr = null; 
		BufferedReader br = null;
		try { 
			String line = "" ; 
			String content = "" ; 
			fis = new FileInputStream("E:/ppsfile/ckcpdhb.20160926.unl.00");
			isr = new InputStreamReader(fis,"gbk");
			br = new BufferedReader(isr);
			while((line=br.readLine())!=null){
				content +=line+"\n"; 
			}
			System.out.println(content); 
		}catch (FileNotFoundException e) {
			System.out.println("找不到指定文件"); 
		}catch (IOException e) {
			System.out.println("读取文件失败"); 
		} finally {
			// Readers are closed outermost first; if one close throws, the trace is printed and
			// the closes after it are skipped.
			try {
				if (br != null) {
					br.close();
				}
				if (isr != null) {
					isr.close();
				}
				if (fis != null) {
					fis.close(); 
				}
			} catch (IOException e) { 
				e.printStackTrace(); 
			}
		}
		
		

	}

}
