/*
 * Base class for multi-level authorization actions. Subclasses check request fields with
 * validation, read per-transaction settings through getTransConf and getAuthConfService, and run
 * configured logic through execService. For each logicId, execService decides once whether the
 * Spring bean is a BusinessLogic, run through blFlowHandle, or is dispatched through
 * dubboFlowAction. It caches that choice, together with an optional "<logicId>_initParams" map, in
 * serviceMap. Before each call, initParams copies literal values or "#field" references into the
 * data map. handleTransSql turns "#name" placeholders into JDBC "?" markers, and setStatus derives
 * a status from an authorization route string.
 */
package com.tellelio.commonlib.action;

import com.tellelio.core.context.BlogicContext;
import com.tellelio.core.data.DataField;
import com.tellelio.core.data.DataList;
import com.tellelio.core.data.DataMap;
import com.tellelio.core.exception.ActionException;
import com.tellelio.core.exception.BaseException;
import com.tellelio.core.flow.FlowHandle;
import com.tellelio.core.flow.action.AbstractAction;
import com.tellelio.core.flow.action.IAction;
import com.tellelio.core.flow.logic.BusinessLogic;
import com.tellelio.core.log.Trace;
import com.tellelio.core.util.SpringContextsUtil;
import com.tellelio.core.util.StringUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.springframework.util.StringUtils;

/**
 * 动态多级授权抽象类
 * 
 */
@SuppressWarnings("unchecked")
public abstract class AbstractAuthAction extends AbstractAction {
	/**
	 * Looked up from the Spring context each time an instance is constructed.
	 */
	private FlowHandle blFlowHandle = (FlowHandle) SpringContextsUtil.getBean("blFlowHandle");

	protected static final String CREATE_AUTH = "createAuthLogicId";// 创建授权记录类型的鉴权route各个节点的处理逻辑
	protected static final String HANDLE_AUTH = "handleAuthLogicId";// 处理user进行授权处理的逻辑
	protected static final String FLOWLOGSQL_INSERT = "insertFlowLogSql";
	protected static final String FLOWLOGSQL_UPDATE = "updateFlowLogSql";
	protected static final String FLOWLOGSQL_SELECT = "selectFlowLogInfoSql";
	protected static final String FLOWLOG_SERVICE_EXEC = "exec";
	protected static final String FLOWLOG_SERVICE_SELECT = "select";
	protected static final String AFTER_SERVICE = "afterService";
	protected static final String FRONT_SERVICE = "frontService";
	protected static final String TRANS_SERVICE = "serviceId";
	protected static final String TRANS_REJECT_SERVICE = "reject_serviceId";
	protected static final String TRANS_RETURN_SERVICE = "return_serviceId";
	protected static final String TRANS_SERVICE_TYPE = "serviceType";
	protected static final String TRANS_SERVICE_TYPE_BL = "bl";
	protected static final String TRANS_SERVICE_TYPE_DUBBO = "dubbo";
	protected static final String SERVICENAME = "serviceName";
	protected static final String INIT_PARAMS = "initParams";
	protected static final String AUTH_STATUS = "authStatus";
	/**
	 * Appended to a logicId to name the bean that holds that service's initial parameters.
	 */
	protected static final String INITPARAMS_SUFFIX = "_initParams";
	/**
	 * Type codes for dataMapPutValue: store the given string itself, or copy the current value of
	 * the field it names.
	 */
	protected static final int VALUE_STRING = 1;
	protected static final int VALUE_DATAFIELD = 2;
	protected static final String STATUS_00 = "00";
	protected static final String STATUS_10 = "10";
	protected static final String STATUS_20 = "20";
	protected static final String STATUS_30 = "30";
	protected static final String STATUS_31 = "31";
	protected static final String STATUS_32 = "32";
	protected static final String STATUS_33 = "33";
	protected static final String STATUS_34 = "34";
	protected static final String STATUS_35 = "35";
	protected static final String STATUS_36 = "36";
	protected static final String STATUS_37 = "37";
	protected static final String STATUS_38 = "38";
	protected static final String STATUS_40 = "40";
	protected static final String STATUS_41 = "41";
	protected static final String STATUS_42 = "42";
	protected static final String STATUS_43 = "43";
	protected static final String STATUS_44 = "44";
	protected static final String STATUS_50 = "50";
	protected static final String STATUS_51 = "51";
	protected static final String STATUS_52 = "52";
	protected static final String STATUS_98 = "98";
	protected static final String STATUS_99 = "99";

	/**
	 * A name runs from "#" to the first character that is not a letter, digit or underscore, so
	 * "#acct_no," matches "#acct_no".
	 */
	private Pattern pattern = Pattern.compile("#[A-Za-z0-9_]+");

