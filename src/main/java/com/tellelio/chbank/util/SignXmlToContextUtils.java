/*
 * Parses an XML message string with dom4j into nested maps and, through getResult, flattens its
 * key/value pairs into a string map. unformat checks that the root element is named "T", then
 * xmlToMap walks the children: an element named "E" becomes a list built by xmlToList, a leaf
 * becomes its text, and any other element recurses into a map. getResult adds an XML declaration
 * when one is missing, calls unformat, then reads "k" and "v" from each map in the "E" list. Every
 * parse failure surfaces as an UnformatException with code SAFU0001.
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

import org.apache.commons.lang3.StringUtils;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

/**
 * 类说明：<br>
 * 公共上传报文解释
 */
@Component("SignXmlToContext")
@Lazy(true)
public class SignXmlToContextUtils {

    /**
     * Declaration that getResult puts in front of input that does not contain "<?xml".
     */
    private static final String XML_HEAD = "<?xml version=\"1.0\" encoding = \"UTF-8\"?>";
    /**
     * Optional overrides, null until setXmlConfig is called; the collection name, version and
     * encoding getters fall back to defaults when the map or the key is absent.
     */
    private Map<String, String> xmlConfig;

    public Map<String, Object> unformat(String message) throws BaseException {

        Map xmlMap = new HashMap();
        try {

            // 禁止解析外部实体
            SAXReader reader = new SAXReader();
            // External general entities, parameter entities and external DTD loading are switched
            // off, so a DOCTYPE that points outside the message is not fetched while parsing.
            reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            Document document = reader.read(new StringReader(message));
            Element rootElement = document.getRootElement();
            // A wrong root name is thrown as a plain Exception so that the catch below wraps it
            // like any parse error.
            if (!this.getRootName().equals(rootElement.getName())) {
                throw new Exception("xml's Msg isn't Correct!!!");
            }
            xmlMap = this.xmlToMap(rootElement);
        } catch (Exception e) {
            throw new UnformatException("SAFU0001", "报文解析异常", e);
        }
        return xmlMap;
    }

    /**
     * Returns null for a null element. Results go into a HashMap, so repeated child names
     * overwrite one another: in <D><M>a</M><M>b</M></D> only the second M survives under "M". Only
     * "E" children keep repeats, as a list.
     */
    private Map<String, Object> xmlToMap(Element element) throws Exception {
        if (element == null) {
            return null;
        }
        Map xmlMap = new HashMap();
        try {
            List<Element> childElementList = element.elements();
            Iterator iterator = childElementList.iterator();

            while (iterator.hasNext()) {
                Element childElement = (Element) iterator.next();
                String key = childElement.getName();
                // Whatever the actual list name is, the list is stored under the key from
                // getListAttrConfig; if several "E" children exist, the last one wins.
                if (this.getListConfig().equals(key)) {
                    xmlMap.put(this.getListAttrConfig(), this.xmlToList(childElement));
                } else if (childElement.elements().size() == 0) {
                    // Only the text of a leaf is kept, passed through unformatHtmlText; attributes
                    // are ignored.
                    xmlMap.put(key, com.tellelio.core.util.StringUtil.unformatHtmlText(childElement.getText()));
                } else {
                    xmlMap.put(key, this.xmlToMap(childElement));
                }
            }
        } catch (Exception e) {
            throw e;
        }
        return xmlMap;
    }

    /**
     * Each child becomes one map of its own children, whatever the child's name, and a leaf child
     * gives an empty map. For example <E><M><k>a</k><v>1</v></M></E> yields [{k=a, v=1}].
     */
    private List<Map<String, Object>> xmlToList(Element element) throws Exception {
        if (element == null) {
            return null;
        }
        List xmlList = new ArrayList();
        try {
            for (int i = 0; i < element.elements().size(); ++i) {
                xmlList.add(this.xmlToMap((Element) element.elements().get(i)));
            }
        } catch (Exception e) {
            // Logs the failure at level 3 before passing the same exception up to unformat.
            Trace.log("ADAPTER", 3, "xml's Msg To List Error:{}", e);
            throw e;
        }
        return xmlList;
    }

    /**
     * The root name is fixed and is not read from xmlConfig.
     */
    private String getRootName() {
        return "T";
    }

    /**
     * The list element name is fixed as well; it is the name xmlToMap compares against each child.
     */
    private String getListConfig() {
        return "E";
    }

