/*
 * Parses an XML message string into nested maps and lists. unformat reads the text with a dom4j
 * SAXReader that has external entities and external DTD loading turned off, requires the root
 * element to be named "BEDC", and then hands the root to xmlToMap. xmlToMap recurses through the
 * children: leaf text becomes a string, an element with children becomes a nested map, and an
 * element named "records" becomes a list built by xmlToList. xmlConfig, set through its setter,
 * feeds only the getters with defaults. main and printMap run the conversion on a sample message
 * and print the result.
 */
package com.tellelio.chbank.util;

import com.tellelio.adapter.exception.UnformatException;
import com.tellelio.core.context.BlogicContext;
import com.tellelio.core.data.DataMap;
import com.tellelio.core.exception.BaseException;
import com.tellelio.core.log.Trace;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

@Component("XmlToContext")
@Lazy(true)
public class XmlToContextUtils {
	/**
	 * Optional settings read under the keys "collName", "version" and "encode"; if the map is null
	 * or a key is missing, each getter returns its own default.
	 */
	private Map<String, String> xmlConfig;

	
	/**
	 * The returned map is keyed by the root's children, so the root name itself does not appear:
	 * <BEDC><Message><a>1</a></Message></BEDC> gives {Message={a=1}}.
	 */
	public  Map<String, Object> unformat(String message) throws BaseException {
		
			Map xmlMap = new HashMap();
			try {
				SAXReader reader = new SAXReader();
				// Turning off external entities and external DTD loading keeps the parser from
				// pulling in outside content named inside the message.
				reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
				reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
				Document document = reader.read(new StringReader(message));
				 Element rootElement = document.getRootElement();
				 // 验证xml根节点名
		        if (!this.getRootName().equals(rootElement.getName())) {
		            // A plain Exception is thrown here so the catch below wraps a wrong root the
		            // same way as a parse failure.
		            throw new Exception("xml's Msg isn't Correct!!!");
		        }
				xmlMap = xmlToMap(rootElement);
			} catch (Exception e) {				
				// Any failure inside the try ends here with code SAFU0001 and the cause attached,
				// including malformed XML and a wrong root name.
				throw new UnformatException("SAFU0001", "报文解析异常", e);
			}
			
			return xmlMap;
		
	}
	
	/**
	 * Keys are element names, so a repeated sibling name overwrites the earlier entry and only the
	 * last one is kept; attributes, and text mixed in with child elements, are not copied.
	 */
	private Map<String, Object> xmlToMap(Element element) throws Exception {
        if (null == element) {
            return null;
        }
        Map xmlMap = new HashMap();
        try {
        	List<Element>  childElementList= element.elements();
        	for (Element childElement: childElementList) {
        		String key = childElement.getName();
        		// A child named "records" is always stored as a list under "records", even when it
        		// has no children, in which case the list is empty.
        		if (this.getListConfig().equals(key)) {
        			xmlMap.put(this.getListAttrConfig(), xmlToList(childElement));
        		}else {
        			// An element with no child elements counts as a leaf, and its text is passed
        			// through unformatHtmlText before it is stored.
        			if (childElement.elements().size() == 0) {
        				xmlMap.put(key, com.tellelio.core.util.StringUtil.unformatHtmlText(childElement.getText()));						
					}else {
						xmlMap.put(key, xmlToMap(childElement));
					}
        		}
			}

            return xmlMap;
        } catch (Exception ex) {
            throw ex;
        }
    }
	
	/**
	 * Each child becomes one map through xmlToMap, so
	 * <records><record><currType>CNY</currType></record></records> gives [{currType=CNY}]; a child
	 * holding only text gives an empty map.
	 */
	private List<Map<String, Object>> xmlToList(Element element) throws Exception {
        if (null == element) {
            return null;
        }
        List xmlList = new ArrayList();
        try {
            for (int i = 0; i < element.elements().size(); i++) {
                xmlList.add(this.xmlToMap((Element) element.elements().get(i)));
            }
            return xmlList;
        } catch (Exception ex) {
            Trace.log("ADAPTER", 3, "xml's Msg To List Error:{}", ex);
            throw ex;
        }
    }
		
	private String getRootName() {
		return "BEDC";
	}
	
	
	private String getListConfig() {
		return "records";
	}
	
	private String getCollConfig() {
        if (xmlConfig != null && xmlConfig.get("collName")!= null) {
            return xmlConfig.get("collName");
        } else {
            return "coll";
        }
    }

	private String getListAttrConfig() {
		return "records";
	}
	
	

    private String getVersionConfig() {
        if (xmlConfig != null && xmlConfig.get("version") != null) {
            return xmlConfig.get("version");
        } else {
            return "1.0";
        }
    }

    private String getEncodeConfig() {
        if (xmlConfig != null && xmlConfig.get("encode") != null) {
            return xmlConfig.get("encode");
        } else {
            return "UTF-8";
        }
    }

	public Map<String, String> getXmlConfig() {
		return xmlConfig;
	}

	public void setXmlConfig(Map<String, String> xmlConfig) {
		this.xmlConfig = xmlConfig;
	}
	
	/**
	 * Converts the sample message, reads Message→Body and Message→commHead, prints Body through
	 * printMap, then prints "head-XML001" and "currType=CNY" for the single record.
	 */
	public static void main(String[] args) 
    { 
		String testStr = "<?xml version=\"1.0\" encoding = \"UTF-8\"?><BEDC><Message><commHead><tranCode>XML001</tranCode></commHead><Body><account>62257687xxxxx0989</account><amount>9000</amount><records><record><currType>CNY</currType></record></records></Body></Message></BEDC>";
    	
    	XmlToContextUtils xtc = new XmlToContextUtils();
    	BlogicContext blContext = new BlogicContext();
    	DataMap dataMap = blContext.getDataMap();
    	
		// Falls back to a new DataMap when the context has none; printMap only passes it along.
		if(dataMap == null) 
			dataMap = new DataMap();
		
    	try {
			Map<String, Object> result = xtc.unformat(testStr);
			Map<String, Object> body = (Map<String, Object>) ((Map)result.get("Message")).get("Body");
			Map<String, Object> head = (Map<String, Object>) ((Map)result.get("Message")).get("commHead");	
			ArrayList  records = (ArrayList ) ((Map)((Map)result.get("Message")).get("Body")).get("records");
			xtc.printMap(body,dataMap);
			System.out.println("head-"+head.get("tranCode"));
			for(int i=0; i<records.size(); i++) {
				Map<String, String> map = (Map<String, String>) records.get(i);
				System.out.println("currType="+ map.get("currType"));
			}
		} catch (BaseException e) {
			e.printStackTrace();
		}
    	
    	
    }
	
	/**
	 * Prints each key after "---"; a nested map is printed recursively on the same line, and any
	 * other value, including a list, is printed after "---" with a newline.
	 */
	public void printMap(Map<String, Object> input,DataMap dataMap) {
		Iterator it = input.entrySet().iterator();
		while (it.hasNext()){
			Map.Entry<String, Object> entry = (Map.Entry<String, Object>) it.next();
			System.out.print("---"+entry.getKey());
			if(entry.getValue() instanceof Map) {
				printMap((Map<String, Object>) entry.getValue(), dataMap);
			}else {
				System.out.println("---"+entry.getValue());
			}
		}
		
	}
    	
}
