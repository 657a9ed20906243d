/*
 * Calls a remote Dubbo service chosen by the configured logicId and maps its reply back into the
 * context. execute copies fixed header fields from the context into a request map and adds a body
 * under "dataMap". format builds that body from the message definition bean named logicId +
 * "_send", walking its groups, lists and fields. formatElement passes work to formatField and
 * formatList, which read values from the context or from a list row. The reply is checked by a
 * code whose key and success value depend on the logicId prefix, and then
 * FieldMappingUtil.unformat writes its data into the context.
 */
package com.tellelio.chbank.action;

import com.fairy.ucenter.provide.FairyUSCRemoteService;
import com.tellelio.chbank.util.FieldMappingUtil;
import com.tellelio.core.context.BlogicContext;
import com.tellelio.core.data.DataElement;
import com.tellelio.core.data.DataField;
import com.tellelio.core.data.DataList;
import com.tellelio.core.data.DataMap;
import com.tellelio.core.exception.ActionException;
import com.tellelio.core.exception.BaseException;
import com.tellelio.core.flow.action.AbstractAction;
import com.tellelio.core.log.Trace;
import com.tellelio.core.util.SpringContextsUtil;
import com.tellelio.core.util.StringUtil;
import com.tellelio.gateway.bean.GroupMap;
import com.tellelio.gateway.bean.MessageDefine;
import com.tellelio.gateway.bean.MsgField;
import com.tellelio.gateway.bean.MsgList;
import com.ruim.ifsp.extension.RuimRomoteService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.springframework.util.StringUtils;

public class HdyhDubboAction extends AbstractAction {

	// 执行服务
	@SuppressWarnings("unchecked")
	@Override
	public int execute(BlogicContext context, DataMap confMap) throws BaseException {
		DataMap dataMap = context.getDataMap();
		try {
			String logicId = confMap.getElementValue("logicId");
			if (StringUtils.isEmpty(logicId)) {
				throw new ActionException("dubbo调用组件logicId不能为空！");
			}

			Map<String, Object> param = new HashMap<String, Object>();
			Map<String, Object> flowDataMap = new HashMap<String, Object>();
			// logicId selects the remote bean and names the request definition, and it is also
			// sent as reservedField.
			param.put("reservedField", logicId);

			param.put("versionNo", dataMap.getElementValue("versionNo"));
			param.put("commType", dataMap.getElementValue("commType"));
			param.put("channelIP", dataMap.getElementValue("channelIP"));
			param.put("securityFlag", dataMap.getElementValue("securityFlag"));
			param.put("macCode", dataMap.getElementValue("macCode"));
			param.put("macValue", dataMap.getElementValue("macValue"));
			param.put("packageType", dataMap.getElementValue("packageType"));
			param.put("channel", dataMap.getElementValue("channel"));
			param.put("transTime", dataMap.getElementValue("transTime"));
			param.put("transCode", dataMap.getElementValue("transCode"));
			param.put("transId", dataMap.getElementValue("transId"));
			param.put("iCIFID", dataMap.getElementValue("iCIFID"));
			param.put("eCIFID", dataMap.getElementValue("eCIFID"));
			param.put("reqId", dataMap.getElementValue("reqId"));
			param.put("pcid", dataMap.getElementValue("pcid"));

			format(logicId, dataMap, flowDataMap);

			param.put("dataMap", flowDataMap);

			Trace.log("ACTION", 0, "request dubbo Service data:{}", new Object[]{param});

			Map<String, Object> resultMap = null;
			Object remoteObject = SpringContextsUtil.getRemoteBean(logicId);
			Trace.log("ACTION", 0, "dubbo Service's{}", new Object[]{remoteObject});

			// Two remote interfaces are accepted. For RuimRomoteService, the reservedField and
			// transCode set above are replaced by the context's txnSubType, and versionNo is fixed
			// at "1.0.0". Any other bean type is an error.
			if (remoteObject instanceof FairyUSCRemoteService) {
				FairyUSCRemoteService fairyUSCRemoteService = (FairyUSCRemoteService) remoteObject;
				resultMap = fairyUSCRemoteService.execute(param);
			} else if (remoteObject instanceof RuimRomoteService) {
				param.put("reservedField", dataMap.getElementValue("txnSubType"));
				param.put("transCode", dataMap.getElementValue("txnSubType"));
				param.put("versionNo", "1.0.0");

				RuimRomoteService ruimRomoteService = (RuimRomoteService) remoteObject;

				resultMap = ruimRomoteService.execute(param);
			} else {
				throw new ActionException("logicId[" + logicId + "] 无对应类型dubbo服务" + remoteObject.toString());
			}
			Map<String, Object> resutlDataMap = new HashMap<String, Object>();
			Trace.log("ACTION", 0, "receive dubbo Service data:{}", new Object[]{resultMap});
			// A null or empty reply counts as a communication failure.
			if (null == resultMap || 0 == resultMap.size()) {
				throw new ActionException(logicId + "后端通讯异常！");
			}

			// A logicId starting with "RM" reports through respCode and respMsg, and "660000"
			// means success. On success the whole reply map is unformatted, not a nested dataMap.
			// Other services report through errorCode and errorMsg, with "00000000" meaning
			// success, and must then carry a dataMap.
			if (logicId.startsWith("RM")) {
				if (resultMap.get("respCode") == null || resultMap.get("respMsg") == null) {
					throw new ActionException(logicId + "返回数据异常！");
				}
				String respCode = "660000";
				if (respCode.equals(resultMap.get("respCode"))) {
					Trace.log("ACTION", 0, "receive dubbo Service data:{}", new Object[]{resultMap});
					resutlDataMap = resultMap;
				} else {

					// On a failure code, any returned dataMap is still unformatted into the
					// context. The code and message are then copied to errorCode and errorMsg
					// before the throw.
					if (null != resultMap.get("dataMap")) {
						resutlDataMap = (Map<String, Object>) resultMap.get("dataMap");

						FieldMappingUtil.unformat(logicId, dataMap, resutlDataMap);
					}

					context.getDataMap().setElementValue("errorCode", resultMap.get("respCode").toString());
					context.getDataMap().setElementValue("errorMsg", resultMap.get("respMsg").toString());
					throw new ActionException(resultMap.get("respCode").toString(), resultMap.get("respMsg").toString());
				}
			} else {
				if (resultMap.get("errorCode") == null || resultMap.get("errorMsg") == null) {
					throw new ActionException(logicId + "返回数据异常！");
				}
				if (!"00000000".equals(resultMap.get("errorCode"))) {

					if (null != resultMap.get("dataMap")) {
						resutlDataMap = (Map<String, Object>) resultMap.get("dataMap");

						FieldMappingUtil.unformat(logicId, dataMap, resutlDataMap);
					}

					context.getDataMap().setElementValue("errorCode", resultMap.get("errorCode").toString());
					context.getDataMap().setElementValue("errorMsg", resultMap.get("errorMsg").toString());
					throw new ActionException(resultMap.get("errorCode").toString(),
							resultMap.get("errorMsg").toString());
				}
				if (null == resultMap.get("dataMap")) {
					throw new ActionException(logicId + "返回数据异常！");
				}

				Trace.log("ACTION", 0, "receive dubbo Service data:{}", new Object[]{resultMap});
				resutlDataMap = (Map<String, Object>) resultMap.get("dataMap");
			}
			// 字段反解析
			FieldMappingUtil.unformat(logicId, dataMap, resutlDataMap);
		} catch (Exception e) {
			// Every exception is wrapped in a new ActionException, including the ActionExceptions
			// thrown above.
			throw new ActionException(e);
		}
		return 0;
	}