    private String getCollConfig() {
        if (this.xmlConfig != null && this.xmlConfig.get("collName") != null) {
            return this.xmlConfig.get("collName");
        }
        return "M";
    }

    private String getListAttrConfig() {
        return "E";
    }

    private String getVersionConfig() {
        if (this.xmlConfig != null && this.xmlConfig.get("version") != null) {
            return this.xmlConfig.get("version");
        }
        return "1.0";
    }

    private String getEncodeConfig() {
        if (this.xmlConfig != null && this.xmlConfig.get("encode") != null) {
            return this.xmlConfig.get("encode");
        }
        return "UTF-8";
    }

    public Map<String, String> getXmlConfig() {
        return this.xmlConfig;
    }

    public void setXmlConfig(Map<String, String> xmlConfig) {
        this.xmlConfig = xmlConfig;
    }

    /**
     * 根据传入的String类型xml报文，解析后返回Map类型报文
     */
    public Map<String, String> getResult(String xmlSrc) throws BaseException {
        // 解析后的Map
        Map<String, String> mapResult = new HashMap<String, String>();

        // isNoneBlank is false for null, empty or whitespace-only input, which skips parsing and
        // returns an empty map.
        if (StringUtils.isNoneBlank(xmlSrc)) {
            if (xmlSrc.indexOf("<?xml") < 0) {
                xmlSrc = XML_HEAD + xmlSrc;
            }
            // 对原报文解析后的Map
            Map<String, Object> result = this.unformat(xmlSrc);

            // 对<E>以下节点解析
            ArrayList body = (ArrayList) result.get("E");

            // Each <M> must hold leaf <k> and <v> children. A repeated k keeps the last v, and a
            // missing k or v stores null. A message without <E> gives no pairs.
            for (int i = 0; body != null && i < body.size(); i++) {
                Map<String, String> map = (Map<String, String>) body.get(i);
                String key = map.get("k");
                String value = map.get("v");

                // put到Map
                mapResult.put(key, value);
            }
        }

        return mapResult;
    }

    /**
     * 用于测试的main方法<br>
     *
     * @param args
     */
    public static void main(String[] args) {
        // 待解析的xml字符串
        String testStr = "<?xml version=\"1.0\" encoding = \"UTF-8\"?>"
                + "<T><D><M><k>付款账号</k><v>62257687xxxxx0989</v></M><M><k>交易金额</k><v>9000</v></M></D>"
                + "<E><M><k>accountNo</k><v>62257687xxxxx0989</v></M><M><k>payAmount</k><v>9000</v></M></E></T>";

        // Runs the same flow as getResult on a fixed sample; only the pairs under <E> are
        // collected (accountNo and payAmount), while the <D> branch stays in result under "D".
        SignXmlToContextUtils xtc = new SignXmlToContextUtils();
        BlogicContext blContext = new BlogicContext();
        DataMap dataMap = blContext.getDataMap();
        // Falls back to a new DataMap when the context has none.
        if (dataMap == null) {
            dataMap = new DataMap();
        }
        try {
            // 获取报文节点对应集合
            Map<String, Object> result = xtc.unformat(testStr);
            ArrayList body = (ArrayList) result.get("E");

            //  对<E>以下节点解析以后返回新的<k，v>集合形式
            Map<String, String> mapResult = new HashMap<String, String>();

            // body is not null-checked here; the sample string does contain an <E> element.
            for (int i = 0; i < body.size(); i++) {
                Map<String, String> map = (Map<String, String>) body.get(i);
                String key = map.get("k");
                String value = map.get("v");
                mapResult.put(key, value);

            }
        } catch (BaseException e) {
            e.printStackTrace();
        }
    }

    /**
     * Walks the map depth-first and prints each key with a "---" prefix. A nested map continues on
     * the same line, and a leaf value ends the line, so {a={b=1}} prints "---a---b---1". dataMap
     * is only passed down the recursion.
     */
    public void printMap(Map<String, Object> input, DataMap dataMap) {
        for (Iterator it = input.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<String, Object> entry = (Map.Entry<String, Object>) it.next();
            System.out.print("---" + entry.getKey());
            if (entry.getValue() != null && entry.getValue() instanceof Map) {
                // 如果值是Map，递归调用printMap方法
                printMap((Map<String, Object>) entry.getValue(), dataMap);
            } else {

                System.out.println("---" + entry.getValue());
            }
        }
    }
}
