/*
 * Parses fixed-layout replies and prepares outgoing requests through an HxProcessor. On receive,
 * the first five characters are read as a response code. A code that has a dash or is longer than
 * one character counts as an error: the 70 bytes after byte 5 become the message, both go into
 * dataMap, and a GatewayBusinessException is thrown. Otherwise the formatter unpacks the message
 * and the processor post-processes the maps. On send, the processor runs before the parent format.
 */
package com.tellelio.chbank.gateway.service;

import com.tellelio.chbank.gateway.processor.HxProcessor;
import com.tellelio.chbank.util.StringUtil;
import com.tellelio.core.data.DataField;
import com.tellelio.core.log.Trace;
import com.tellelio.gateway.bean.MessageDefine;
import com.tellelio.gateway.exception.GatewayBusinessException;
import com.tellelio.gateway.service.AbstractService;

import java.util.Map;

public class HXService extends AbstractService {

    /**
     * Charset for both getBytes and new String when the error text is cut out, so the byte offsets
     * and the decoding agree; it defaults to GBK and the setter can change it.
     */
    private String encode = "GBK";

    public void unformat(Map headMap, Map dataMap, String recMsg, MessageDefine messageDefine) throws Exception {
        Trace.log("ACTION", 1, "unformat's msg:{}", new Object[]{recMsg});
        // A success code trims to one character with no dash, e.g. "0    " gives "0", while
        // "-1001" is an error; a message shorter than five characters makes substring throw.
        String respCode = StringUtil.getLatin(recMsg.substring(0, 5).trim());
        Trace.log("CONNECT", 0, "respCode's:", new Object[]{respCode});
        // 正常报文里面不会包含-
        if (respCode.contains("-") || respCode.length() > 1) {
            byte[] bErrMsg = new byte[70];
            // The encoded message must be at least 75 bytes long, or arraycopy throws
            // IndexOutOfBoundsException.
            System.arraycopy(recMsg.getBytes(encode), 5, bErrMsg, 0, 70);
            String gbkErrMsg = new String(bErrMsg, encode).trim();
            String u8ErrMsg = StringUtil.getUTF8StringFromGBKString(gbkErrMsg);
            // Both fields are stored before the throw, so a caller that catches the exception
            // still finds them in dataMap.
            dataMap.put("errorCode", new DataField("errorCode", respCode));
            dataMap.put("errorMsg", new DataField("errorMsg", u8ErrMsg));
            throw new GatewayBusinessException(respCode, u8ErrMsg);
        }
        // The formatter must fill the maps first, because processReceive works on the parsed
        // fields.
        getFormater().unformat(headMap, dataMap, recMsg, messageDefine);
        HxProcessor hxProcessor = (HxProcessor) getProcessor();
        hxProcessor.processReceive(headMap, dataMap, messageDefine);
    }

    @Override
    public Object format(Map headMap, Map dataMap, MessageDefine messageDefine) throws Exception {
        HxProcessor hxProcessor = (HxProcessor) getProcessor();
        // processSend runs before super.format so that its changes to headMap and dataMap appear
        // in the formatted output.
        hxProcessor.processSend(headMap, dataMap, messageDefine);
        return super.format(headMap, dataMap, messageDefine);
    }

    public String getEncode() {
        return encode;
    }

    public void setEncode(String encode) {
        this.encode = encode;
    }
}
