/*
 * Guards session-bound transactions against being submitted twice, and maps eCIF customer numbers
 * to session ids in a cache. createSession writes the new session's id into the ClogicContext
 * under the context's session name, and checkSessionId tests that such an id is present. Before a
 * transaction runs, checkSession keeps one TransInfo per transaction code in the session's
 * "transMap" attribute and throws InterceptorException on a repeat. After the transaction ends,
 * updateTransInfo stamps its finish time so the interval rule can apply. Both steps take the codes
 * to check, and their limits, from checkRepeatAccessMap.
 */
package com.tellelio.hdyh.interceptor;

import com.tellelio.cache.handle.CacheHandler;
import com.tellelio.chbank.bean.TransInfo;
import com.tellelio.core.base.SystemConf;
import com.tellelio.core.context.ClogicContext;
import com.tellelio.core.context.IContext;
import com.tellelio.core.exception.BaseException;
import com.tellelio.core.exception.InterceptorException;
import com.tellelio.core.session.Session;
import com.tellelio.core.session.SessionManager;
import com.tellelio.core.util.SpringContextsUtil;
import com.tellelio.core.util.StringUtil;
import com.tellelio.web.interceptor.BlogicInterceptor;
import com.tellelio.web.interceptor.IFPInterceptorAdapter;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.util.StringUtils;

public class CommonSessionInterceptor extends IFPInterceptorAdapter {
	//session管理器
	protected SessionManager sessionManager = (SessionManager)SpringContextsUtil.getBean("sessionManager");
	
	//业务逻辑拦截器
	protected BlogicInterceptor blogicInterceptor;
	
	//缓存
	protected CacheHandler cacheHandler;
	
	//缓存名称
	protected String cacheName = "sessionCache";
	
	//超时时间
	private long timeOut = 180000000L;
	
	protected static final String ECIFID = "eCIFID";//客户号
	
	protected static final String LOGINNAME = "LOGINNAME";//登录账号
	
	protected static final String SESSION_INFO = "UserInfo";//登录session存放eCIF相关信息
	
	protected static final String PASSWORD_INFO = "PasswordInfo";
	
	protected String exceLogicId;
	
	protected SystemConf systemConf;
	
	//通过session控制防重机制
	private Map checkRepeatAccessMap = new HashMap() ; 
	
	
	/**
	 * 通过session管理生成session
	 * @param request
	 * @param response
	 * @param clContext
	 * @return
	 * @throws BaseException
	 */
	protected Session createSession(HttpServletRequest request, HttpServletResponse response, ClogicContext clContext ) throws BaseException{
		// The id goes into the context under the session name so that updateTransInfo can fetch
		// the same session later.
		Session session = sessionManager.createSession(response, request, clContext.getSessionName());
		clContext.setValue(clContext.getSessionName(), session.getId());
		return session;
	}
	
	/**
	 * 判断请求参数中是否有sessionId
	 * @param clContext
	 * @return
	 */
	protected boolean checkSessionId(ClogicContext clContext){
		if(!StringUtil.hasText(clContext.getSessionName()) || !StringUtil.hasText((String)clContext.getValue(clContext.getSessionName()))){
			return false;
		}
		return true;
	}
	
