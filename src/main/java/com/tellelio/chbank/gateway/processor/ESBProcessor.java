/*
 * Fills in the ESB request header before sending and interprets the error code after receiving.
 * processSend stamps the date and time, obtains a sequence number from the BAS01000 flow through
 * getGlobalSeqNo, and sets fixed channel, consumer, teller and branch values plus the local host
 * IP. processReceive rewrites a successful errorCode to "0" and throws on failures. The exception
 * is a reply carrying statusTyple, which keeps its error details in the data map instead.
 * getGlobalSeqNo registers a monitor, tags the request with the latest logged CID and runs the
 * flow synchronously.
 */
package com.tellelio.chbank.gateway.processor;

import com.tellelio.chbank.util.DateUtilFormate;
import com.tellelio.core.base.IFPBaseManager;
import com.tellelio.core.exception.BaseException;
import com.tellelio.core.flow.util.DubboFlowUtil;
import com.tellelio.core.log.FlumeLogInf;
import com.tellelio.core.log.LogHandle;
import com.tellelio.core.monitor.Monitor;
import com.tellelio.core.monitor.MonitorManager;
import com.tellelio.core.util.IpUtils;
import com.tellelio.core.util.SpringContextsUtil;
import com.tellelio.core.util.StringUtil;
import com.tellelio.gateway.exception.GatewayBusinessException;
import com.tellelio.gateway.processor.AbstractGatewayProcessor;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class ESBProcessor extends AbstractGatewayProcessor {
	/**
	 * Serves both as the flow service id passed to DubboFlowUtil and as the monitor's logic code.
	 */
	private static String logicId = "BAS01000";
	/**
	 * Fetched from the Spring context on the first getGlobalSeqNo call, then shared by every
	 * instance because it is static.
	 */
	private static MonitorManager monitorManager;

	@Override
	public void processSend(Map headMap, Map dataMap) throws Exception {
		String IP_Address = IPAddress();
		// 请求交易日期
		StringUtil.setValue(headMap, "tranDate", DateUtilFormate.getDate());
		// 请求交易时间
		StringUtil.setValue(headMap, "tranTime", DateUtilFormate.getTime() + "000");
		
		// Without a caller-supplied tranSeqNo, a new one is built as "CCB" + getDateTwo() +
		// sequence number and goes into the header together with globalSeqNo. Otherwise the data
		// map's tranSeqNo is overwritten with a freshly generated one, and globalSeqNo is not set.
		if (!dataMap.containsKey("tranSeqNo")) {
			String sqno = getGlobalSeqNo("CCB");// 全局流水
			// 请求交易流水号 请求系统标识+日期+全局流水
			StringUtil.setValue(headMap, "tranSeqNo",
					"CCB" + DateUtilFormate.getDateTwo() + sqno);
			// 全局流水
			StringUtil.setValue(headMap, "globalSeqNo", sqno);
		} else {
			String sqno = getGlobalSeqNo("CCB");// 全局流水
			// 请求交易流水号 请求系统标识+日期+全局流水
			StringUtil.setValue(dataMap, "tranSeqNo",
					"CCB" + DateUtilFormate.getDateTwo() + sqno);
		}
		
		// 服务场景
		if(!dataMap.containsKey("service_scene")){
			StringUtil.setValue(dataMap, "service_scene","01");
		}
		
		// 渠道请求方式
		if(!dataMap.containsKey("tran_mode")){
			StringUtil.setValue(dataMap, "tran_mode","ONLINE");
		}
		
		// 渠道类型
		StringUtil.setValue(headMap, "channelType", "CCB");
		// 服务编号
		StringUtil.setValue(headMap, "IP_Address", IP_Address);
		// service_id receives the same local host IP as IP_Address.
		StringUtil.setValue(headMap, "service_id", IP_Address);
		// 客户端唯一标识
		StringUtil.setValue(headMap, "consumer_id", "CCB");
		// 柜员号
		StringUtil.setValue(headMap, "counterEmployee", "EBANK001");
		// 机构代码
		StringUtil.setValue(headMap, "branch_ID", "999999");
	}

	@Override
	public void processReceive(Map headMap, Map dataMap) throws Exception {
		String errcode = StringUtil.getValue(dataMap.get("errorCode"));
		String errMsg = StringUtil.getValue(dataMap.get("errorMsg"));
		String statusTyple = null;

		if (dataMap.containsKey("TranCodeType")) {
			String TranCodeType = StringUtil.getValue(dataMap
					.get("TranCodeType"));
			// For DXFU replies, a code shorter than 15 characters is a send failure, while a
			// longer value counts as success and becomes "0". For example, a 6-character code
			// throws, and a 20-character code turns into "0". Replies with any other TranCodeType
			// pass without inspection.
			if (TranCodeType.equals("DXFU")) {
				if (errcode.length() < 15) {
					throw new GatewayBusinessException(errcode, "短信验证码发送失败");
				} else {
					errcode = "0";
					StringUtil.setValue(dataMap, "errorCode", errcode);
				}
			}
		} else {
			if (!errcode.equals("000000")) {
				// 处理一些特殊的错误码，转成流程异常提供给渠道
				if (errcode.equals("ESB-E-000001")
						|| errcode.equals("ESB-E-000042")
						|| errcode.equals("ESB-E-000052")) {
					throw new BaseException(errcode, errMsg);
				} else {
					// 带状态类型的错误返回需保留错误信息
					if (dataMap.containsKey("statusTyple")) {
						// statusTyple is read from the header first and from the data map only
						// when the header value is blank. The code and message are copied into the
						// data map, the message under the key errMsg. The reply throws only if
						// neither source gave a statusTyple.
						statusTyple = StringUtil.getValue(headMap
								.get("statusTyple"));
						if (StringUtils.isBlank(statusTyple)) {
							statusTyple = StringUtil.getValue(dataMap
									.get("statusTyple"));
						}
						StringUtil.setValue(dataMap, "statusTyple", statusTyple);
						StringUtil.setValue(dataMap, "errorCode", errcode);
						StringUtil.setValue(dataMap, "errMsg", errMsg);
						if (StringUtils.isBlank(statusTyple)) {
							throw new GatewayBusinessException(errcode, errMsg);
						}
					} else {
						throw new GatewayBusinessException(errcode, errMsg);
					}
				}
			} else {
				statusTyple = StringUtil.getValue(headMap.get("statusTyple"));
				if (StringUtils.isBlank(statusTyple)) {
					statusTyple = StringUtil.getValue(dataMap
							.get("statusTyple"));
				}
				// 设置errorCode为0
				errcode = "0";
				// A successful 000000 reply leaves errorCode as "0", the same value a successful
				// DXFU reply ends with.
				StringUtil.setValue(dataMap, "errorCode", errcode);
			}
		}
	}

	/**
	 * Asks the BAS01000 flow for a sequence number for srcSystemID. Any BaseException from the
	 * flow is rethrown as a GatewayBusinessException.
	 */
	public static String getGlobalSeqNo(String srcSystemID) throws BaseException {
		Map<String, Object> blogicDataMap = new HashMap<String, Object>();
		// 系统标志
		blogicDataMap.put("srcSystemID", srcSystemID);
		// 服务ID
		blogicDataMap.put("logicId", logicId);// 获取流水号
		LogHandle logHandle = (LogHandle) SpringContextsUtil.getBean("logHandle");
		// When the log thread holds buffered entries, the CID of the most recent one is sent with
		// the request.
		if (logHandle.getLogThread().getFlumeLogInfList().size() > 0) {
			// 取当前日志中最后一个CID
			FlumeLogInf fli = logHandle.getLogThread().getFlumeLogInfList().get(logHandle.getLogThread().getFlumeLogInfList().size() - 1);
			blogicDataMap.put("cid", fli.getFlumeCid());// 插入CID号
		}
		// Monitor id is host address + app name + current millis + 7 random characters. It is
		// registered before the flow runs and passed to the flow as its id.
		String flumeCid = IpUtils.getHostAddress() + logHandle.getAppName() + String.valueOf(System.currentTimeMillis()) + StringUtil.generateRandomString(7);
		Monitor monitor = new Monitor();
		monitor.setLogicCode(logicId);
		monitor.setMonitorId(flumeCid);
		if (null == monitorManager) {
			monitorManager = (MonitorManager) SpringContextsUtil.getBean("monitorManager");
		}
		monitorManager.put(monitor);
		try {
			// 执行服务，获取流水
			blogicDataMap.put("sequenceNo", "");
			// sequenceNo is preset to empty in the request, and the value returned is the
			// sequenceNo entry of the flow's result map, cast to String.
			Map<String, Object> resultMap = DubboFlowUtil.execute(blogicDataMap,
					monitor.getMonitorId(), logicId);
			// Only prints diagnostics; the returned sequence number does not depend on this
			// branch.
			if (null != IFPBaseManager.getBaseInfo()) {
				System.out.println("IFPBaseManager.getBaseInfo()-22-"
						+ IFPBaseManager.getBaseInfo().getVersion());
			} else {
				System.out.println("IFPBaseManager.getBaseInfo() is null");
			}
			return (String) resultMap.get("sequenceNo");
		} catch (BaseException e) {
			throw new GatewayBusinessException("调用获取全局流水服务BAS01000失败", e);
		}
	}

	/**
	 * InetAddress.getLocalHost throws UnknownHostException when the local name cannot be resolved,
	 * and that exception propagates out of processSend.
	 */
	public static String IPAddress() throws UnknownHostException{
		InetAddress address = InetAddress.getLocalHost();
		return address.getHostAddress();
	}
}
