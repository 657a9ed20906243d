/*
 * Shared base for the written-authorization actions. It checks the caller fields that a create or
 * handle request needs, looks up per-transaction configuration from injected maps, and runs a
 * named service either as a business logic through blFlowHandle or through the dubboFlowAction
 * bean. execService decides the service type once per logic id from the Spring bean's class and
 * caches it, together with any matching _initParams map, in serviceMap; init params are then
 * written into the data map before each call. Helpers turn #name placeholders in SQL into ?
 * parameters, fill data-map fields from literals or from other fields, and derive the status code
 * from an authorization route.
 */
package com.tellelio.chbank.action;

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
 * @Description:书面协议模块交易类
 */
public abstract class AbstractAuthAction extends AbstractAction {

	/**
	 * Resolved from the Spring context when each subclass instance is constructed.
	 */
	private FlowHandle blFlowHandle = (FlowHandle) SpringContextsUtil.getBean("blFlowHandle");
	// 书面授权创建交易logicId
	protected static final String CREATE_AUTH = "createAuthLogicId";
	// 书面授权处理交易logicId
	protected static final String HANDLE_AUTH = "handleAuthLogicId";
	// 创建授权流水记录sql
	protected static final String FLOWLOGSQL_INSERT = "insertFlowLogSql";
	// 更新授权流水记录sql
	protected static final String FLOWLOGSQL_UPDATE = "updateFlowLogSql";
	// 查询授权流水记录sql
	protected static final String FLOWLOGSQL_SELECT = "selectFlowLogInfoSql";
	// 活动流水日志保存,get/select返回结果入库服务
	protected static final String FLOWLOG_SERVICE_EXEC = "exec";
	protected static final String FLOWLOG_SERVICE_SELECT = "select";
	// 后置前置处理服务
	protected static final String AFTER_SERVICE = "afterService";
	protected static final String FRONT_SERVICE = "frontService";
	// 授权交易正常处理流程的服务
	protected static final String TRANS_SERVICE = "serviceId";
	// 授权交易拒绝授权的服务
	protected static final String TRANS_REJECT_SERVICE = "reject_" + TRANS_SERVICE;

	// 授权交易退回修改的服务
	protected static final String TRANS_RETURN_SERVICE = "return_" + TRANS_SERVICE;
	// 授权交易服务处理服务类型
	protected static final String TRANS_SERVICE_TYPE = "serviceType";
	// 交易服务类型-bl
	protected static final String TRANS_SERVICE_TYPE_BL = "bl";
	// 交易服务类型-dubbo调用第三方
	protected static final String TRANS_SERVICE_TYPE_DUBBO = "dubbo";
	// 交易服务名称
	protected static final String SERVICENAME = "serviceName";
	// 交易服务初始化参数
	protected static final String INIT_PARAMS = "initParams";
	// 授权状态
	protected static final String AUTH_STATUS = "authStatus";
	// 初始化参数配置的bean名称后缀
	protected static final String INITPARAMS_SUFFIX = "_initParams";
	// 字面量值类型-string
	protected static final int VALUE_STRING = 1;
	// 字面量值类型-datafiled
	protected static final int VALUE_DATAFIELD = 2;
	protected static final String STATUS_00 = "00";// 授权已完成
	protected static final String STATUS_10 = "10";// 授权经办已录入
	protected static final String STATUS_20 = "20";// 复核已拒绝
	protected static final String STATUS_30 = "30";// 授权复核已通过
	/**
	 * setStatus builds 3n from the position n of the first nonzero route digit, so positions 1 to
	 * 8 match STATUS_31 to STATUS_38.
	 */
	protected static final String STATUS_31 = "31";// 请求发生异常，处理中
	protected static final String STATUS_32 = "32";// 签名失败
	protected static final String STATUS_33 = "33";// 通信失败
	protected static final String STATUS_34 = "34";// 错误原因代码
	protected static final String STATUS_35 = "35";// 错误原因描述
	protected static final String STATUS_36 = "36";// 类型错误
	protected static final String STATUS_37 = "37";// 明文错误
	protected static final String STATUS_38 = "38";// return
	protected static final String STATUS_40 = "40";// 等待营销签名
	protected static final String STATUS_41 = "41";// 审批中
	protected static final String STATUS_42 = "42";// 拒绝
	protected static final String STATUS_43 = "43";// 安全审核
	protected static final String STATUS_44 = "44";// 营销签名
	protected static final String STATUS_50 = "50";// 发送MBS成功，等待接收
	protected static final String STATUS_51 = "51";// 发送MBS成功，MBS处理成功
	protected static final String STATUS_52 = "52";// 发送MBS成功，MBS处理失败
	protected static final String STATUS_98 = "98";// 已撤销
	protected static final String STATUS_99 = "99";// 已撤销
	/**
	 * Matches a # followed by letters, digits or underscores; handleTransSql uses it to find SQL
	 * placeholders.
	 */
	private Pattern pattern = Pattern.compile("#[A-Za-z0-9_]+");
	/**
	 * Keyed by transaction code; each value is a Map holding serviceName and the other per-type
	 * settings read by getTransConf.
	 */
	private Map transConfMap;
	/**
	 * Keyed by service name; each value maps exec or select to a setting.
	 */
	private Map logServiceConfMap;
	/**
	 * Maps a type to an authorization service name for getAuthConfService.
	 */
	private Map authServiceConfMap;

