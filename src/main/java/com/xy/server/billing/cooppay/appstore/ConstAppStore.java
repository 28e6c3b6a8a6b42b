/*
 * Holds App Store settings as static state that loadConfig fills from appstore_config.xml in the
 * working directory. checkLoadConfig reloads it when the file's modification time changes.
 * findApplication picks a product entry by bundle id and version, findPurchase looks for a
 * purchase id inside it, and isForbid and isInWhiteList test the two name sets. Reloads build new
 * collections and swap them in rather than editing the old ones.
 */
package com.xy.server.billing.cooppay.appstore;

import com.xy.server.billing.Server;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

/**
 * App Store settings from appstore_config.xml, as ConstGooglePlay does for Google Play:
 * <pre>
 * &lt;appstore&gt;
 *   &lt;verify_url&gt;...&lt;/verify_url&gt; &lt;verify_url_test&gt;...&lt;/verify_url_test&gt;   (default: Apple's)
 *   &lt;account_of_device_limit_7d&gt;-1&lt;/account_of_device_limit_7d&gt;  (also device_of_account_limit_7d,
 *       account_of_device_limit_90d, device_of_account_limit_90d; -1 or absent: no limit)
 *   &lt;white_account&gt;name&lt;/white_account&gt;  &lt;forbid_client&gt;clientid&lt;/forbid_client&gt;  (any number)
 *   &lt;product bid="..." version="..." day_limit="-1"&gt;  (no version: any version)
 *     &lt;currency&gt;CNY&lt;/currency&gt;  (default Server.defaultCurrency)
 *     &lt;purchase id="..." price="600" imoney="60"/&gt;
 *   &lt;/product&gt;
 * &lt;/appstore&gt;
 * </pre>
 */
public class ConstAppStore {

	public static class Application {
		public String bundleID;
		public String version;
		public int defaultDayLimit;
		public String currency;
		public Purchase[] purchases;
	}

	public static class Purchase {
		public String id;
		public int price;
		public int imoney;
	}

	public static String VERIFY_URL = "https://buy.itunes.apple.com/verifyReceipt";
	public static String VERIFY_URL_TEST = "https://sandbox.itunes.apple.com/verifyReceipt";
	public static int accountOfDeviceLimit7d = -1, deviceOfAccountLimit7d = -1, accountOfDeviceLimit90d = -1, deviceOfAccountLimit90d = -1;

	private static Set<String> whiteList = new HashSet<String>();
	private static Set<String> forbidClients = new HashSet<String>();
	private static List<Application> appList = new ArrayList<Application>();
	private static long configFileModifyTime; // modification time of the config file when it was last loaded

	public static void loadConfig() throws Exception {
		SAXReader reader = new SAXReader();
		// Turning off external entities stops the parser from reading other files or URLs that the
		// document names.
		reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
		reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		File f = new File("appstore_config.xml");
		// The time is stored before parsing. If the read or any number parse throws,
		// checkLoadConfig already sees the new time and does not retry until the file changes
		// again.
		configFileModifyTime = f.lastModified();
		Document doc = reader.read(f);
		Element root = doc.getRootElement();

		List<Application> newList = new ArrayList<Application>();
		for (Iterator it = root.elementIterator("product"); it.hasNext();) {
			Element element = (Element) it.next();
			Application app = new Application();
			app.bundleID = element.attributeValue("bid");
			app.version = element.attributeValue("version");
			String dayLimit = element.attributeValue("day_limit");
			// An absent day_limit gives -1 and day_limit="5" gives 5; text that is not a number
			// throws and aborts the whole load.
			app.defaultDayLimit = dayLimit == null ? -1 : Integer.parseInt(dayLimit);
			// Only a missing currency element takes the server default; an empty one yields an
			// empty string.
			app.currency = element.element("currency") != null ? element.elementText("currency") : Server.instance.defaultCurrency;
			List<Purchase> plist = new ArrayList<Purchase>();
			for (Iterator pit = element.elementIterator("purchase"); pit.hasNext();) {
				Element pe = (Element) pit.next();
				Purchase p = new Purchase();
				p.id = pe.attributeValue("id");
				// price and imoney must both be present and numeric, or parseInt throws before any
				// static field below is assigned.
				p.price = Integer.parseInt(pe.attributeValue("price"));
				p.imoney = Integer.parseInt(pe.attributeValue("imoney"));
				plist.add(p);
			}
			app.purchases = plist.toArray(new Purchase[plist.size()]);
			newList.add(app);
		}
		Set<String> newWhite = new HashSet<String>();
		for (Iterator it = root.elementIterator("white_account"); it.hasNext();)
			newWhite.add(((Element) it.next()).getTextTrim());
		Set<String> newForbid = new HashSet<String>();
		for (Iterator it = root.elementIterator("forbid_client"); it.hasNext();)
			newForbid.add(((Element) it.next()).getTextTrim());

		// Assignment runs in order from here. A limit that fails to parse leaves everything above
		// it updated, and everything after it, including the sets and the list, keeps its previous
		// value.
		VERIFY_URL = text(root, "verify_url", "https://buy.itunes.apple.com/verifyReceipt");
		VERIFY_URL_TEST = text(root, "verify_url_test", "https://sandbox.itunes.apple.com/verifyReceipt");
		accountOfDeviceLimit7d = Integer.parseInt(text(root, "account_of_device_limit_7d", "-1"));
		deviceOfAccountLimit7d = Integer.parseInt(text(root, "device_of_account_limit_7d", "-1"));
		accountOfDeviceLimit90d = Integer.parseInt(text(root, "account_of_device_limit_90d", "-1"));
		deviceOfAccountLimit90d = Integer.parseInt(text(root, "device_of_account_limit_90d", "-1"));
		whiteList = newWhite;
		forbidClients = newForbid;
		appList = newList;
	}

	/**
	 * elementTextTrim is null only when the element is absent; a present but empty element returns
	 * "", which for a limit makes parseInt throw.
	 */
	private static String text(Element root, String name, String def) {
		String v = root.elementTextTrim(name);
		return v == null ? def : v;
	}

	public static void checkLoadConfig() throws Exception {
		File f = new File("appstore_config.xml");
		// Any difference triggers a reload, not only a newer time. A deleted file reports 0, so
		// the reload runs and its read throws.
		if (configFileModifyTime != f.lastModified()) {
			loadConfig();
		}
	}

	/**
	 * With entries (b, "1.0") and (b, no version), version "1.0" finds the first, while "2.0" or a
	 * null version falls to the second; an unknown bid gives null.
	 */
	public static Application findApplication(String bid, String version) {
		for (Application app : appList) {
			if (app.bundleID.equals(bid) && app.version != null && app.version.equals(version)) {
				return app;
			}
		}
		// fall back to an entry without a version for this bundle
		for (Application app : appList) {
			if (app.bundleID.equals(bid) && app.version == null) {
				return app;
			}
		}
		return null;
	}

	public static boolean isAppValid(String bid, String version) {
		return findApplication(bid, version) != null;
	}

	public static Purchase findPurchase(String bid, String version, String productId) {
		Application app = findApplication(bid, version);
		if (app == null) {
			return null;
		}
		for (Purchase p : app.purchases) {
			if (p.id.equals(productId)) {
				return p;
			}
		}
		return null;
	}

	public static boolean isForbid(String clientID) {
		// Matches are exact and case-sensitive: configured names are trimmed, the argument is not.
		return forbidClients.contains(clientID);
	}

	public static boolean isInWhiteList(String accountName) {
		return whiteList.contains(accountName);
	}
}
