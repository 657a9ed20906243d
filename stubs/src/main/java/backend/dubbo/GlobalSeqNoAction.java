// Stand-in for the sequence system's remote flow (BAS01000): hands out global sequence numbers.
package backend.dubbo;

import com.tellelio.core.context.BlogicContext;
import com.tellelio.core.data.DataMap;
import com.tellelio.core.flow.action.AbstractAction;

import java.util.concurrent.atomic.AtomicLong;

/**
 * The next global sequence number, ten digits, into sequenceNo.
 */
public class GlobalSeqNoAction extends AbstractAction {

	private static final AtomicLong NEXT = new AtomicLong(1);

	public int execute(BlogicContext context, DataMap confMap) {
		context.getDataMap().put("sequenceNo", String.format("%010d", NEXT.getAndIncrement()));
		return 0;
	}
}