	/**
	 * A cache filled by execService: logicId maps to bl or dubbo, and logicId plus _initParams
	 * maps to that service's init-param Map when such a bean exists.
	 */
	private Map<String, Object> serviceMap = new HashMap<String, Object>();

	/**
	 * 业务校验,参数解析
	 * 
	 * @param dataMap
	 * @param type
	 *            请求类型
	 * @throws ActionException
	 */
	protected void validation(DataMap dataMap, String type) throws ActionException {
		// 客户号
		String cstNo = dataMap.getElementValue("cstNo");
		// Checked for every request type: cstNo, eCIFID, userLevel and userName must all have
		// text, or an ActionException naming the missing field stops the action.
		if (!StringUtil.hasText(cstNo)) {
			throw new ActionException("企业客户不能为空！");
		}

		// 网银老客户标识
		String eCIFID = dataMap.getElementValue("eCIFID");
		if (!StringUtil.hasText(eCIFID)) {
			throw new ActionException("客户编号不能为空！");
		}
		// 用户级别-网银经办标识
		String userLevel = dataMap.getElementValue("userLevel");
		if (!StringUtils.hasText(userLevel)) {
			throw new ActionException("用户级别[userLevel]不能为空！");
		}
		// 用户名称
		String userName = dataMap.getElementValue("userName");
		if (!StringUtils.hasText(userName)) {
			throw new ActionException("用户名称[userName]不能为空！");
		}
		
		// Only handleAuth adds checks; createAuth, and any other type, needs just the four fields
		// above.
		if (type.equals("createAuth")) {
		} else if (type.equals("handleAuth")) {
			// 如果是更新授权信息，需要用业务流水号与先前生成的授权流水关联
			String flowNo = dataMap.getElementValue("authFlowNo");
			// handleAuth also needs authFlowNo, which links to the authorization record created
			// earlier, and authFlag.
			if (!StringUtil.hasText(flowNo)) {
				throw new ActionException("交易流水号不能为空！");
			}
			// 授权标志
			String authFlag = dataMap.getElementValue("authFlag");
			if (!StringUtils.hasText(authFlag)) {
				throw new ActionException("授权标志[authFlag]不能为空！");
			}
		}
	}

	/** 调用dubbo接口执行交易 */
	private final IAction dubboFlowAction = (IAction) SpringContextsUtil.getBean("dubboFlowAction");

