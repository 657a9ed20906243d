// Stand-in for a user-center (FairyUSC) remote service provider: answers success with the data it received.
package backend.dubbo;

import com.fairy.ucenter.provide.FairyUSCRemoteService;

import java.util.HashMap;
import java.util.Map;

/**
 * Answers errorCode "00000000" and, as its dataMap, the request's dataMap: what a user-center
 * service sends back for a call it accepted.
 */
public class EchoUscService implements FairyUSCRemoteService {

	public Map<String, Object> execute(Map<String, Object> param) {
		Map<String, Object> reply = new HashMap<String, Object>();
		reply.put("errorCode", "00000000");
		reply.put("errorMsg", "交易成功");
		reply.put("dataMap", param.get("dataMap"));
		return reply;
	}
}
