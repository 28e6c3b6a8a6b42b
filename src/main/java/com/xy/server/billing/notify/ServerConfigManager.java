/*
 * Builds the server list for one game code from charge_partition_config.xml in the working
 * directory. It reads the first game element whose id matches and turns each of that element's
 * server children into an entry.
 */
package com.xy.server.billing.notify;

import java.io.File;
import java.util.Iterator;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

public class ServerConfigManager {
	public static ServerConfigList loadServerList(String gameCode) {
		ServerConfigList ret = new ServerConfigList();
		try {
			SAXReader reader = new SAXReader();
			// External general and parameter entities are switched off so the reader does not load
			// them while parsing.
			reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			File f = new File("charge_partition_config.xml");
			Document doc = reader.read(f);
			for (Iterator it = doc.getRootElement().elementIterator("game"); it.hasNext();) {
				Element elem = (Element) it.next();
				if (gameCode.equals(elem.attributeValue("id"))) {
					ret.name = elem.attributeValue("name");
					ret.filter = elem.attributeValue("filter");
					List list = elem.elements("server");
					for (int i = 0; i < list.size(); i++) {
						Element serverElem = (Element) list.get(i);
						ServerConfig server = new ServerConfig();
						server.name = serverElem.attributeValue("name");
						server.showName = serverElem.attributeValue("showname");
						server.gameCode = serverElem.attributeValue("gamecode");
						server.serverAcc = serverElem.attributeValue("serveracc");
						ret.addServer(server);
					}
					// Stops at the first matching game element, so later game elements with the
					// same id are ignored.
					break;
				}
			}
		} catch (Exception ex) {

		}
		return ret;
	}
}
