package com.tellelio.gateway.formater;

import com.tellelio.core.data.DataElement;
import com.tellelio.core.data.DataMap;
import com.tellelio.gateway.bean.GroupMap;
import com.tellelio.gateway.bean.MessageDefine;
import com.tellelio.gateway.bean.MsgField;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the platform gateway's fixed-length formatter (TCP back ends): each field of the
 * definition, in order (groups flattened), takes its length in bytes of the encoding, left-aligned
 * and padded with spaces; the reply is cut the same way and each piece, trimmed, goes to the
 * field's context name (refName, else its name).
 */
public class FixedLengthFormater implements IFormater {

	private String encoding = "GBK";

	public Object format(Map headMap, Map dataMap, MessageDefine messageDefine) throws Exception {
		StringBuilder message = new StringBuilder();
		for (MsgField field : fields(messageDefine)) {
			String value = ((DataMap) dataMap).getElementValue(contextName(field));
			if (value == null || value.trim().length() == 0) {
				value = field.getValue() == null ? "" : field.getValue();
			}
			byte[] bytes = value.getBytes(encoding);
			int length = field.getIntLength();
			if (bytes.length > length) {
				message.append(new String(bytes, 0, length, encoding));
			} else {
				message.append(value);
				for (int i = bytes.length; i < length; i++) {
					message.append(' ');
				}
			}
		}
		return message.toString();
	}

	public void unformat(Map headMap, Map dataMap, String recMsg, MessageDefine messageDefine) throws Exception {
		byte[] bytes = recMsg.getBytes(encoding);
		int offset = 0;
		for (MsgField field : fields(messageDefine)) {
			int length = Math.min(field.getIntLength(), bytes.length - offset);
			if (length <= 0) {
				break;
			}
			((DataMap) dataMap).setElementValue(contextName(field), new String(bytes, offset, length, encoding).trim());
			offset += length;
		}
	}

	private String contextName(MsgField field) {
		return field.getRefName() != null && field.getRefName().length() > 0 ? field.getRefName() : field.getName();
	}

	private List<MsgField> fields(MessageDefine messageDefine) {
		List<MsgField> fields = new ArrayList<MsgField>();
		for (DataElement element : messageDefine.getElementMap().values()) {
			if (element instanceof GroupMap) {
				for (DataElement member : ((GroupMap) element).values()) {
					if (member instanceof MsgField) {
						fields.add((MsgField) member);
					}
				}
			} else if (element instanceof MsgField) {
				fields.add((MsgField) element);
			}
		}
		return fields;
	}

	public void setEncoding(String encoding) {
		this.encoding = encoding;
	}
}
