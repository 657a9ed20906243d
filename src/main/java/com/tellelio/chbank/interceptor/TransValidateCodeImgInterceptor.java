/*
 * Draws the payee account number, payee name and transfer amount from the request data map onto a
 * 295x77 JPEG and writes it to the response after the handler has run. Account digits whose
 * position appears among the characters of the "code" value are drawn larger and in red, so the
 * user can see which digits are being asked for. getStringArray and isInArray decide which
 * positions are highlighted, and getRandColor picks the light background.
 */
package com.tellelio.chbank.interceptor;

import com.tellelio.core.context.ClogicContext;
import com.tellelio.core.session.IFPSession;
import com.tellelio.core.session.SessionManager;
import com.tellelio.core.util.SpringContextsUtil;
import com.tellelio.web.interceptor.IFPInterceptorAdapter;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.util.Map;
import java.util.Random;

import javax.imageio.ImageIO;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.util.StringUtils;
import org.springframework.web.servlet.ModelAndView;

/**
 * Discription: 将转账信息（收款账号、户名、金额）绘制成JPEG图片输出
 */
public class TransValidateCodeImgInterceptor extends IFPInterceptorAdapter{
	 
	private static final long serialVersionUID = 1L;
	@Override
	public void postHandle(HttpServletRequest request,HttpServletResponse response, Object context,ModelAndView modelAndView) throws Exception {
		ClogicContext clogicContext = (ClogicContext)context;
		SessionManager sessionManager = (SessionManager)SpringContextsUtil.getBean("sessionManager");					
		IFPSession session = (IFPSession) sessionManager.getSession(clogicContext.getSessionName(), clogicContext.getValue(
				clogicContext.getSessionName()).toString());
		//获取转账信息
		@SuppressWarnings("unchecked")
		Map<String, Object> dataMap = (Map<String, Object>)clogicContext.getDataMap();
		String acc= (String)dataMap.get("payAcc");
		String userName = (String)dataMap.get("payeeName");
		String transAmount = (String)dataMap.get("transAmount");
		String vCode = (String)dataMap.get("code");
		// 设置响应头信息，通知浏览器不要缓存
		response.setHeader("Pragma", "No-cache");
		response.setHeader("Cache-Control", "No-cache");
		response.setDateHeader("Expires", 0);
		// 设置响应头信息，通知浏览器以图片的形式打开
		response.setContentType("image/jpeg");
		// 在内存中创建一副图像
		int width = 295 , height = 77 ;
		BufferedImage image = new BufferedImage(width,height, BufferedImage.TYPE_INT_RGB);
		//获取图像的画布，画布类型Graphics
		Graphics g = image.getGraphics();
		g.setColor(getRandColor(230, 250));
		g.fillRect(0,0, width, height);
		//显示银行名称
		g.setFont(new Font("Microsoft YaHei",Font.BOLD|Font.ITALIC,40));
		g.setColor(Color.LIGHT_GRAY);
		g.drawString("示例 金 融",20,50);
		//显示转账信息
		g.setFont(new Font("Microsoft YaHei",Font.PLAIN,14));
		g.setColor(Color.BLACK);
		//打印银行卡
		g.drawString("收款账号：",5,20);
		// payAcc and code must be non-null here, because toCharArray and length are called on
		// them.
		char[] accountArr = acc.toCharArray();
		// Each position is matched as the text of its index against single characters, so only
		// positions 0 to 9 can ever be highlighted. For example, code "27" highlights the third
		// and eighth digits.
		String[] array = getStringArray(vCode);
		int x = 88,incrementX = 7;				
		for (int i = 0; i < accountArr.length; i++) {
			if(isInArray(""+i, array)){
				g.setColor(Color.red);
				g.setFont(new Font("Courier",Font.BOLD|Font.ITALIC, 16));
				// A highlighted digit adds 2 pixels before and 2 after, on top of the usual
				// 7-pixel step, so the bigger font does not run into its neighbours.
				x+=2;
				g.drawString(String.valueOf(accountArr[i]), x , 20 );			
				x+=2;
			}else{
				g.setColor(Color.BLACK);				
				g.setFont(new Font("Courier",Font.BOLD, 10));
				g.drawString(String.valueOf(accountArr[i]), x , 20 );				
			}
			x+=incrementX;
			// An extra 5 pixels after every fourth digit splits the account into groups of four.
			// For example, 16 plain digits take 16*7+4*5 = 132 pixels starting at x=88.
			if((i+1)%4==0){
				x += 5;
			}		
		}
		g.setColor(Color.BLACK);
		g.setFont(new Font("Microsoft YaHei",Font.PLAIN,14));
		
		//打印银行户名
		g.drawString("收款账号户名：",5,40);
		g.drawString(userName,88,40);
		
		g.setFont(new Font("Microsoft YaHei",Font.PLAIN,14));
		g.drawString("转 账 金 额：",7,60);
		g.drawString(transAmount+" 元",88,60);
		g.dispose();
		// 将图像输出到响应流
		ImageIO.write(image, "JPEG", response.getOutputStream());
	}
	
	/**
	 * 返回由字符串中各字符组成的字符串数组
	*/                   
	private String[] getStringArray(String vCode){
		// A repeated character leaves its slot null instead of adding a second copy, so the array
		// can contain nulls. isInArray never matches a null slot.
		int needNum = vCode.length();
		String[] charArr = new String[needNum];
		
		for (int i = 0; i < needNum; i++) {
			char ch = vCode.charAt(i);
			String s = String.valueOf(ch);
			if(!isInArray(s, charArr)){
				charArr[i]=s;
			}
		}
		return charArr;
	}
	
	private boolean isInArray(String str,String[] arr){
		boolean isInArray = false;
		for (String ss : arr) {
			// A null or blank str never counts as present, and null elements are skipped because
			// equals(null) is false.
			if((StringUtils.hasText(str) && str.equals(ss))){
				isInArray=true;
				return isInArray;
			}
		}
		return isInArray;
	}


	public Color getRandColor(int fc, int bc) {// 给定范围获得随机颜色
		Random random = new Random();
		if (fc > 255)
			fc = 255;
		if (bc > 255)
			bc = 255;
		// Each channel falls in [fc, bc-1] after bc is capped at 255; with 230 and 250 that gives
		// 230 to 249. bc must be greater than fc, or nextInt throws.
		int r = fc + random.nextInt(bc - fc);
		int g = fc + random.nextInt(bc - fc);
		int b = fc + random.nextInt(bc - fc);
		return new Color(r, g, b);
	}
	
	public static void main(String[] args) {
		String acc = "5487874125698542";
		
	}

}
