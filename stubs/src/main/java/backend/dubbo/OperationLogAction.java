// Stand-in for the operation log system's remote flow (BAS080401): keeps each transaction's operation log in memory.
package backend.dubbo;

import com.tellelio.core.context.BlogicContext;
import com.tellelio.core.data.DataMap;
import com.tellelio.core.flow.action.AbstractAction;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The operation log by flow number: operationFlag "0" records the request (customer, transaction
 * code, time, text, client IP), "1" adds the reply (status, time, text) to it.
 */
public class OperationLogAction extends AbstractAction {

	private static final Map<String, Map<String, String>> LOG = new ConcurrentHashMap<String, Map<String, String>>();

	private static final String[] REQUEST = { "cstNo", "transCode", "reqTime", "reqText", "channelIP", "channelId",
			"srcSystemID", "reqId", "cid", "pcid" };

	private static final String[] REPLY = { "status", "repTime", "repText" };

	public int execute(BlogicContext context, DataMap confMap) {
		DataMap data = context.getDataMap();
		String flowNo = String.valueOf(data.getElementValue("flowNo"));
		Map<String, String> entry = LOG.get(flowNo);
		if ("0".equals(data.getElementValue("operationFlag")) || entry == null) {
			entry = new HashMap<String, String>();
			LOG.put(flowNo, entry);
		}
		String[] fields = "0".equals(data.getElementValue("operationFlag")) ? REQUEST : REPLY;
		for (String field : fields) {
			entry.put(field, data.getElementValue(field));
		}
		return 0;
	}

	/**
	 * The operation log of a flow number, or null.
	 */
	public static Map<String, String> get(String flowNo) {
		return LOG.get(flowNo);
	}
}