	/**
	 * Maps a transaction code to its settings map, which holds keys such as "serviceName";
	 * getTransConf reads it.
	 */
	@SuppressWarnings("rawtypes")
	private Map transConfMap;
	@SuppressWarnings("rawtypes")
	private Map logServiceConfMap;
	@SuppressWarnings("rawtypes")
	private Map authServiceConfMap;

	// 缓存服务类型及其初始化参数
	private Map<String, Object> serviceMap = new HashMap<String, Object>();

	/**
	 * Each required field is checked in turn, and the first one without text ends the check with
	 * an ActionException.
	 */
	protected void validation(DataMap dataMap, String type) throws ActionException {
		String cstNo = dataMap.getElementValue("cstNo");
		if (!StringUtil.hasText(cstNo)) {
			throw new ActionException("企业客户不能为空！");
		}
		String eCIFID = dataMap.getElementValue("eCIFID");
		if (!StringUtil.hasText(eCIFID)) {
			throw new ActionException("客户编号不能为空！");
		}
		String userLevel = dataMap.getElementValue("userLevel");
		if (!StringUtils.hasText(userLevel)) {
			throw new ActionException("用户级别[userLevel]不能为空！");
		}
		String userName = dataMap.getElementValue("userName");
		if (!StringUtils.hasText(userName)) {
			throw new ActionException("用户名称[userName]不能为空！");
		}
		// Only the "handleAuth" type also requires authFlowNo and authFlag; "createAuth" and any
		// other type skip these two checks.
		if (!type.equals("createAuth") && type.equals("handleAuth")) {
			String flowNo = dataMap.getElementValue("authFlowNo");
			if (!StringUtil.hasText(flowNo)) {
				throw new ActionException("交易流水号不能为空！");
			}
			String authFlag = dataMap.getElementValue("authFlag");
			if (!StringUtils.hasText(authFlag)) {
				throw new ActionException("授权标志[authFlag]不能为空！");
			}
		}
	}

	private final IAction dubboFlowAction = (IAction) SpringContextsUtil.getBean("dubboFlowAction");

	/**
	 * On the first call for a logicId the bean is fetched only to classify it, and the type is
	 * cached. Because the type is always set to either "bl" or "dubbo", later calls skip the bean
	 * lookups and always take one of the two branches. When no init-params bean is cached,
	 * initParams receives null and changes nothing.
	 */
	protected void execService(BlogicContext blContext, String logicId) throws BaseException {
		String serviceType = (String) serviceMap.get(logicId);
		Map<String, String> initParams = (Map<String, String>) serviceMap.get(logicId + INITPARAMS_SUFFIX);
		if (!StringUtil.hasText(serviceType)) {
			Object bean = SpringContextsUtil.getBean(logicId);
			if (bean instanceof BusinessLogic) {
				serviceType = TRANS_SERVICE_TYPE_BL;
			} else {
				serviceType = TRANS_SERVICE_TYPE_DUBBO;
			}
			serviceMap.put(logicId, serviceType);
			try {
				// If this lookup fails, the failure is logged at level 2 and the service still
				// runs, only without initial parameters.
				Object initParamsBean = SpringContextsUtil.getBean(logicId + INITPARAMS_SUFFIX);
				if (initParamsBean != null) {
					initParams = (Map<String, String>) initParamsBean;
					serviceMap.put(logicId + INITPARAMS_SUFFIX, initParamsBean);
				}
			} catch (Exception e) {
				Trace.log("ACTION", 2, "获取服务[{}]的初始化参数配置不存在!", logicId);
			}
		}
		// The initial parameters are applied again before every call, so fields they set are
		// refreshed from the current data map each time.
		initParams(blContext.getDataMap(), initParams);
		if (TRANS_SERVICE_TYPE_BL.equals(serviceType)) {
			callService(blContext, logicId);
		} else if (TRANS_SERVICE_TYPE_DUBBO.equals(serviceType)) {
			callDubboService(blContext, logicId);
		}
	}

	/**
	 * The result string is only logged. The caller's logic path is put back afterwards, so the
	 * path left by the nested logic does not stay on the context.
	 */
	private void callService(BlogicContext blContext, String logicId) throws BaseException {
		BusinessLogic businessLogic = (BusinessLogic) blFlowHandle.getLogic(logicId);
		String logicPath = blContext.getLogicPath();
		Trace.log("ACTION", 1, "start execute businessLogic:{}", logicId);
		String result = blFlowHandle.execute(businessLogic, blContext);
		blContext.setLogicPath(logicPath);
		Trace.log("ACTION", 1, "end execute businessLogic:{},result is :{}", logicId, result);
	}