	/**
	 * 调用交易服务
	 * 
	 * @param blContext
	 * @param logicId
	 * @throws BaseException
	 */
	@SuppressWarnings("unchecked")
	protected void execService(BlogicContext blContext, String logicId) throws BaseException {
		// Both values come from the cache; a miss leaves serviceType empty and initParams null.
		String serviceType = (String) serviceMap.get(logicId);
		Map<String, String> initParams = (Map<String, String>) serviceMap.get(logicId + INITPARAMS_SUFFIX);
		// Resolution happens only on the first call for a logicId, and later calls reuse the
		// cached type and params.
		if (!StringUtil.hasText(serviceType)) {
			// 判断是bl还是dubbo,如果获取的是BusinessLogic判断为bl，否则为dubbo
			Object bean = SpringContextsUtil.getBean(logicId);
			// Any bean that is not a BusinessLogic is treated as a dubbo service.
			if (bean instanceof BusinessLogic) {
				serviceType = TRANS_SERVICE_TYPE_BL;
			} else {
				serviceType = TRANS_SERVICE_TYPE_DUBBO;
			}
			serviceMap.put(logicId, serviceType);
			// 如果本交易存在初始化参数，对其初始化(例如dubbo调用第三方或者log服务一些参数动态配置)
			try {
				// A missing or failing init-param bean is only logged at level 2, and the service
				// still runs without params; because the type is already cached, no later retry
				// happens.
				Object initParamsBean = SpringContextsUtil.getBean(logicId + INITPARAMS_SUFFIX);
				if (initParamsBean != null) {
					initParams = (Map<String, String>) initParamsBean;
					serviceMap.put(logicId + INITPARAMS_SUFFIX, initParamsBean);
				}
			} catch (Exception e) {
				Trace.log("ACTION", 2, "获取服务[{}]的初始化参数配置不存在!", logicId);
			}
		}
		// 初始化初始化参数
		initParams(blContext.getDataMap(), initParams);

		// The params were written into the data map just above, so either kind of service sees
		// them.
		if (TRANS_SERVICE_TYPE_BL.equals(serviceType)) {
			// 执行BL交易
			callService(blContext, logicId);
		} else if (TRANS_SERVICE_TYPE_DUBBO.equals(serviceType)) {
			// 执行 dubbo 交易
			callDubboService(blContext, logicId);
		}
	}

	/**
	 * 执行bl交易
	 * 
	 * @param blContext
	 * @param logicId
	 * @throws BaseException
	 */
	private void callService(BlogicContext blContext, String logicId) throws BaseException {
		// 获取服务逻辑
		BusinessLogic businessLogic = (BusinessLogic) blFlowHandle.getLogic(logicId);
		// A flow handle's execute can change the context's logic path (FMFlowHandle appends the
		// logic id), so the caller's path is saved here and put back after the logic runs.
		String logicPath = blContext.getLogicPath();// 记录原始交易路径
		Trace.log("ACTION", 1, "start execute businessLogic:{}", logicId);
		// The result string is only logged; data the logic produces reaches the caller through the
		// shared data map.
		String result = blFlowHandle.execute(businessLogic, blContext);
		blContext.setLogicPath(logicPath);// 重置原始交易路径
		Trace.log("ACTION", 1, "end execute businessLogic:{},result is :{}", logicId, result);
	}

	/**
	 * 执行dubbo接口交易
	 * 
	 * @param blContext
	 * @param logicId
	 * @throws BaseException
	 */
	private void callDubboService(BlogicContext blContext, String logicId) throws BaseException {
		try {
			// 获取配置
			DataMap confMap = new DataMap(true);
			// The dubbo action gets a fresh config map carrying only logicId, the same shape a
			// flow step's configuration has.
			confMap.put("logicId", new DataField("logicId", logicId));
			Trace.log("ACTION", 1, "start execute dubbo Service:{}", logicId);
			int result = dubboFlowAction.execute(blContext, confMap);
			Trace.log("ACTION", 1, "end execute dubbo Service:{},result is :{}", logicId, result);
		} catch (BaseException be) {
			// Framework exceptions pass through unchanged, and any other exception is wrapped in a
			// BaseException.
			throw be;
		} catch (Exception e) {
			throw new BaseException(e);
		}
	}

	/**
	 * 根据transCode获取工作流交易配置接口
	 * 
	 * @param transCode
	 *            交易码
	 * @param type
	 *            类型分为error(发生错误时，用于回滚工作流日志),exec(发生错误时用于保存工作流日志),select(查询保存授权工作流日志以及保存授权操作流水时获取根据之前生成的主键信息查询对应的授权信息)，目前主要分的是sql和service类型
	 * @return
	 * @throws ActionException
	 */
	protected String getTransConf(String transCode, String type) throws ActionException {
		// For exec and select the lookup has two steps: the transaction's serviceName picks an
		// entry in logServiceConfMap, whose value under the same type key is returned, so type
		// exec with serviceName S yields logServiceConfMap[S][exec]. Any other type is read
		// directly from the transaction's map.
		Map transMap = (Map) getTransConfMap().get(transCode);
		if (transMap != null) {
			if (FLOWLOG_SERVICE_EXEC.equals(type) || FLOWLOG_SERVICE_SELECT.equals(type)) {
				String serviceName = (String) transMap.get(SERVICENAME);
				return (String) ((Map) getLogServiceConfMap().get(serviceName)).get(type);
			} else {
				return (String) transMap.get(type);
			}
		}
		// Reached only when the transaction code has no configuration.
		throw new ActionException("为找到该请求的交易配置！");
	}

