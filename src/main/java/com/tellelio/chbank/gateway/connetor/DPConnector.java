/*
 * Sends a message over a pooled HTTP connection, picking the target URL from the message's
 * transaction code and copying the header map onto the connection. The connection is always handed
 * back to the pool, whether the call succeeds or throws.
 */
package com.tellelio.chbank.gateway.connetor;

import com.tellelio.core.data.DataMap;
import com.tellelio.core.util.DataMapChangeUtil;
import com.tellelio.core.util.StringUtil;
import com.tellelio.gateway.connector.HttpConnector;
import com.tellelio.gateway.connector.connect.HttpConnect;

import java.util.HashMap;
import java.util.Map;

public class DPConnector<T extends Map> extends HttpConnector<T>{
	/**
	 * Maps a transaction code to its own URL and replaces the connector's base url for that code.
	 */
	private Map<String,String> urlMap;
	@Override
	public Object sendAndReceive(Object message, T headMap) throws Exception {
		HttpConnect conn = (HttpConnect) getIdleConnect();
		try {
			String tranCode=  StringUtil.getValue(headMap.get("transCode"));
			String dpUrl = super.url;
			// A mapped URL is used only when the map exists and holds non-blank text for the code.
			if(urlMap != null && StringUtil.hasText(getUrlMap().get(tranCode))) {
				dpUrl = getUrlMap().get(tranCode);
			}
			// When the configuration is not a full URL, this replaces any mapped URL: base "svc/",
			// code "Q1" and suffix ".json" give "svc/Q1.json".
			if(!isFullUrl() && conn instanceof HttpConnect ){//非全路径时按交易码拼接
				dpUrl = super.url + tranCode + this.getUriSuffix();
			}
			conn.setUrl(dpUrl);
			// Headers are copied into a new string map, and a DataMap is converted rather than
			// copied directly.
			Map<String,String> map = new HashMap<String,String>();
			if(headMap instanceof DataMap){
				DataMapChangeUtil.dataMapToMap((DataMap)headMap, map);
			}else{
				map.putAll(headMap);
			}
			conn.setHeadMap(map);
			return conn.sendAndReceive(message);		
		}catch(Exception e){
			// The exception is rethrown unchanged, so callers see the original type.
			throw e;
		}finally {
			releaseConnect(conn);
		}
	}
	public Map<String, String> getUrlMap() {
		return urlMap;
	}
	public void setUrlMap(Map<String, String> urlMap) {
		this.urlMap = urlMap;
	}

}
