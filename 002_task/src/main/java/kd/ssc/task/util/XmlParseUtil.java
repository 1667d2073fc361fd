/*
 * Builds a WSContext for the login proxy stub from an XML string. getWSContext installs a fresh
 * per-thread map and parses the text with DOCTYPE and external entities disabled. getCode then
 * walks the tree recursively, storing each leaf element's name and trimmed text in that map. Five
 * known names are copied into the context and the map is removed.
 */
package kd.ssc.task.util;

import java.io.StringReader;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.ssc.task.eas.axis.EASLoginProxyServiceStub;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

/**
 * xml文件解析
 */
public class XmlParseUtil {

    /**
     * Holds the map that getCode fills across its recursive calls; it must be set before getCode
     * runs, as getWSContext does.
     */
    private static ThreadLocal<Map<String,String>> localMap = new ThreadLocal<>();

    public static Map<String,String> getCode(Element root){
        Map<String, String> local = localMap.get();
        List<Element> elements = root.elements();
        if (elements != null) {
            for (Element e : elements) {
                if (e.elements().size() > 0) {
                    getCode(e);
                }
                if(e.elements().size() == 0){
                    // Only leaf elements are stored, keyed by local name whatever their depth, so
                    // a later leaf with the same name replaces an earlier one.
                    local.put(e.getName(), e.getTextTrim());
                }
            }
        }
        return local;
    }

    public static EASLoginProxyServiceStub.WSContext getWSContext(String xml) throws DocumentException {
        EASLoginProxyServiceStub.WSContext wsc = new EASLoginProxyServiceStub.WSContext();
        localMap.set(new HashMap<String, String>(16));
        Document document = parseText(xml);
        //获取根节点元素对象
        Element rootElement = document.getRootElement();
        Map<String, String> code = XmlParseUtil.getCode(rootElement);
        // A name absent from the XML leaves that field null.
        wsc.setUserName(code.get("userName"));
        wsc.setPassword(code.get("password"));
        wsc.setSlnName(code.get("slnName"));
        wsc.setDcName(code.get("dcName"));
        wsc.setSessionId(code.get("sessionId"));
        localMap.remove();
        return wsc;
    }

    // 解析xml，禁用DOCTYPE和外部实体
    private static Document parseText(String xml) throws DocumentException {
        SAXReader reader = new SAXReader();
        try {
            reader.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        } catch (SAXException e) {
            // A feature the parser rejects is wrapped in DocumentException, so callers handle one
            // exception type.
            throw new DocumentException(e);
        }
        return reader.read(new StringReader(xml));
    }
}
