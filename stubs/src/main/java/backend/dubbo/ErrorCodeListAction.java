// Stand-in for the error code system's remote flow: answers the error codes of a file the run supplies.
package backend.dubbo;

import com.tellelio.core.context.BlogicContext;
import com.tellelio.core.data.DataList;
import com.tellelio.core.data.DataMap;
import com.tellelio.core.exception.ActionException;
import com.tellelio.core.exception.BaseException;
import com.tellelio.core.flow.action.AbstractAction;

import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import org.springframework.core.io.DefaultResourceLoader;

/**
 * Appends one row per entry "code=message" of the file named by "file" (a Spring resource
 * location, UTF-8) to the list errorCodeList, for the requesting channel.
 */
public class ErrorCodeListAction extends AbstractAction {

	@SuppressWarnings("unchecked")
	public int execute(BlogicContext context, DataMap confMap) throws BaseException {
		DataMap data = context.getDataMap();
		DataList list = (DataList) data.get("errorCodeList");
		Properties codes = new Properties();
		try {
			Reader reader = new InputStreamReader(new DefaultResourceLoader().getResource(confMap.getElementValue("file"))
					.getInputStream(), "UTF-8");
			try {
				codes.load(reader);
			} finally {
				reader.close();
			}
		} catch (Exception e) {
			throw new ActionException("错误码文件读取失败", e);
		}
		for (Map.Entry<Object, Object> code : new TreeMap<Object, Object>(codes).entrySet()) {
			DataMap row = list.createSubDataMap();
			row.put("errorCode", (String) code.getKey());
			row.put("errorMsg", (String) code.getValue());
			row.put("channel", data.getElementValue("channel"));
			list.add(row);
		}
		return 0;
	}
}
