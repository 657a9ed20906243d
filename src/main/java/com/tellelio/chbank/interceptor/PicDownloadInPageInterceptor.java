package com.tellelio.chbank.interceptor;

import com.tellelio.chbank.util.CommonPropsUtil;
import com.tellelio.core.context.ClogicContext;
import com.tellelio.web.interceptor.IFPInterceptorAdapter;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.servlet.ModelAndView;

/**
 * @Description：显示页面上图片下载链接
 */
public class PicDownloadInPageInterceptor extends IFPInterceptorAdapter{
	
	public void postHandle(HttpServletRequest request, HttpServletResponse response, Object context, ModelAndView modelAndView) throws Exception{
		ClogicContext clContext = (ClogicContext) context;
		SimpleDateFormat simpleFormat = new SimpleDateFormat("MMddHHmmsss");
		//获取时间
		simpleFormat.format(new Date());
		//获取图片名称
		String picName = request.getParameter("picName");
		//获取文件路径名称
		String fileName = CommonPropsUtil.getProperty("downLoadPath") + picName;
		System.out.println("fileName------------------------------------>>" + fileName);
		// The extension test comes first, so a bad extension fails with the type message even when
		// the name also has a slash; mixed case such as .Png is rejected.
		if(picName.endsWith(".png") || picName.endsWith(".jpg") || picName.endsWith(".gif") || picName.endsWith(".PNG") || picName.endsWith(".JPG") || picName.endsWith(".GIF")){
			//获取文件分割符
			String seperator = System.getProperty("file.separator");
			if(picName.contains(seperator) || picName.contains("/")){
				throw new Exception("图片名称中包含有斜杠,请检查！");
			}
			File filePic = new File(fileName);
			FileInputStream is;
			if(filePic.exists()){
				is = new FileInputStream(filePic);
				int i = is.available();
				byte[] data = new byte[i];
				is.read(data);
				is.close();
				response.setContentType("image/*");
				OutputStream toClient = response.getOutputStream();
				toClient.write(data);
				toClient.close();
			}
		}else{
			throw new Exception("图片类型必须是png/jpg/jif其中一种！");
		}
	}
}
