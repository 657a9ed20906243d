/*
 * Base class for authorization actions: it checks incoming request fields, looks up
 * per-transaction configuration, and runs configured services either as business logic through the
 * blFlowHandle bean or through the dubboFlowAction bean. execService works out the kind of service
 * from the Spring bean registered under the logic id. It caches that choice and any
 * "<logicId>_initParams" map in serviceMap, and copies those init params into the data map before
 * making the call. handleTransSql turns #field placeholders into ? markers and stores their values
 * in the data map's sqlParams list. setStatus derives the status code from an authorization route
 * string.
 */
package com.tellelio.hdyh.action;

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
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.springframework.util.StringUtils;

/**
 * @ClassName: AbstractAuthAction
 * @Description: 授权action抽象类
 */
public abstract class AbstractAuthAction extends AbstractAction {

	/**
	 * Resolved from Spring when each instance is constructed, so the bean must exist by then.
	 */
	private FlowHandle blFlowHandle = (FlowHandle) SpringContextsUtil
			.getBean("blFlowHandle");

	// Action操作类型
	protected static final String CREATE_AUTH = "createAuthLogicId";
	protected static final String HANDLE_AUTH = "handleAuthLogicId";

	// Sql过程常量
	protected static final String FLOWLOGSQL_INSERT = "insertFlowLogSql";
	protected static final String FLOWLOGSQL_UPDATE = "updateFlowLogSql";
	protected static final String FLOWLOGSQL_SELECT = "selectFlowLogInfoSql";

	// FlowLog日志映射常量
	protected static final String FLOWLOG_SERVICE_EXEC = "exec";
	protected static final String FLOWLOG_SERVICE_SELECT = "select";

	// 服务事件处理常量
	protected static final String AFTER_SERVICE = "afterService";
	protected static final String FRONT_SERVICE = "frontService";

	// 交易服务常量
	protected static final String TRANS_SERVICE = "serviceId";
	protected static final String TRANS_REJECT_SERVICE = "reject_serviceId";
	protected static final String TRANS_RETURN_SERVICE = "return_serviceId";
	protected static final String TRANS_SERVICE_TYPE = "serviceType";
	protected static final String TRANS_SERVICE_TYPE_BL = "bl";
	protected static final String TRANS_SERVICE_TYPE_DUBBO = "dubbo";

	// 服务名称常量
	protected static final String SERVICENAME = "serviceName";

	// 服务初始化参数
	protected static final String INIT_PARAMS = "initParams";

	// 交易授权状态字段
	protected static final String AUTH_STATUS = "authStatus";

	// BL配置初始参数map后缀
	protected static final String INITPARAMS_SUFFIX = "_initParams";

	// 参数值类型
	protected static final int VALUE_STRING = 1;
	protected static final int VALUE_DATAFIELD = 2;

	// 授权状态
	protected static final String STATUS_00 = "00"; // 授权完成，等待处理
	protected static final String STATUS_10 = "10"; // 授权撤回
	protected static final String STATUS_20 = "20"; // 授权拒绝
	protected static final String STATUS_30 = "30"; // 等待处理授权
	protected static final String STATUS_31 = "31"; // 待第一次授权
	protected static final String STATUS_32 = "32"; // 待第二次授权
	protected static final String STATUS_33 = "33"; // 待第三次授权
	protected static final String STATUS_34 = "34"; // 待第四次授权
	protected static final String STATUS_35 = "35"; // 待第五次授权
	protected static final String STATUS_36 = "36"; // 待第六次授权
	protected static final String STATUS_37 = "37"; // 待第七次授权
	protected static final String STATUS_38 = "38"; // 待第八次授权
	protected static final String STATUS_40 = "40"; // 交易处理完成
	protected static final String STATUS_41 = "41"; // 交易处理失败，等待处理
	protected static final String STATUS_42 = "42"; // 交易处理失败，授权撤回
	protected static final String STATUS_43 = "43"; // 交易处理失败，授权拒绝
	protected static final String STATUS_44 = "44"; // 交易处理失败，等待处理授权
	protected static final String STATUS_50 = "50"; // 交易已撤销
	protected static final String STATUS_51 = "51"; // 交易已撤回，等待处理
	protected static final String STATUS_52 = "52"; // 交易已撤回，授权拒绝
	protected static final String STATUS_98 = "98"; // 交易异常，拒绝
	protected static final String STATUS_99 = "99"; // 交易异常，等待操作

