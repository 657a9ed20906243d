/*
 * Session helpers for interceptors: they create a session and put its id in the context, check
 * that an id is present, guard against repeated submission of a transaction, and map an eCIFID to
 * a session id in a cache. Repeated-submission control is driven by checkRepeatAccessMap.
 * checkSession runs before a transaction and marks it as running in a per-session transMap, and
 * updateTransInfo runs after it and stamps its finish time. The next checkSession compares these
 * times against accessTimeOut and intervalTime in milliseconds. Collaborators and settings are
 * injected through setters.
 */
package com.tellelio.chbank.interceptor;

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
    /**
     * Looked up from Spring when the interceptor is constructed; setSessionManager can replace it.
     */
    protected SessionManager sessionManager = (SessionManager) SpringContextsUtil.getBean("sessionManager");
    protected BlogicInterceptor blogicInterceptor;
    protected CacheHandler cacheHandler;
    protected String cacheName = "sessionCache";
    /**
     * Passed as the expiry to cacheHandler.put for eCIFID entries; its unit is whatever
     * CacheHandler expects.
     */
    private long timeOut = 180000000L;

    protected static final String ECIFID = "eCIFID";
    protected static final String LOGINNAME = "LOGINNAME";
    protected static final String SESSION_INFO = "UserInfo";
    protected static final String PASSWORD_INFO = "PasswordInfo";

    protected String exceLogicId;
    protected SystemConf systemConf;


    /**
     * 初始化session,生成sessionId
     *
     * @param request
     *            http请求
     * @param response
     *            http响应
     * @param clContext
     *            请求报文上下文
     * @return Session session
     * @throws BaseException
     */
    protected Session createSession(HttpServletRequest request, HttpServletResponse response, ClogicContext clContext)
            throws BaseException {
        Session session = sessionManager.createSession(response, request, clContext.getSessionName());
        // The id is stored under the session name so that checkSessionId and updateTransInfo can
        // read it back from the context.
        clContext.setValue(clContext.getSessionName(), session.getId());
        return session;
    }

    /**
     * 校验sessionKey是否存在
     *
     * @param clContext
     *            请求报文上下文
     * @return boolean
     */
    protected boolean checkSessionId(ClogicContext clContext) {
        // True only when the session name and the value stored under it both have text; a null
        // name or a null or blank id gives false.
        if (StringUtil.hasText(clContext.getSessionName())) {
            if (StringUtil.hasText((String) clContext.getValue(clContext.getSessionName()))) {
                return true;
            }
        }
        return false;
    }

    /**
     * 校验交易请求是否连续发送,并设置交易执行时间
     *
     * @param session
     *            当前登陆用户session
     * @param clContext
     *            请求报文上下文
     * @throws InterceptorException
     */
    @SuppressWarnings("unchecked")
	protected void checkSession(Session session, ClogicContext clContext) throws InterceptorException {
        if (checkIsOpen(clContext.getTransCode())) {
            // One TransInfo per transaction code, kept as a session attribute.
            Map<String, TransInfo> transMap = (Map<String, TransInfo>) session.getAttribute("transMap");
            // For the first guarded request in this session, a new map is created and no timing
            // check is made.
            if (transMap == null) {
                transMap = new HashMap<String, TransInfo>();
                TransInfo transInfo = new TransInfo(clContext.getTransCode(), (String) clContext.getValue("transId"), System.currentTimeMillis());
                transMap.put(clContext.getTransCode(), transInfo);
            } else {
                int accessTime = getAccessTimeOut(clContext.getTransCode());
                TransInfo transInfo = transMap.get(clContext.getTransCode());
                if (transInfo != null) {
                    // A lastAccessTime of 0 means the previous run of this code has not finished;
                    // it blocks a new run only within accessTime ms of its start. E.g. with
                    // accessTimeOut "30000", a start 10 s ago is rejected, but after 30 s a new
                    // run is allowed, so a run that never finished does not block forever.
                    if (transInfo.getLastAccessTime() == 0l && System.currentTimeMillis() - transInfo.getCurrentAccessTime() < accessTime) {
                        throw new InterceptorException("系统当前存在一笔，未执行结束,不允许重复提交！");

                    }
                    int intervalTime = getIntervalTime(clContext.getTransCode());// 已经完成了一笔，间隔时间内不允许再次提交
                    // After a finished run, a new one is rejected until intervalTime ms have
                    // passed since it ended; the message shows whole seconds, e.g. 5000 gives 5.
                    if (transInfo.getLastAccessTime() > 0l && (System.currentTimeMillis() - transInfo.getLastAccessTime() < intervalTime)) {
                        throw new InterceptorException("该交易(" + intervalTime / 1000 + ")秒内不允许重复提交！");
                    }
                    // 当前执行交易的时间
                    transInfo.setCurrentAccessTime(System.currentTimeMillis());
                    transInfo.setLastAccessTime(0l);

                } else {
                    // A code not yet in the map is added without any timing check.
                    transInfo = new TransInfo(clContext.getTransCode(), (String) clContext.getValue("transId"), System.currentTimeMillis());
                }
                transMap.put(clContext.getTransCode(), transInfo);
            }
            // Written back and saved through updateSession so that the next request in this
            // session sees the updated transMap.
            session.setAttribute("transMap", transMap);
            sessionManager.updateSession(session);
        }
    }

    /**
     * 更新交易执行结束的时间
     *
     * @param clContext
     *            请求报文上下文
     */
    @SuppressWarnings("unchecked")
	protected void updateTransInfo(ClogicContext clContext) {
        // Must follow checkSession for the same code and session; if transMap or its entry is
        // missing, the lines below throw NullPointerException.
        if (checkIsOpen(clContext.getTransCode())) {
            String cSessionId = (String) clContext.getValue(clContext.getSessionName());
            Session session = sessionManager.getSession(clContext.getSessionName(), cSessionId);
            Map<String, TransInfo> transMap = (Map<String, TransInfo>) session.getAttribute("transMap");
            TransInfo transInfo = transMap.get(clContext.getTransCode());
            // A nonzero lastAccessTime switches the entry from running to finished, which enables
            // the interval check in checkSession.
            transInfo.setLastAccessTime(System.currentTimeMillis());
            transMap.put(clContext.getTransCode(), transInfo);
            session.setAttribute("transMap", transMap);
            sessionManager.updateSession(session);
        }
    }

    /*
     * 检查重复提交是否开启
     */
    private boolean checkIsOpen(String tranCode) {
        // Enabled when the code or "common" is configured, unless "switch" is "off" or isOpen is
        // "false". E.g. {common:{isOpen:"true"}, T01:{isOpen:"false"}} turns T01 off and leaves
        // other codes on.
        if (checkRepeatAccessMap.containsKey(tranCode) || checkRepeatAccessMap.containsKey("common")) {
            String switchSign = (String) checkRepeatAccessMap.get("switch");
            if (switchSign != null && "off".equals(switchSign)) {
                return false;
            } else {
                String isOpen = "";
                Object configureObj = checkRepeatAccessMap.get(tranCode);
                if (configureObj != null && configureObj instanceof Map) {
                    Map<String, String> configureMap = (Map<String, String>) configureObj;
                    isOpen = configureMap.get("isOpen");
                }
                // The "common" isOpen is used only when the code's own map is absent or has a
                // blank isOpen, so a code-level value always wins.
                configureObj = checkRepeatAccessMap.get("common");
                if (!StringUtils.hasText(isOpen) && configureObj != null && configureObj instanceof Map) {
                    Map<String, String> configureMap = (Map<String, String>) configureObj;
                    isOpen = configureMap.get("isOpen");
                }
                if (StringUtils.hasText(isOpen) && "false".equals(isOpen)) {
                    return false;
                }
            }
        }
        // Reached when nothing disabled the check; the code is guarded only if it or "common" is
        // configured.
        return checkRepeatAccessMap.containsKey(tranCode) || checkRepeatAccessMap.containsKey("common");
    }

    /*
     * 获取超时时间
     */
    @SuppressWarnings("unchecked")
	private int getAccessTimeOut(String tranCode) {
        // A code's entry may be a plain string holding the value or a map with "accessTimeOut",
        // and an absent code falls back to "common" in either form. A code map without that key
        // does not fall back, and parseInt then throws NumberFormatException.
        Object timeObject = checkRepeatAccessMap.get(tranCode);
        String timeStr = "";
        if (timeObject == null) {
            Object commonTimeObj = checkRepeatAccessMap.get("common");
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

    /*
     * 获取间隔时间
     */
    @SuppressWarnings("unchecked")
	private int getIntervalTime(String tranCode) {
        // Resolved like getAccessTimeOut but with key "intervalTime"; a plain string entry serves
        // as both the access timeout and the interval.
        Object timeObject = checkRepeatAccessMap.get(tranCode);
        String timeStr = "";
        if (timeObject == null) {
            Object commonTimeObj = checkRepeatAccessMap.get("common");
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
     * 调用Blogic
     *
     * @param context
     *            请求报文上下文
     * @throws BaseException
     */
    protected void execLogic(IContext context) throws BaseException {
        // Delegates to the injected blogicInterceptor, which must be set before this is called.
        blogicInterceptor.preHandle(context);
    }


    /**
     * 设置eCIFID与SessionId关系
     *
     * @param clContext
     *          请求报文上下文
     * @param eCIFID
     *          eCIFID
     * @param sessionId
     *          会话id
     */

    protected void saveSessionByECIFID(ClogicContext clContext,String eCIFID,String sessionId) {
        // Stores sessionId under eCIFID in cache cacheName with expiry timeOut;
        // getSessionIdByECIFID reads it back with the same name and key.
        cacheHandler.put(cacheName, eCIFID, sessionId, timeOut);
    }

    /**
     * 获取eCIFID与SessionId关系
     *
     * @param eCIFID
     *          eCIFID
     * @return sessionId 会话id
     */

    protected String getSessionIdByECIFID(String eCIFID) {
        return (String) cacheHandler.get(cacheName, eCIFID);
    }
    
    /**
     * 重复提交控制
     */
    private Map checkRepeatAccessMap = new HashMap();


    /**
     * 预留数据获取cacheHandler
     *
     */
    public CacheHandler getCacheHandler() {
        return cacheHandler;
    }

    public void setCacheHandler(CacheHandler cacheHandler) {
        this.cacheHandler = cacheHandler;
    }

    /**
     * 预留数据获取key
     *
     */
    public String getCacheName() {
        return cacheName;
    }

    public void setCacheName(String cacheName) {
        this.cacheName = cacheName;
    }

    /**
     * 预留数据获取过期时间
     *
     */
    public long getTimeOut() {
        return timeOut;
    }

    public void setTimeOut(long timeOut) {
        this.timeOut = timeOut;
    }

    /**
     * sessionManager
     *
     */
    public SessionManager getSessionManager() {
        return sessionManager;
    }

    public void setSessionManager(SessionManager sessionManager) {
        this.sessionManager = sessionManager;
    }

    /**
     * 执行逻辑id
     *
     */
    public String getExceLogicId() {
        return exceLogicId;
    }

    public void setExceLogicId(String exceLogicId) {
        this.exceLogicId = exceLogicId;
    }

    /**
     * 业务拦截器
     *
     */
    public BlogicInterceptor getBlogicInterceptor() {
        return blogicInterceptor;
    }

    public void setBlogicInterceptor(BlogicInterceptor blogicInterceptor) {
        this.blogicInterceptor = blogicInterceptor;
    }


    public Map getCheckRepeatAccessMap() {
        return checkRepeatAccessMap;
    }


    /**
     * The map passed in is kept as is, without a copy, so later changes to it take effect.
     */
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
