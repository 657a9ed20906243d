/*
 * Saves the image parts of a multipart upload to disk before the handler runs and records where
 * they went. preHandle first resolves the target directory from a property whose key is the
 * saveFileNamePath attribute, and checkParamsField requires that path and the size and
 * business-code attributes to be non-empty. Each part's field name is parsed as JSON for a flow
 * number and user name, which go into the context data map with the upload time and the stored
 * name and folder. The part is copied to path/yyyyMMdd/timestamp_uuid.png, then checkFileType
 * inspects the saved bytes and deletes a non-PNG file.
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

import net.sf.json.JSONObject;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;

/**
 * Has no instance fields; each call works only on its locals and the context passed in.
 */
public class FileUpLoadInterceptor extends IFPInterceptorAdapter {
	
	
	/**
	 * 26个字母和数字构成的字符串
	 * */
	public static final String ALLCHAR = "0123456789" + "abcdefghijklmnopqrstuvwxyz" + "ABCDEFGHIJKLMNOPQRSTUVWXYZ";

	/**
	 * Only its length, 10, is used: generateString draws indexes below it from ALLCHAR, so only
	 * ALLCHAR's leading digits are picked.
	 */
	public static final String NUMBERCHAR =  "0123456789";

	public static final String NULL_STRING = "";
	
	
	/**
	 * @param request
	 * @param response
	 * @param context
	 * @return
	 * @throws Exception
	 * @see com.tellelio.web.interceptor.IFPInterceptorAdapter#preHandle(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse, java.lang.Object)
	 */
	@SuppressWarnings({ "unchecked", "deprecation" })
	@Override
	public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object context) throws Exception{
		// The context must be an IContext; its data map receives the metadata of the saved parts.
		IContext iContext = (IContext) context;
		Map<String, Object> dataMap = (Map<String, Object>) iContext.getDataMap();
		// Both stamps are taken once per request, so all parts of one request share the same time
		// prefix and the same date folder.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");      
		String dateString = sdf.format(new Date());
		SimpleDateFormat sdf1 = new SimpleDateFormat("yyyyMMdd");      
		String fileDate = sdf1.format(new Date());//YYYYMMDD
		generateString(13);
		// The attribute holds a property key, not a path; CommonPropsUtil turns it into the
		// directory, and an empty result stops the request with IMM900001.
		String saveFileNamePath = getAttributeValue(iContext, "saveFileNamePath");
		saveFileNamePath = CommonPropsUtil.getProperty(saveFileNamePath);//从属性文件中获取保存路径
		if (!StringUtil.hasText(saveFileNamePath)) {
			throw new BaseException("IMM900001","未设置文件上传路径");
		}
		// fileMaxSize must parse as an int because it is compared with each part's size in bytes;
		// the other two are only required to be non-empty.
		String fileMinSize = getAttributeValue(iContext, "fileMinSize");
		String fileMaxSize = getAttributeValue(iContext, "fileMaxSize");
		String bussinessCode = getAttributeValue(iContext, "bussinessCode");
		Map<String ,String> map = new HashMap<String, String>();
		map.put("saveFileNamePath", saveFileNamePath);
		map.put("fileMinSize", fileMinSize);
		map.put("fileMaxSize", fileMaxSize);
		map.put("bussinessCode", bussinessCode);
		Trace.logDebug("", "字段校验");
		// Throws BaseException naming the first empty value, checked in the order path, min size,
		// max size, business code.
		checkParamsField(map);//对字段进行非空校验
		
		
		// Set before parseRequest so that part headers, including the JSON field names, decode as
		// UTF-8.
		request.setCharacterEncoding("UTF-8");
		DiskFileItemFactory factory = new DiskFileItemFactory();
		File temp = new File(saveFileNamePath + File.separator + "temp");
		if (!temp.exists()) {
			temp.mkdirs();
		}
		factory.setRepository(temp);
		// Parts over 1024 * 1024 bytes are buffered as files in the temp directory above; smaller
		// ones stay in memory.
		factory.setSizeThreshold(1024 * 1024);
		ServletFileUpload upload = new ServletFileUpload(factory);
		// Every part, form field or file, goes through the loop, so each part's field name must be
		// JSON text.
		List<FileItem> list = upload.parseRequest(request);
		String newValue = "";
		String newFileValue = "";
		for (FileItem item : list) {
			File saveDir = new File(saveFileNamePath + File.separator + fileDate);
			if (!saveDir.exists()) {
				saveDir.mkdirs();
			}
			// The extension is always .png whatever the client sent; the name without extension is
			// what the data map records.
			newFileValue = dateString + "_" + UUID.randomUUID().toString().replaceAll("-", "");
			newValue = newFileValue + ".png";
			
			String fieldName = item.getFieldName();
			Trace.log("ACTION", 1, "---testString" + fieldName);
			String name = null;
			// Field names may carry backslash-escaped quotes, URL-encoded quotes or plain JSON;
			// e.g. {%22advPictureFlowno%22:%22A1%22} becomes {"advPictureFlowno":"A1"}, and the
			// last two branches keep the name unchanged.
			if(item.getFieldName().startsWith("{\\\"")){
				name = item.getFieldName().replace("\\","");
			}else if(item.getFieldName().startsWith("{%22")){
				name = item.getFieldName().replace("%22","\"");
			}else if(item.getFieldName().startsWith("{")){
				name = item.getFieldName();
			}else{
				name = item.getFieldName();
			}
			Trace.log("ACTION", 1, "---name" + name);
			JSONObject jsonObject = JSONObject.fromObject(name);
			String advPictureFlowno = (String)jsonObject.get("advPictureFlowno");
			String advPictureUsername= (String)jsonObject.get("loginUserName");
    		// Each part overwrites these keys, so after several parts the data map describes only
    		// the last one.
    		dataMap.put("advPictureFlowno", advPictureFlowno);
    		dataMap.put("advPictureUsername", advPictureUsername);
    		dataMap.put("advPictureUploadtime", dateString);
    		dataMap.put("advPictureUploadname", newFileValue);
    		// Joined with '/' rather than File.separator; the file name itself is in
    		// advPictureUploadname.
    		dataMap.put("advPictureUploadway", saveFileNamePath +"/"+ fileDate);
    		InputStream is = item.getInputStream();
    		int size = is.available();
    		// Exceeding the byte limit closes the input and fails with TBP900002 before any output
    		// file is created.
    		if(size > Integer.parseInt(fileMaxSize)){  
    			is.close();
    			throw new BaseException("TBP900002", "上传文件大小不能超过2M！");
    		}
			OutputStream os = new FileOutputStream(new File(saveDir, newValue));
			try {
				int length = 0;
				byte[] buf = new byte[1024];
				Trace.logDebug("上传文件的大小", item.getSize() + "");
				while ((length = is.read(buf)) != -1) {
					os.write(buf, 0, length);
				}
				os.flush();
			} catch (Exception e) {
				throw new BaseException(e);
			} finally {
				if (is != null) {
					is.close();
				}
				if (os != null) {
					os.close();
				}
				// File.delete removes only an empty directory, so the temp folder stays while it
				// still holds buffered parts.
				File tempfile = new File(saveFileNamePath + File.separator	+ "temp");
				if(tempfile.exists()){
					tempfile.delete();
				}
				//检验文件类型
				boolean flag = checkFileType("png", saveDir + File.separator + newValue);
				if(!flag){
					throw new BaseException("TBP900001", "请选择png格式文件上传！");
				}
			}
		}
		request.setAttribute("flowBankFileName", "暂时没有值");
		return true;
	}

	/**
	 * Returns false when the path is not an existing regular file or cannot be opened; otherwise
	 * returns FileTypeChecker's verdict on the content, deleting the file when that verdict is
	 * false.
	 */
	private boolean checkFileType(String fileType,String filePath) {
		boolean flag = true;
		File file = new File(filePath);
		if(file.exists()&&file.isFile()){
			FileInputStream fis = null;
			try {
				fis = new FileInputStream(file);
				flag = FileTypeChecker.checkFileType(fileType, fis, true);
			} catch (FileNotFoundException e) {
				return false;
			}finally {
				if(fis!=null){
					try {
						fis.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
			if(!flag){
				file.delete();
			}
		}else{
			return false;
		}
		return flag;
	}
	
	/**
	 * @Decription 对参数字段进行校验
	 * @param map
	 * @return 校验通过返回true
	 */
	private boolean checkParamsField(Map<String, String> map) throws BaseException {
		// The nested tests stop at the first null or empty value; the method never returns false,
		// so the caller sees true or an exception, and the base directory is created with any
		// missing parents.
		String saveFileNamePath = map.get("saveFileNamePath");
		String fileMinSize = map.get("fileMinSize");
		String fileMaxSize = map.get("fileMaxSize");
		String bussinessCode = map.get("bussinessCode");
		if(!"".equals(saveFileNamePath)&&saveFileNamePath!=null){
			if(!"".equals(fileMinSize)&&fileMinSize!=null){
				if(!"".equals(fileMaxSize)&&fileMaxSize!=null){
					if(!"".equals(bussinessCode)&&bussinessCode!=null){
						Trace.logDebug("", "检查目录是否存在，不存在则新建");
						File drc = new File(saveFileNamePath);
						if(!drc.exists()){
							drc.mkdirs();
						}
						return true;
					}else{
						throw new BaseException("bussinessCode is null please check it again");
					}
				}else{
					throw new BaseException("fileMaxSize is null please check it again");
				}
			}else{
				throw new BaseException("fileMinSize is null please check it again");
			}
		}else{
			throw new BaseException("saveFileNamePath is null please check it again");
		}
	}

	/**
	 * @Description:生成定位长度的字符串
	 * @param length
	 *            字符串长度
	 * @return
	 * */
	public static String generateString(int length) {
		// Each character is picked at a random index below 10, so the result is all digits; a
		// length of 0 or less gives an empty string.
		StringBuffer sb = new StringBuffer();      
		Random random = new Random();
		//循环length次
		for (int i = 0; i < length; i++) {
			// 从前10个字符（数字）中选择
			sb.append(ALLCHAR.charAt(random.nextInt(NUMBERCHAR.length())));
		}
		// 将承载的字符转换成字符串
		return sb.toString();
	}
	
	/**
	 * @Description: 根据指定文件名特征码的条件修改新生成的字符串的值
	 * @param fileName 上传文件名称
	 * @param dateString 生成新文件名的前部分字符串
	 * @param randomNum 生成新文件名的的中间部分字符串
	 * @param countType 计数类型
	 * @return newValue 生成新文件名
	 * */
	public String updateFileName(String fileName,String dateString,String randomNum,String countType){
		// The suffix is fileName from index 22 to the end, so a name shorter than 22 characters
		// throws StringIndexOutOfBoundsException. A suffix of "1" to "8" gives -01M to -08M and
		// anything else -09M, e.g. dateString D, randomNum R and suffix "3" give D + R +
		// "-03M.JPG". countType goes through Integer.valueOf, so a non-numeric value throws
		// NumberFormatException.
		String newValue = "";
		if("1".equals(fileName.substring(22, fileName.length()))){
			if(Integer.valueOf(countType).intValue()==1){
				newValue =  dateString + randomNum + "-01M" + ".JPG";
			}else{
				newValue =  dateString + randomNum + "-01M" + ".JPG";
			}
		}else if("2".equals(fileName.substring(22, fileName.length()))){
			if(Integer.valueOf(countType).intValue()==1){
				newValue =  dateString + randomNum + "-02M" + ".JPG";
			}else{
				newValue =  dateString + randomNum + "-02M" + ".JPG";
			}
		}else if("3".equals(fileName.substring(22, fileName.length()))){
			if(Integer.valueOf(countType).intValue()==1){
				newValue =  dateString + randomNum + "-03M" + ".JPG";
			}else{
				newValue =  dateString + randomNum + "-03M" + ".JPG";
			}
		}else if("4".equals(fileName.substring(22, fileName.length()))){
			if(Integer.valueOf(countType).intValue()==1){
			newValue =  dateString + randomNum + "-04M" + ".JPG";
			}else{
			newValue =  dateString + randomNum + "-04M" + ".JPG";
		}
		}else if("5".equals(fileName.substring(22, fileName.length()))){
			if(Integer.valueOf(countType).intValue()==1){
				newValue =  dateString + randomNum + "-05M" + ".JPG";
			}else{
				newValue =  dateString + randomNum + "-05M" + ".JPG";
			}
		}else if("6".equals(fileName.substring(22, fileName.length()))){
			if(Integer.valueOf(countType).intValue()==1){
				newValue =  dateString + randomNum + "-06M" + ".JPG";
			}else{
				newValue =  dateString + randomNum + "-06M" + ".JPG";
			}
		}else if("7".equals(fileName.substring(22, fileName.length()))){
			if(Integer.valueOf(countType).intValue()==1){
				newValue =  dateString + randomNum + "-07M" + ".JPG";
			}else{
				newValue =  dateString + randomNum + "-07M" + ".JPG";
			}
		}else if("8".equals(fileName.substring(22, fileName.length()))){
			if(Integer.valueOf(countType).intValue()==1){
				newValue =  dateString + randomNum + "-08M" + ".JPG";
			}else{
				newValue =  dateString + randomNum + "-08M" + ".JPG";
			}
		}else{
			if(Integer.valueOf(countType).intValue() == 1){
				newValue =  dateString + randomNum + "-09M" + ".JPG";
			}else{
				newValue =  dateString + randomNum + "-09M" + ".JPG";
			}
		}
		
		return newValue;
	}
	
	/**
	 * @Description: 根据指定文件名特征码的条件修改新生成的字符串的值
	 * @param fileName 上传文件名称
	 * @param dateString 生成新文件名的前部分字符串
	 * @param randomNum 生成新文件名的的中间部分字符串
	 * @param countType 计数类型
	 * @return newFileValue 生成新文件名
	 * */
	public String updateFileNameTwo(String fileName,String dateString,String randomNum,String countType){
		// Same suffix rules as updateFileName with ":M" after the extension; an exact 22-character
		// name has an empty suffix and gives D + R + "-09M.JPG:M".
		String newFileValue = "";
		if("1".equals(fileName.substring(22, fileName.length())  )){
			if(Integer.valueOf(countType).intValue()==1){
				newFileValue = dateString + randomNum + 	"-01M" +".JPG:M";
			}else{
				newFileValue = dateString + randomNum + "-01M" +".JPG:M";
			}
		}else if("2".equals(fileName.substring(22, fileName.length()))){
			if(Integer.valueOf(countType).intValue()==1){
				newFileValue = dateString + randomNum + "-02M"	+".JPG:M";
			}else{
				newFileValue = dateString + randomNum + "-02M" +".JPG:M";
			}
		}else if("3".equals(fileName.substring(22, fileName.length()))){
			if(Integer.valueOf(countType).intValue()==1){
				newFileValue = dateString + randomNum + "-03M" +".JPG:M";
			}else{
				newFileValue = dateString + randomNum + "-03M" +".JPG:M";
			}
		}else if("4".equals(fileName.substring(22, fileName.length()))){
			if(Integer.valueOf(countType).intValue()==1){
				newFileValue = dateString + randomNum + "-04M" +".JPG:M";
			}else{
				newFileValue = dateString + randomNum + "-04M" +".JPG:M";
			}
		}else if("5".equals(fileName.substring(22, fileName.length()))){
			if(Integer.valueOf(countType).intValue()==1){
				newFileValue = dateString + randomNum + "-05M" +".JPG:M";
			}else{
				newFileValue = dateString + randomNum + "-05M" +".JPG:M";
			}
		}else if("6".equals(fileName.substring(22, fileName.length()))){
			if(Integer.valueOf(countType).intValue()==1){
			newFileValue = dateString + randomNum + "-06M" +".JPG:M";
			}else{
			newFileValue = dateString + randomNum + "-06M" +".JPG:M";
		}
		}else if("7".equals(fileName.substring(22, fileName.length()))){
			if(Integer.valueOf(countType).intValue()==1){
				newFileValue = dateString + randomNum + "-07M" +".JPG:M";
			}else{
				newFileValue = dateString + randomNum + "-07M" +".JPG:M";
			}
		}else if("8".equals(fileName.substring(22, fileName.length()))){
			if(Integer.valueOf(countType).intValue()==1){
				newFileValue = dateString + randomNum + "-08M" +".JPG:M";
			}else{
				newFileValue = dateString + randomNum + "-08M" +".JPG:M";
			}
		}else{
			if(Integer.valueOf(countType).intValue() == 1){
				newFileValue = dateString + randomNum + "-09M" + ".JPG:M";
			}else{
				newFileValue = dateString + randomNum + "-09M" + ".JPG:M";
			}
		}
		
		return newFileValue;
	}

}