	// 流水号编号替换正则表达式
	private Pattern pattern = Pattern.compile("#[A-Za-z0-9_]+");

	private Map transConfMap = null;
	private Map logServiceConfMap = null;
	private Map authServiceConfMap = null;

	/**
	 * Per-instance cache keyed by logicId (service type "bl" or "dubbo") and by logicId +
	 * INITPARAMS_SUFFIX (that service's init params map).
	 */
	private Map<String, Object> serviceMap = new HashMap<String, Object>();

	/**
	 * @Title: validation
	 * @Description: 验证请求数据
	 * @param dataMap
	 * @throws ActionException
	 * @return: void
	 */
	protected void validation(DataMap dataMap, String type)
			throws ActionException {
		// These four fields are required for every type; the extra checks run only when type is
		// "handleAuth", and any other type gets just these.
		String cstNo = dataMap.getElementValue("cstNo");
		if (!StringUtil.hasText(cstNo)) {
			throw new ActionException("企业客户不能为空！");
		}

		// 验证客户号
		String eCIFID = dataMap.getElementValue("eCIFID");
		if (!StringUtil.hasText(eCIFID)) {
			throw new ActionException("客户编号不能为空！");
		}

		// 验证用户级别
		String userLevel = dataMap.getElementValue("userLevel");
		if (!StringUtils.hasText(userLevel)) {
			throw new ActionException("用户级别[userLevel]不能为空！");

		}

		// 验证用户名称
		String userName = dataMap.getElementValue("userName");
		if (!StringUtils.hasText(userName)) {
			throw new ActionException("用户名称[userName]不能为空！");

		}

		if (type.equals("createAuth")) {
			// 创建授权无需额外校验
		} else if (type.equals("handleAuth")) {
			// 验证交易流水号
			String flowNo = dataMap.getElementValue("authFlowNo");
			if (!StringUtil.hasText(flowNo)) {
				throw new ActionException("交易流水号不能为空！");
			}
			// 验证授权标志
			String authFlag = dataMap.getElementValue("authFlag");
			if (!StringUtils.hasText(authFlag)) {
				throw new ActionException("授权标志[authFlag]不能为空！");

			}

		}
	}

	/**
	 * Also looked up from Spring at construction and used for every non-BusinessLogic service.
	 */
	private final IAction dubboFlowAction = (IAction) SpringContextsUtil
			.getBean("dubboFlowAction");

	/**
	 * @Title: execService
	 * @Description: 执行服务方法
	 * @param blContext
	 * @param logicId
	 * @throws BaseException
	 * @return: void
	 */
	protected void execService(BlogicContext blContext, String logicId)
			throws BaseException {
		// Both values come from the cache after the first call for this logicId; a missing init
		// params bean is never cached, so later calls also see null.
		String serviceType = (String) serviceMap.get(logicId);
		Map<String, String> initParams = (Map<String, String>) serviceMap
				.get(logicId + INITPARAMS_SUFFIX);

		if (!StringUtil.hasText(serviceType)) {

			// The bean's type decides the route: a BusinessLogic bean runs locally, and any other
			// bean is sent through the dubbo flow action.
			Object bean = SpringContextsUtil.getBean(logicId);
			if (bean instanceof BusinessLogic) {
				serviceType = TRANS_SERVICE_TYPE_BL;
			} else {
				serviceType = TRANS_SERVICE_TYPE_DUBBO;
			}
			serviceMap.put(logicId, serviceType);

			try {
				// A failed lookup is only logged, so a service without init params still runs.
				Object initParamsBean = SpringContextsUtil.getBean(logicId
						+ INITPARAMS_SUFFIX);
				if (initParamsBean != null) {
					initParams = (Map<String, String>) initParamsBean;
					serviceMap.put(logicId + INITPARAMS_SUFFIX, initParamsBean);
				}
			} catch (Exception e) {
				Trace.log("ACTION", 2, "获取服务[{}]的初始化参数配置不存在!",
						new Object[] { logicId });
			}
		}
		// Applied before the call so the service sees the configured parameters in the context's
		// data map.
		initParams(blContext.getDataMap(), initParams);

		if (TRANS_SERVICE_TYPE_BL.equals(serviceType)) {
			this.callService(blContext, logicId);
		} else if (TRANS_SERVICE_TYPE_DUBBO.equals(serviceType)) {
			this.callDubboService(blContext, logicId);
		}
	}