	/**
	 * 通过sessionManager取出来的session中判断是否存在重复提交的交易
	 * @param session
	 * @param clContext
	 * @throws InterceptorException
	 */
	@SuppressWarnings("unchecked")
	protected void checkSession(Session session, ClogicContext clContext) throws InterceptorException{
		// Codes that checkIsOpen turns off skip the check and leave transMap untouched.
		if(!this.checkIsOpen(clContext.getTransCode())) {
			return;
		}
		// 从session中取key为transMap的值，transMap为每一笔交易设置的交易状态
		Map<String, TransInfo> transMap = (Map<String, TransInfo>) session.getAttribute("transMap");
		// No map yet means this is the session's first checked transaction, so it is recorded
		// without applying any limit.
		if(transMap == null){
			transMap = new HashMap<String, TransInfo>();
			// 第一次进入，记录交易号和时间
			TransInfo transInfo = new TransInfo(clContext.getTransCode(), (String)clContext.getValue("transId"), System.currentTimeMillis());
			transMap.put(clContext.getTransCode(), transInfo);
		}else{
			int accessTime = this.getAccessTimeOut(clContext.getTransCode());
			TransInfo transInfo = transMap.get(clContext.getTransCode());// 取交易中的信息
			if(transInfo != null){
				// The same transId arriving again for this code is rejected whatever the timing.
				if(transInfo.getTransId().equals((String)clContext.getValue("transId"))){
					throw new InterceptorException("[" + clContext.getTransCode() + "]" + "该交易不允许重复提交！");
				}
				// 设置交易流水号
				transInfo.setTransId((String)clContext.getValue("transId"));
				// 未结束(lastAccessTime==0表明未结束，当一笔交易结束的时候会更新交易最后的时间)
				// 当前时间 - 交易本次提交的时间 < 配置的访问超时时间
				if(transInfo.getLastAccessTime() == 0 && (System.currentTimeMillis() - transInfo.getCurrentAccessTime() < accessTime)){
					throw new InterceptorException("系统当前存在一笔[" + clContext.getTransCode() + "]未执行结束,不允许重复提交！");
				}
				// 这笔交易,在配置的间隔时间之内仅能提交一次
				int intervalTime = this.getIntervalTime(clContext.getTransCode());
				// Example with intervalTime 5000: if the last run finished at t=20000, a request
				// at t=23000 is rejected (3000 < 5000) and the message says 5 seconds; one at
				// t=26000 passes.
				if (transInfo.getLastAccessTime() > 0
						&& System.currentTimeMillis() - transInfo.getLastAccessTime() < intervalTime) {
					throw new InterceptorException("["+clContext.getTransCode()+"]"+"该交易("+(intervalTime/1000)+")秒内不允许重复提交！");
				}
				transInfo.setTransId((String)clContext.getValue("transId"));
				transInfo.setCurrentAccessTime(System.currentTimeMillis());// 当前访问时间
				// A lastAccessTime of 0 marks this run as in progress until updateTransInfo stamps
				// it.
				transInfo.setLastAccessTime(0);//设置交易上次访问访问时间为0
				
				
			}else{
				transInfo = new TransInfo(clContext.getTransCode(),(String)clContext.getValue("transId"), System.currentTimeMillis());
			}
			transMap.put(clContext.getTransCode(), transInfo);
		}
		// The map is written back and then pushed through updateSession so that the session
		// manager holds the new state.
		session.setAttribute("transMap", transMap);
		//更新session缓存
		sessionManager.updateSession(session);
	}
	/**
	 * 交易结束后更新交易最后访问时间，并通知缓存管理同步session
	 * @param clContext
	 */
	@SuppressWarnings("unchecked")
	protected void updateTransInfo(ClogicContext clContext){
		if(!this.checkIsOpen(clContext.getTransCode())) {
			return;
		}
		
		String cSessionId = (String)clContext.getValue(clContext.getSessionName());
		Session session = sessionManager.getSession(clContext.getSessionName(), cSessionId);
		
		// Expects the session and the TransInfo that checkSession stored for this code. A non-zero
		// lastAccessTime ends the in-progress state and starts the interval window.
		Map<String, TransInfo> transMap = (Map<String, TransInfo>)session.getAttribute("transMap");
		TransInfo transInfo = transMap.get(clContext.getTransCode());
		transInfo.setLastAccessTime(System.currentTimeMillis());
		transMap.put(clContext.getTransCode(), transInfo);
		session.setAttribute("transMap", transMap);
		sessionManager.updateSession(session);
	}
	
	/**
	 * Checking is on when this code or "common" has an entry. It is only turned off when "switch"
	 * is "off", or when isOpen is "false", with the per-code isOpen taking precedence over the
	 * "common" one. If neither this code nor "common" is configured, it returns false.
	 */
	private boolean checkIsOpen(String tranCode) {

		if (this.checkRepeatAccessMap.containsKey(tranCode)||this.checkRepeatAccessMap.containsKey("common")) {
			// 开关部分
			String switchSign = (String) this.checkRepeatAccessMap
					.get("switch");
			if (switchSign != null && "off".equals(switchSign)) {// 判断特殊交易配置开关
				return false;
			}
			// 处理开关部分
			String isOpen = "";			
			// Example: with {"T01": {isOpen "false"}, "common": {isOpen "true"}}, T01 gives false,
			// while T02 falls back to "common" and gives true. A per-code String entry has no
			// isOpen, so the "common" value decides.
			Object configureObj = this.checkRepeatAccessMap.get(tranCode);
			if (configureObj != null && configureObj instanceof Map) {
				Map<String, String> configureMap = (Map<String, String>) configureObj;
				if (configureMap != null) {
					isOpen = configureMap.get("isOpen");
				}
			}
			configureObj = this.checkRepeatAccessMap.get("common");
			if (!StringUtils.hasText(isOpen) && configureObj != null && configureObj instanceof Map) {
				Map<String, String> configureMap = (Map<String, String>) configureObj;
				if (configureMap != null) {
					isOpen = configureMap.get("isOpen");
				}
			}
			if (StringUtils.hasText(isOpen)) {
				if ("false".equals(isOpen)) {// 判断特殊交易配置开关
					return false;
				}
			}
		}
		return this.checkRepeatAccessMap.containsKey(tranCode) || this.checkRepeatAccessMap.containsKey("common");
	}
	
	
	/**
	 * A per-code String is used as it is, and a per-code Map supplies its "accessTimeOut".
	 * "common" is used, in the same two ways, only when the code has no entry. A per-code Map
	 * without the key, or a non-numeric value, makes Integer.parseInt throw NumberFormatException.
	 */
	@SuppressWarnings("unchecked")
	private int getAccessTimeOut(String tranCode){
		Object timeObject = this.checkRepeatAccessMap.get(tranCode);
		String timeStr = "";
		if (timeObject == null) {
			Object commonTimeObj = this.checkRepeatAccessMap.get("common");
			if (commonTimeObj instanceof String) {
				timeObject = commonTimeObj;
			} else {
				Map<String, String> commonTimeMap = (Map<String, String>) commonTimeObj;
				timeObject = commonTimeMap.get("accessTimeOut");
			}
		}

		if (timeObject instanceof String) {
			timeStr = (String) timeObject;
		} else {
			Map<String, String> commonTimeMap = (Map<String, String>) timeObject;
			timeStr = commonTimeMap.get("accessTimeOut");
		}

		return Integer.parseInt(timeStr);
	}

