/*
 * Handles a multipart upload in preHandle and saves each file part with an extension taken from a
 * configurable fileType, which defaults to "xls". Configuration comes from the interceptor
 * attributes, with the save root resolved through CommonPropsUtil and validated by
 * checkParamsField, which also creates the root directory. Commons FileUpload then parses the
 * request, buffering large parts in a "temp" directory under the root. Form fields are copied into
 * the context's data map. Each file is written to a per-day subdirectory under a timestamped
 * random name, its location is recorded under several data-map keys, and checkFileType deletes it
 * and raises an error if its content does not match fileType.
 */
package com.tellelio.chbank.interceptor;

import com.tellelio.chbank.util.CommonPropsUtil;
import com.tellelio.chbank.util.FileTypeChecker;
import com.tellelio.core.context.IContext;
import com.tellelio.core.exception.BaseException;
import com.tellelio.core.log.Trace;
import com.tellelio.core.util.StringUtil;
import com.tellelio.web.interceptor.IFPInterceptorAdapter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUploadBase;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.commons.lang.StringUtils;

/**
* 上传文件的拦截器
* @ClassName ExeclFileUpLoadInterceptor
*/
public class ExeclFileUpLoadInterceptor extends IFPInterceptorAdapter {
	
	/**
	 * Character pool for generateString; indices are drawn from 0 up to NUMBERCHAR.length() - 1.
	 */
	public static final String ALLCHAR = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ";    
	
    public static final String NUMBERCHAR = "0123456789";
    
    public static final String NULL_STRING = "";
	