	/**
	 * 处理sql中的#NAME字段：每个字段换为参数?，其值按顺序放入数据域的sqlParams列表
	 * 
	 * @param sql
	 *            sql语句
	 * @param blContext
	 *            交易上下文
	 * @return 带参数?的sql
	 */
	protected String handleTransSql(String sql, BlogicContext blContext) {
		// Example: select * from t where no=#authFlowNo and st=#status becomes select * from t
		// where no=? and st=?, and sqlParams holds the fields authFlowNo and status with their
		// current data-map values, in that order.
		Matcher matcher = pattern.matcher(sql);
		StringBuffer result = new StringBuffer();
		DataList params = new DataList();
		while (matcher.find()) {
			// Skips the # so the key is the bare field name.
			String key = sql.substring(matcher.start(0) + 1, matcher.end(0));
			String value = blContext.getDataMap().getElementValue(key);
			params.add(new DataField(key, value));
			matcher.appendReplacement(result, "?");
		}
		matcher.appendTail(result);
		// Replaces any earlier sqlParams, so the list matches the SQL returned by this call.
		blContext.getDataMap().put("sqlParams", params);
		return new String(result);
	}

	/**
	 * 根据字面值类型向dataMap填入对应的字段
	 * 
	 * @param dataMap
	 * @param fieldName
	 * @param value
	 * @param type
	 *            字面值类型，1代表string标识用1，2代表datafield，标识使用2
	 */
	protected void dataMapPutValue(DataMap dataMap, String fieldName, String value, int type) {
		// Any type other than 1 or 2 writes nothing.
		if (type == VALUE_STRING) {
			dataMap.put(fieldName, new DataField(fieldName, value));
		} else if (type == VALUE_DATAFIELD) {
			// The value is read as another field's name, so value cstNo copies the cstNo field's
			// value into fieldName.
			dataMap.put(fieldName, new DataField(fieldName, dataMap.getElementValue(value)));
		}
	}

	/**
	 * 根据type类型调用授权配置服务
	 * 
	 * @param type
	 * @return
	 */
	protected String getAuthConfService(String type) {
		return (String) getAuthServiceConfMap().get(type);
	}

	/**
	 * 根据授权路由设置授权状态
	 * 
	 * @param blContext
	 * @param authRoute
	 */
	protected void setStatus(BlogicContext blContext, String authRoute) {
		// Each character of the route is one step, and the first nonzero step at position n sets
		// status 3n: route 0020 gives 33, and an all-zero route gives 00. An empty route splits
		// into one empty piece, which is not 0, so it gives 31.
		String[] authRoutes = authRoute.split("");
		for (int i = 0; i < authRoutes.length; i++) {
			if (!"0".equals(authRoutes[i])) {
				dataMapPutValue(blContext.getDataMap(), "status", 3 + "" + (i + 1), AbstractAuthAction.VALUE_STRING);
				return;
			}
		}
		dataMapPutValue(blContext.getDataMap(), "status", AbstractAuthAction.STATUS_00, AbstractAuthAction.VALUE_STRING);

	}

	/**
	 * 处理操作服务时的初始化参数配置，目前参数配置对象均为map
	 * 
	 * @param dataMap
	 *            数据域
	 * @param initParams
	 *            参数配置
	 */
	private void initParams(DataMap dataMap, Map<String, String> initParams) {
		// Null params, as when no init-param bean exists, leave the data map unchanged.
		if (initParams != null) {
			for (Map.Entry<String, String> entry : initParams.entrySet()) {
				// A value starting with # copies another field: {channel=#chnl, mode=01} sets
				// channel to the value of field chnl and mode to the literal 01.
				if (StringUtil.hasText(entry.getValue()) && entry.getValue().startsWith("#")) {
					dataMapPutValue(dataMap, entry.getKey(), entry.getValue().substring(1), VALUE_DATAFIELD);
				} else {
					dataMapPutValue(dataMap, entry.getKey(), entry.getValue(), VALUE_STRING);
				}
			}
		}
	}

	/* ************************************************get\set********************************************** */

	public Map getTransConfMap() {
		return transConfMap;
	}

	/**
	 * getTransConf dereferences this map without a null check, so it must be injected before any
	 * lookup.
	 */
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