	/**
	 * Same lookup as getAccessTimeOut, but for the "intervalTime" key.
	 */
	@SuppressWarnings("unchecked")
	private int getIntervalTime(String tranCode){
		Object timeObject = this.checkRepeatAccessMap.get(tranCode);
		String timeStr = "";
		if (timeObject == null) {
			Object commonTimeObj = this.checkRepeatAccessMap.get("common");
			if (commonTimeObj instanceof String) {
				timeObject = commonTimeObj;
			} else {
				Map<String, String> commonTimeMap = (Map<String, String>) commonTimeObj;
				timeObject = commonTimeMap.get("intervalTime");
			}
		}

		if (timeObject instanceof String) {
			timeStr = (String) timeObject;
		} else {
			Map<String, String> commonTimeMap = (Map<String, String>) timeObject;
			timeStr = commonTimeMap.get("intervalTime");
		}

		return Integer.parseInt(timeStr);
	}
	
	/**
	 * 调用BLogicInterceptor
	 * @param context
	 * @throws BaseException
	 */
	protected void execLogic(IContext context) throws BaseException{
		// Delegates to the injected BlogicInterceptor, which must have been set through
		// setBlogicInterceptor.
		blogicInterceptor.preHandle(context);
	}

	protected void saveSessionByECIFID(ClogicContext clContext, String eCIFID , String sessionId){
		cacheHandler.put(this.cacheName, eCIFID, sessionId, timeOut);
	}
	
	protected String getSessionIdByECIFID(String eCIFID){
		// Reads back what saveSessionByECIFID stored, so both use the same cacheName.
		return (String)cacheHandler.get(this.cacheName, eCIFID);
	}
	
	
	public CacheHandler getCacheHandler() {
		return cacheHandler;
	}

	public void setCacheHandler(CacheHandler cacheHandler) {
		this.cacheHandler = cacheHandler;
	}

	public String getCacheName() {
		return cacheName;
	}

	public void setCacheName(String cacheName) {
		this.cacheName = cacheName;
	}

	public long getTimeOut() {
		return timeOut;
	}

	public void setTimeOut(long timeOut) {
		this.timeOut = timeOut;
	}

	public SessionManager getSessionManager() {
		return sessionManager;
	}

	public void setSessionManager(SessionManager sessionManager) {
		this.sessionManager = sessionManager;
	}

	public String getExceLogicId() {
		return exceLogicId;
	}

	public void setExceLogicId(String exceLogicId) {
		this.exceLogicId = exceLogicId;
	}

	public BlogicInterceptor getBlogicInterceptor() {
		return blogicInterceptor;
	}

	public void setBlogicInterceptor(BlogicInterceptor blogicInterceptor) {
		this.blogicInterceptor = blogicInterceptor;
	}

	public Map getCheckRepeatAccessMap() {
		return checkRepeatAccessMap;
	}

	public void setCheckRepeatAccessMap(Map checkRepeatAccessMap) {
		this.checkRepeatAccessMap = checkRepeatAccessMap;
	}

	public SystemConf getSystemConf() {
		return systemConf;
	}

	public void setSystemConf(SystemConf systemConf) {
		this.systemConf = systemConf;
	}
	
}