	/**
	 * 
	 * @param logicId
	 * @param dataMap
	 * @param inputMap
	 * @throws Exception
	 */
	protected void format(String logicId, DataMap dataMap, Map<String, Object> inputMap) throws Exception {
		// The definition bean must exist under logicId + "_send". Groups go through formatGroup
		// and every other entry through formatElement, each adding keys to inputMap.
		MessageDefine requestMsgDefine = SpringContextsUtil.getBean(logicId + "_send",
				MessageDefine.class);

		for (Iterator<Map.Entry<String, DataElement>> elementIter = requestMsgDefine.getElementMap().entrySet().iterator(); elementIter
				.hasNext();) {
			Map.Entry<String, DataElement> elementEntry = elementIter.next();
			DataElement defineElement = elementEntry.getValue();
			if (defineElement instanceof GroupMap) {
				formatGroup(inputMap, dataMap, (GroupMap) defineElement);
			} else {
				formatElement(inputMap, dataMap, defineElement);
			}
		}
	}

	/**
	 * 处理组类型，无控制结构
	 * 
	 * @param map
	 * @param dataMap
	 * @param groupDefine
	 * @throws Exception
	 */
	@SuppressWarnings("unchecked")
	public void formatGroup(Map<String, Object> map, DataMap dataMap, GroupMap groupDefine) throws Exception {
		// 以groupDefine为模板，循环拼装数据
		Iterator<Map.Entry<String, DataElement>> defineIterator = groupDefine.entrySet().iterator();
		// Each entry of the group gets its own map, so the list holds one map per definition
		// entry. A group g with fields a and b yields g -> [{a=..}, {b=..}], with all values read
		// from the same context map.
		List<Map<String, Object>> listValue = new ArrayList<Map<String, Object>>();

		String refName = groupDefine.getName();
		while (defineIterator.hasNext()) {
			Map<String, Object> mapValue = new HashMap<String, Object>();
			Map.Entry<String, DataElement> defineEntry = defineIterator.next();
			DataElement defineElement = defineEntry.getValue();
			if (defineElement instanceof GroupMap) {
				formatGroup(mapValue, dataMap, (GroupMap) defineElement);
			} else {
				formatElement(mapValue, dataMap, defineElement);
			}
			listValue.add(mapValue);
		}
		map.put(refName, listValue);
	}