	/**
	 * @Title: callService
	 * @Description: 调用普通BL服务
	 * @param blContext
	 * @param logicId
	 * @throws BaseException
	 * @return: void
	 */
	private void callService(BlogicContext blContext, String logicId)
			throws BaseException {
		BusinessLogic businessLogic = (BusinessLogic) this.blFlowHandle
				.getLogic(logicId);
		// Saved first because execute may change the context's logic path; restoring it afterwards
		// keeps the calling flow's path in place.
		String logicPath = blContext.getLogicPath();
		Trace.log("ACTION", 1, "start execute businessLogic:{}",
				new Object[] { logicId });
		String result = this.blFlowHandle.execute(businessLogic, blContext);
		blContext.setLogicPath(logicPath);
		Trace.log("ACTION", 1, "end execute businessLogic:{},result is :{}",
				new Object[] { logicId, result });
	}

	/**
	 * @Title: callDubboService
	 * @Description: 调用Dubbo服务
	 * @param blContext
	 * @param logicId
	 * @throws BaseException
	 * @return: void
	 */
	private void callDubboService(BlogicContext blContext, String logicId)
			throws BaseException {
		try {

			// The dubbo action gets a one-field configuration map naming only the logicId to run.
			DataMap confMap = new DataMap(true);
			confMap.put("logicId", new DataField("logicId", logicId));

			Trace.log("ACTION", 1, "start execute dubbo Service:{}",
					new Object[] { logicId });
			int result = this.dubboFlowAction.execute(blContext, confMap);
			Trace.log("ACTION", 1,
					"end execute dubbo Service:{},result is :{}",
					new Object[] { logicId, result });
		} catch (BaseException e) {
			throw e;
		} catch (Exception e) {
			throw new BaseException(e);
		}
	}

	/**
	 * @Title: getTransConf
	 * @Description: 根据交易码返回交易或日志配置信息
	 * @param transCode
	 * @param type
	 * @return
	 * @throws ActionException
	 * @return: String
	 */
	protected String getTransConf(String transCode, String type)
			throws ActionException {

		// An unknown transCode skips to the ActionException at the end.
		Map transMap = (Map) getTransConfMap().get(transCode);
		if (transMap != null) {
			// For "exec" and "select", the transaction's serviceName selects an entry in
			// logServiceConfMap and the SQL key is read there; any other type, e.g. "serviceId",
			// is read directly from the transaction entry.
			if (FLOWLOG_SERVICE_EXEC.equals(type)
					|| FLOWLOG_SERVICE_SELECT.equals(type)) {
				Map logMap = (Map) getLogServiceConfMap().get(
						transMap.get(SERVICENAME));
				return (String) logMap.get(type);
			} else {
				return (String) transMap.get(type);
			}
		}
		throw new ActionException("为找到该请求的交易配置！");
	}