	/**
	 * The configuration must be resolved and validated before the body is parsed. Any failure
	 * throws, and true is returned only after every file part has been written and type-checked.
	 */
	public boolean preHandle(HttpServletRequest request,
			HttpServletResponse response, Object context) throws Exception {
		IContext iContext = (IContext) context;
		Map<String, Object> dataMap = (Map<String, Object>) iContext.getDataMap();
		
		// dateString prefixes each saved file name; fileDate, with only the day, names the
		// subdirectory that groups a day's uploads.
		SimpleDateFormat sdf = new SimpleDateFormat( "yyyyMMddHHmmss" );
		String dateString = sdf.format( new Date() );
		
		SimpleDateFormat sdf1 = new SimpleDateFormat( "yyyyMMdd" );
		String fileDate = sdf1.format( new Date() );
		
		generateString(13);

		// The attribute is a property key that CommonPropsUtil resolves to the save directory; an
		// unresolved or empty value throws IMM900001.
		String saveFileNamePath = getAttributeValue(iContext, "saveFileNamePath");
		
		saveFileNamePath = CommonPropsUtil.getProperty(saveFileNamePath);
		if (!StringUtil.hasText(saveFileNamePath)) {
			throw new BaseException("IMM900001", "\u672a\u8bbe\u7f6e\u6587\u4ef6\u4e0a\u4f20\u8def\u5f84");
		}
		
		String fileMinSize= this.getAttributeValue(iContext, "fileMinSize");//文件大小的检查
		String fileMaxSize = this.getAttributeValue(iContext, "fileMaxSize");//文件大小的检查
		String bussinessCode = this.getAttributeValue(iContext, "bussinessCode");//businessCode
		String fileType = this.getAttributeValue(iContext, "fileType");//文件类型
		// A missing or blank fileType falls back to "xls". This happens before validation, so
		// fileType is never reported as missing.
		if("".equals(fileType) || StringUtils.isBlank(fileType)){
		   fileType = "xls";//默认为xls
		}
		
		Map<String,String> map = new HashMap<String,String>();
		map.put("saveFileNamePath", saveFileNamePath);
		map.put("fileMinSize", fileMinSize);
		map.put("fileMaxSize", fileMaxSize);
		map.put("bussinessCode", bussinessCode);
		map.put("fileType", fileType);
		Trace.logDebug("", "\u5b57\u6bb5\u6821\u9a8c");
		// Only the path, both size values and the business code are required. fileType travels in
		// the map but is not checked there.
		checkParamsField(map);
		
		request.setCharacterEncoding("UTF-8");
	
		DiskFileItemFactory factory = new DiskFileItemFactory();
	
		//临时文件目录,使用完自动删除
		File temp= new File(saveFileNamePath + File.separator + "temp");
	
		if (!temp.exists()) {
			temp.mkdirs();
		}
		// Parts above the 1024 * 1024-byte threshold are buffered as files in this temp directory
		// while parsing; smaller parts stay in memory.
		factory.setRepository(temp);
		
		factory.setSizeThreshold(1024 * 1024);
		
		
		ServletFileUpload upload = new ServletFileUpload(factory);
		
		// fileMaxSize is a per-file byte limit. A non-numeric value throws NumberFormatException,
		// and exceeding the limit during parsing is reported as TBP900002.
		upload.setFileSizeMax(Long.parseLong(fileMaxSize));
		
		request.getParameter("amount");
		
		List<FileItem> list;
		try {
			list = upload.parseRequest(request);
		} catch (FileUploadBase.FileSizeLimitExceededException e) {
			throw new BaseException("TBP900002", "\u4e0a\u4f20\u6587\u4ef6\u5927\u5c0f\u4e0d\u80fd\u8d85\u8fc72M\uff01");
		}
		
		String newValue = "";
		
		String newFileValue = "";
		
		for (FileItem item: list) {
			if (item.isFormField()) {
				String name = item.getFieldName();
				String value = item.getString("UTF-8");
				//将表单域也存放到dataMap中
				if (!dataMap.containsKey(name)) {
					dataMap.put(name, value);
				}
			} else {
				File saveDir= new File(saveFileNamePath + File.separator + fileDate);
				if(!saveDir.exists()){
					//如果文件不存在则建立目录
					saveDir.mkdirs();
				}
				// With fileType "csv", a part is saved as "yyyyMMddHHmmss_" plus 32 hex digits
				// plus ".csv". The UUID keeps names unique within the same second.
				newValue = dateString + "_" + UUID.randomUUID().toString().replaceAll("-", "") + "." + fileType;
				String name;
				String fieldName = item.getFieldName();
				Trace.log("ACTION", 1, "---testString" + fieldName);
				// Backslash-escaped and %22-encoded JSON-style field names are unescaped only for
				// the following log line; the result is not stored.
				if(item.getFieldName().startsWith("{\\\"")){
					name = item.getFieldName().replace("\\", "");
				}else if(item.getFieldName().startsWith("{%22")){
					name = item.getFieldName().replace("%22", "\"");
				}else if(item.getFieldName().startsWith("{")){
					name = item.getFieldName();
				}else{
					name = item.getFieldName();
				}

				Trace.log("ACTION", 1, "---name" + name);
				// All four keys are overwritten for each file part, so with several uploads they
				// refer to the last one. xlsName and newFileName hold the same name, and filePath
				// is the full path.
				dataMap.put("xlsPath", saveDir);

				dataMap.put("xlsName", newValue);

                dataMap.put("newFileName",newValue);
                dataMap.put("filePath",saveDir + File.separator + newValue);

				InputStream is = item.getInputStream();
				
				long size = item.getSize();
				
				// Second size check against the same limit, made on the parsed item; the stream is
				// closed before throwing.
				if(size > Long.parseLong(fileMaxSize)){
					is.close();
					throw new BaseException("TBP900002", "\u4e0a\u4f20\u6587\u4ef6\u5927\u5c0f\u4e0d\u80fd\u8d85\u8fc72M\uff01");
				}

				OutputStream os = new FileOutputStream(new File(saveDir, newValue));

				try {
					int length = 0;
					byte[] buf = new byte[1024];
					Trace.logDebug("\u4e0a\u4f20\u6587\u4ef6\u7684\u5927\u5c0f", ""+item.getSize());
					// Copies in 1024-byte chunks until end of stream.
					while ((length = is.read(buf)) != -1) {
						os.write(buf, 0, length);
					}
					os.flush();
				} catch (Exception e) {
					// Copy failures are wrapped in a BaseException.
					throw new BaseException(e);
				}finally{
					if(is != null){
						is.close();
					}
					if(os != null){
						os.close();
					}
					
					// File.delete removes the temp directory only when it is empty, so buffered
					// parts that remain keep it in place.
					File tempfile = new File(saveFileNamePath + File.separator + "temp");

					if (tempfile.exists()){
						tempfile.delete();
					}
					//检查文件类型
					if("".equals(fileType) || StringUtils.isBlank(fileType)){
						fileType = "xls";  //默认为xls
					}
					// The check runs inside finally, so it also follows a failed copy, and a
					// BaseException thrown here takes the place of any exception already
					// propagating.
					boolean flag = checkFileType(fileType,saveDir + File.separator + newValue);
					if(!flag){
							// The TBP900001 message is built around the configured fileType.
							throw new BaseException("TBP900001", "\u8bf7\u9009\u62e9"+fileType+"\u683c\u5f0f\u6587\u4ef6\u4e0a\u4f20\uff01");
					}
				}
			}
		}
		request.setAttribute("flowBankFileName", "\u6682\u65f6\u6ca1\u6709\u503c");
		return true;
	}
	
	
	/**
	 * Returns false if the file is missing, is not a regular file or cannot be opened. Otherwise
	 * the result comes from FileTypeChecker for the given type, and the file is deleted when that
	 * result is false.
	 */
	private boolean checkFileType(String fileType,String filePath){

		boolean flag = true ;
		File file=new File(filePath);
		if(file.exists()&&file.isFile()){
			FileInputStream fis = null;
			try {
				fis = new FileInputStream(file);
				flag = FileTypeChecker.checkFileType(fileType, fis, true);
			} catch (FileNotFoundException e) {
				return false ;
			}finally{
				if (fis!=null) {
					try {
						fis.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
			//校验不通过则删除文件
			if(!flag){
				file.delete();
			}
			return flag ;
		}		
		// A directory or absent path counts as a failed type check.
		return false ;
	}
	
	
	/**
	 * 对传入的参数进行非空判断
	 * @param map
	 * @return
	 * @throws BaseException 
	 */
	private boolean checkParamsField(Map<String,String> map) throws BaseException{
		// Each value is tested in turn for "" or null, and the first failure throws with that
		// value's name. When all pass, the save root is created if it does not exist and true is
		// returned.
		String saveFileNamePath = map.get("saveFileNamePath");
		String fileMinSize = map.get("fileMinSize");
		String fileMaxSize = map.get("fileMaxSize");
		String bussinessCode = map.get("bussinessCode");
		if( "".equals(saveFileNamePath) || saveFileNamePath == null){
			throw new BaseException("saveFileNamePath is null please check it again");
		}else if( "".equals(fileMinSize ) || fileMinSize == null){
			throw new BaseException("fileMinSize is null please check it again");
		}else if( "".equals(fileMaxSize ) || fileMaxSize == null ){
			throw new BaseException("fileMaxSize is null please check it again");
		}else if( "".equals(bussinessCode) || bussinessCode == null){
			throw new BaseException("bussinessCode is null please check it again");
		}else{
			Trace.logDebug("", "\u68c0\u67e5\u76ee\u5f55\u662f\u5426\u5b58\u5728\uff0c\u4e0d\u5b58\u5728\u5219\u65b0\u5efa");
			// mkdirs also creates missing parent directories of the configured root.
			File drc = new File(saveFileNamePath);
			if(!drc.exists()){
				drc.mkdirs();
			}
		}
		return true;
	}
	
    /** 生成指定长度的随机字符串 **/  
    public static String generateString(int length) {  
    	// Each character comes from ALLCHAR at index random.nextInt(10), so the result is made
    	// only of digits. For example, length 13 gives 13 digits.
    	StringBuffer sb = new StringBuffer();    
        Random random = new Random();    
        for (int i = 0; i < length; i++) {    
            sb.append(ALLCHAR.charAt(random.nextInt(NUMBERCHAR.length())));    
         }    
        return sb.toString(); 
   }  
}
