/*
 * Converts between flat XML documents and string maps. xmlToMap reads one level of child elements
 * under the root, and createRequestXml writes each map entry as one CDATA-wrapped child of an xml
 * root.
 */
package com.xy.server.billing.cooppay.wxpay;

import java.io.StringReader;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.dom4j.Element;
import org.dom4j.io.SAXReader;

/**
 * Flat WeChat documents: <xml><name><![CDATA[value]]></name>...</xml>.
 */
public class XmlUtil {

	/** The root's child elements as name to text; null on bad input. */
	public static Map<String, String> xmlToMap(String xml) {
		try {
			SAXReader reader = new SAXReader();
			reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			Map<String, String> ret = new HashMap<String, String>();
			for (Iterator it = reader.read(new StringReader(xml)).getRootElement().elementIterator(); it.hasNext();) {
				Element e = (Element) it.next();
				// Only direct children of the root are read, and a repeated name keeps the last
				// value. getText gives an element's own text, CDATA included.
				ret.put(e.getName(), e.getText());
			}
			return ret;
		} catch (Exception e) {
			return null;
		}
	}

	public static String createRequestXml(Map<String, String> params) {
		StringBuilder sb = new StringBuilder("<xml>");
		// Elements follow the map's iteration order, which a HashMap does not fix.
		for (Map.Entry<String, String> e : params.entrySet()) {
			sb.append('<').append(e.getKey()).append("><![CDATA[").append(e.getValue()).append("]]></").append(e.getKey()).append('>');
		}
		return sb.append("</xml>").toString();
	}
}