	/**
	 * @Title: handleTransSql
	 * @Description: 将Sql中的#字段替换为参数?，字段值按顺序放入数据域的sqlParams列表
	 * @param sql
	 * @param blContext
	 * @return
	 * @return: String
	 */
	protected String handleTransSql(String sql, BlogicContext blContext) {
		Matcher matcher = this.pattern.matcher(sql);
		StringBuffer result = new StringBuffer();
		DataList params = new DataList();
		// Example: "update t set s=#status where no=#authFlowNo" becomes "update t set s=? where
		// no=?", and sqlParams holds the status and authFlowNo values in that order.
		while (matcher.find()) {
			String key = sql.substring(matcher.start(0) + 1, matcher.end(0));
			String value = blContext.getDataMap()
					.getElementValue(key);
			params.add(new DataField(key, value));
			matcher.appendReplacement(result, "?");
		}
		matcher.appendTail(result);
		// Replaces any earlier sqlParams, so each call serves only the SQL it returns.
		blContext.getDataMap().put("sqlParams", params);
		return new String(result);
	}

	/**
	 * @Title: dataMapPutValue
	 * @Description: 根据类型设置dataMap值
	 * @param dataMap
	 * @param fieldName
	 * @param value
	 * @param type
	 * @return: void
	 */
	protected void dataMapPutValue(DataMap dataMap, String fieldName,
			String value, int type) {
		// VALUE_STRING stores the literal value; VALUE_DATAFIELD treats value as another field
		// name and copies that field's current value. Any other type leaves the map unchanged.
		if (type == VALUE_STRING) {
			dataMap.put(fieldName, new DataField(fieldName, value));
		} else if (type == VALUE_DATAFIELD) {
			dataMap.put(fieldName, new DataField(fieldName,
					dataMap.getElementValue(value)));
		}
	}

	/**
	 * @Title: setStatus
	 * @Description: 根据授权路由设置授权状态
	 * @param blContext
	 * @param authRoute
	 * @return: void
	 */
	protected void setStatus(BlogicContext blContext, String authRoute) {
		// Splits the route into single characters; the first non-"0" position i sets status
		// "3"+(i+1), so "0010" gives "33", positions 1 to 8 match STATUS_31 to STATUS_38, and a
		// route with only "0"s gives STATUS_00.
		String[] authRoutes = authRoute.split("");
		for (int i = 0; i < authRoutes.length; i++) {
			if (!"0".equals(authRoutes[i])) {
				dataMapPutValue(blContext.getDataMap(), "status", "3"
						+ (i + 1), VALUE_STRING);
				return;
			}
		}
		dataMapPutValue(blContext.getDataMap(), "status", STATUS_00,
				VALUE_STRING);

	}

	/**
	 * @Title: initParams
	 * @Description: 将配置的初始参数填充到dataMap
	 * @param dataMap
	 * @param initParams
	 * @return: void
	 */
	private void initParams(DataMap dataMap, Map<String, String> initParams) {
		if (initParams != null) {
			Iterator<Entry<String, String>> iter = initParams.entrySet()
					.iterator();
			while (iter.hasNext()) {
				Map.Entry<String, String> entry = iter.next();
				// A value like "#cstNo" copies the data map's cstNo field into the configured key,
				// while a plain value such as "01" is stored as given.
				if (StringUtil.hasText(entry.getValue()) && entry.getValue().startsWith("#")) {
					this.dataMapPutValue(dataMap, entry.getKey(), entry
							.getValue().substring(1),
							VALUE_DATAFIELD);
				} else {
					this.dataMapPutValue(dataMap, entry.getKey(), entry
							.getValue(), VALUE_STRING);
				}
			}
		}
	}

	/**
	 * @Title: getAuthConfService
	 * @Description: 根据授权类型获取授权服务名称
	 * @param authType
	 * @return
	 * @return: String
	 */
	protected String getAuthConfService(String authType) {
		// Returns null when authType has no entry in authServiceConfMap.
		return (String) getAuthServiceConfMap().get(authType);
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