	/**
	 * The conf map carries only logicId. A BaseException passes through unchanged, any other
	 * exception is wrapped, and the integer result is only logged.
	 */
	private void callDubboService(BlogicContext blContext, String logicId) throws BaseException {
		try {
			DataMap confMap = new DataMap(true);
			confMap.put("logicId", new DataField("logicId",logicId));		
			Trace.log("ACTION", 1,"start execute dubbo Service:{}",logicId);
			int result = dubboFlowAction.execute(blContext, confMap);
			Trace.log("ACTION", 1,"end execute dubbo Service:{},result is :{}",logicId,result);
		} catch (BaseException be) {
			throw be;
		} catch (Exception e) {
			throw new BaseException(e);
		}

	}
	
	@SuppressWarnings("rawtypes")
	protected String getTransConf(String transCode, String type) throws ActionException{
		Map transMap = (Map<String, String>)getTransConfMap().get(transCode);
		if(transMap != null){
			if("exec".equals(type) || "select".equals(type))
				return (String)((Map) getLogServiceConfMap().get(transMap.get("serviceName"))).get(type);
			else 
				return (String)transMap.get(type);
		}else{
			throw new ActionException("为找到该请求的交易配置！");
		}
		
	}
	
	// 将sql中的#字段名替换为参数?，数据中对应字段的值按顺序放入数据域的sqlParams列表
	protected String handleTransSql(String sql, BlogicContext blContext){
		// Example: "update t set a=#amt where id=#id" becomes "update t set a=? where id=?", and
		// sqlParams holds [amt, id] with their current values in the same order. The replacement
		// "?" contains no "$" or "\\", so appendReplacement inserts it literally.
		Matcher matcher = pattern.matcher(sql);
		
		StringBuffer result = new StringBuffer();
		DataList params = new DataList();
		String key;
		String value;
		while(matcher.find()){
			// The +1 skips the "#", so the key is the bare field name that is looked up in the
			// data map.
			key = sql.substring(matcher.start(0) + 1, matcher.end(0));
			value = blContext.getDataMap().getElementValue(key);
			params.add(new DataField(key, value));
			matcher.appendReplacement(result, "?");
		}
		matcher.appendTail(result);
		// Replaces any earlier sqlParams list on the context.
		blContext.getDataMap().put("sqlParams", params);
		
		return new String(result);
	}

	/**
	 * With VALUE_DATAFIELD, value is the name of another field, and that field's current value is
	 * copied. Any type code other than the two constants leaves the map unchanged.
	 */
	protected void dataMapPutValue(DataMap dataMap, String fieldName, String value, int type){
		if(type == VALUE_STRING){
			dataMap.put(fieldName, new DataField(fieldName, value));
		}else if(type == VALUE_DATAFIELD){
			dataMap.put(fieldName, new DataField(fieldName, dataMap.getElementValue(value)));
		}
	}
	
	protected void setStatus(BlogicContext blContext, String authRoute){
		
		// Each character is checked, and the first one that is not "0" sets status "3" plus its
		// 1-based position: "0010" gives "33", and all zeros give "00". An empty route splits to
		// one empty string, which is not "0", so it gives "31".
		String[] authRoutes = authRoute.split("");
		for(int i=0; i<authRoutes.length; i++){
			if(!"0".equals(authRoutes[i])){
				dataMapPutValue(blContext.getDataMap(), "status", "3"+(i+1), VALUE_STRING);
				return;
			}
		}
		dataMapPutValue(blContext.getDataMap(), "status", STATUS_00, VALUE_STRING);
		return;
	}
	
	/**
	 * A value starting with "#" is copied from the field named after the "#". Any other value,
	 * including null or blank, is stored as it is. A null map does nothing.
	 */
	private void initParams(DataMap dataMap,Map<String, String> initParams){
		if (initParams != null) {
			for(Map.Entry<String, String> entry: initParams.entrySet()){
				if(StringUtil.hasText(entry.getValue()) && entry.getValue().startsWith("#")){
					dataMapPutValue(dataMap, entry.getKey(),entry.getValue().substring(1),VALUE_DATAFIELD);
				}else{
					dataMapPutValue(dataMap, entry.getKey(),entry.getValue(),VALUE_STRING);
				}
			}
		} 
	}

	/**
	 * Returns the service id configured under type, or null when none is configured.
	 */
	protected String getAuthConfService(String type){
		return (String) getAuthServiceConfMap().get(type);
	}
		
	public Map getTransConfMap() {
		return transConfMap;
	}

	public void setTransConfMap(Map transConfMap) {
		this.transConfMap = transConfMap;
	}

	public Map getLogServiceConfMap() {
		return logServiceConfMap;
	}

	public void setLogServiceConfMap(Map logServiceConfMap) {
		this.logServiceConfMap = logServiceConfMap;
	}

	public Map getAuthServiceConfMap() {
		return authServiceConfMap;
	}

	public void setAuthServiceConfMap(Map authServiceConfMap) {
		this.authServiceConfMap = authServiceConfMap;
	}
	
}
