// Stand-in for a payment platform (Ruim) remote service provider: answers success with the data it received.
package backend.dubbo;

import com.ruim.ifsp.extension.RuimRomoteService;

import java.util.HashMap;
import java.util.Map;

/**
 * Answers respCode "660000" with the request's dataMap fields beside it, and the transaction code
 * the call was routed by.
 */
public class EchoRuimService implements RuimRomoteService {

	@SuppressWarnings("unchecked")
	public Map<String, Object> execute(Map<String, Object> param) {
		Map<String, Object> reply = new HashMap<String, Object>((Map<String, Object>) param.get("dataMap"));
		reply.put("respCode", "660000");
		reply.put("respMsg", "交易成功");
		reply.put("txnSubType", param.get("transCode"));
		return reply;
	}
}
