package com.xy.server.billing;

import java.io.File;

import org.apache.log4j.Logger;

/**
 * Menu of the WeChat subscription account. Creating it needs the account's appid and secret,
 * which no source holds, so it only reports why the menu is left as it is.
 */
public class WxSubscription {
	private static Logger log = Logger.getLogger(WxSubscription.class);

	public static void sendcreatMenuall() {
		if(!new File("wx_menu.json").exists()) {
			log.info("[wx_menu]wx_menu.json not found, menu not created");
			return;
		}
		log.warn("[wx_menu]no WeChat appid/secret configured, menu not created");
	}
}
