package com.tellelio.gateway.formater;

import com.tellelio.gateway.bean.MessageDefine;

import java.util.Map;

/**
 * Stand-in for the platform gateway's formatter: data to message by a message definition, and a
 * reply back into data.
 */
public interface IFormater {

	Object format(Map headMap, Map dataMap, MessageDefine messageDefine) throws Exception;

	void unformat(Map headMap, Map dataMap, String recMsg, MessageDefine messageDefine) throws Exception;
}