	/**
	 * 处理元素类型
	 * 
	 * @param map
	 * @param dataMap
	 * @param defineElement
	 * @throws Exception
	 */
	public void formatElement(Map<String, Object> map, DataMap dataMap, DataElement defineElement) throws Exception {
		// Only MsgField and MsgList definitions produce output, and other element types add
		// nothing.
		if (defineElement instanceof MsgField) {
			formatField(map, dataMap, (MsgField) defineElement);
		} else if (defineElement instanceof MsgList) {
			MsgList listDefine = (MsgList) defineElement;
			if (null != listDefine) {
				String key = listDefine.getName();
				// The context is searched by refName when it has text, otherwise by the list's own
				// name. A missing list fails only when it is marked as needed, and otherwise
				// nothing is written.
				String refName = listDefine.getRefName();
				if (StringUtil.hasText(refName)) {
					key = refName;
				}
				DataElement listElement = dataMap.get(key);
				if (null == listElement) {
					if (listDefine.isNeed()) {
						throw new Exception(listDefine.getName() + " is need!");
					}
					return;
				}
				if (listElement instanceof DataList) {
					formatList(map, (DataList<DataElement>) listElement, listDefine);
				} else {
					throw new Exception(key + " is undefine list, here expect of DataList!");
				}
			}
		}
	}

	/**
	 * 填充上下文中元素到包中字段
	 * 
	 * @param map
	 * @param dataMap
	 * @param fieldDefine
	 * @throws Exception
	 */
	public void formatField(Map<String, Object> map, DataMap dataMap, MsgField fieldDefine) throws Exception {
		// The definition's value is a default, and the context field replaces it only when that
		// field has text.
		String key = fieldDefine.getName();
		String value = fieldDefine.getValue();
		String refName = fieldDefine.getRefName();
		if (!StringUtil.hasText(refName)) {
			refName = fieldDefine.getName();
		}
		DataElement dataElement = dataMap.get(refName);
		// A required field missing from the context fails only if it has no default. For name amt,
		// refName txnAmt and default "0", a blank context txnAmt gives amt = "0".
		if (null == dataElement) {
			// 上下文中不存在对应value
			if (fieldDefine.isNeed()) { // 是否是必须
				if (!StringUtil.hasText(value)) { // 定义中没有默认值
					throw new Exception(fieldDefine.getName() + " is need!");
				}
			}

		} else {
			if (dataElement instanceof DataField) {
				DataField dataField = (DataField) dataElement;
				if (null != dataField && StringUtil.hasText(dataField.getValue())) {
					value = dataField.getValue();
				}
			} else {
				throw new Exception(key + " is define field, expect of DataField in context here!");
			}

		}
		// When isEmpty() is false the final value must have text, so a blank default with no
		// context value fails here. Past this check, null becomes "".
		if (!fieldDefine.isEmpty()) { // 不能为空
			if (!StringUtil.hasText(value)) {
				throw new Exception(fieldDefine.getName() + " is empty!");
			}
		}
		value = value == null ? "" : value;

		map.put(key, value);

	}

	/**
	 * 格式化上下文中元素到组装包中列表，且只支持一级，无二级数组
	 * 
	 * @param map
	 * @param dataList
	 * @param listDefine
	 * @throws Exception
	 */
	@SuppressWarnings("unchecked")
	public void formatList(Map<String, Object> map, DataList<DataElement> dataList, MsgList listDefine)
			throws Exception {
		// Every row is formatted against the same field definitions, with values read from that
		// row only. The result is stored under the list's name in the message.
		Object[] fieldDefineArray = listDefine.values().toArray();
		List<Map<String, Object>> listValue = new ArrayList<Map<String, Object>>();
		for (DataElement rowElement : dataList) {
			Map<String, Object> mapValue = new HashMap<String, Object>();
			if (rowElement instanceof DataMap) {
				DataMap rowMap = (DataMap) rowElement;
				for (Object defineObject : fieldDefineArray) {
					formatElement(mapValue, rowMap, (DataElement) defineObject);
				}
				listValue.add(mapValue);
			} else {
				throw new Exception("DataList rows expect of DataMap");
			}
		}
		map.put(listDefine.getName(), listValue);

	}

}
