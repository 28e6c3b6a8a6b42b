package com.xy.server.billing;

import org.apache.log4j.Logger;

/**
 * Menu of the WeChat subscription account. Creating it needs the account's appid and secret,
 * which are not configured, so it only logs that the menu is not created.
 */
public class WxSubscription {
	private static Logger log = Logger.getLogger(WxSubscription.class);

	public static void sendcreatMenuall() {
		// Each call only logs; no request is sent.
		log.warn("[wx_menu]no WeChat appid/secret configured, menu not created");
	}
}
