/*
 * Holds the user-facing error texts for store, card, invite and login flows in one static map.
 * init fills it with traditional Chinese for zh_TW, English for en_US and simplified Chinese for
 * any other value. It then lets messages.xml replace or add entries. getMessage is a plain lookup
 * that returns null for unknown keys, so init must run before any message is read.
 */
package com.xy.server.billing;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

public class Resources {
	private static Logger log = Logger.getLogger(Resources.class);
	
	/**
	 * A static HashMap with no locking, written by init and read by getMessage, so filling must
	 * finish before concurrent reads start.
	 */
	private static Map<String, String> messages = new HashMap<String, String>();
	
	public static String getMessage(String key) {
		return messages.get(key);
	}
	
	/**
	 * init only adds or overwrites entries. Calling it again with another locale leaves keys set
	 * only by the earlier call, such as login.infolasted from the default branch.
	 */
	public static void init(String locale) {
		// The locale is compared exactly, so zh_tw or null fall through to the simplified Chinese
		// default.
		if("zh_TW".equals(locale)) {
			messages.put("appstore.invalid_account", "帳號不存在");
			messages.put("appstore.invalid_product", "商品無效");
			messages.put("appstore.invalid_order", "訂單無效");
			messages.put("appstore.connect_error", "抱歉,iTunes平台暫時無法連接,稍后我們會自動為您重試.");
			messages.put("appstore.forbidden", "您使用的版本暫時不允許購買");
			
			messages.put("googleplay.invalid_account", "帳號不存在");
			messages.put("googleplay.invalid_product", "商品無效");
			messages.put("googleplay.invalid_order", "訂單無效");
			messages.put("googleplay.forbidden", "您使用的版本暫時不允許購買");
			
			messages.put("amazon.invalid_account", "帳號不存在");
			messages.put("amazon.invalid_product", "商品無效");
			messages.put("amazon.invalid_order", "訂單無效");
			messages.put("amazon.forbidden", "您使用的版本暫時不允許購買");
			messages.put("amazon.connect_error", "抱歉,Amazon平台暫時無法連接,稍后我們會自動為您重試.");
			
			// account_limit covers a code this account already used; account_limit2 covers
			// exceeding the redemption count for a kind of code.
			messages.put("card.type_mismatch", "卡類型不匹配");
			messages.put("card.account_limit", "您已經使用過該激活碼");
			messages.put("card.account_limit2", "您已超過此類激活碼的兌換次數上限");
			messages.put("card.card_used", "這張卡已經使用過了");
			messages.put("card.paused", "暫停兌換");
			messages.put("card.invalid_card", "卡號無效");
			messages.put("card.expired", "卡已過期");
			
			messages.put("invite.used_phone", "這個設備已經激活過了");
			messages.put("invite.used_account", "這個帳號已經激活過了");
			messages.put("invite.invalid_code", "無效的邀請碼");
			messages.put("invite.invalid_account", "無效的帳號");
		} else if("en_US".equals(locale)) {
			messages.put("appstore.invalid_account", "Invalid account");
			messages.put("appstore.invalid_product", "Invalid product");
			messages.put("appstore.invalid_order", "Invalid order");
			messages.put("appstore.connect_error", "Sorry, iTunes is temporarily unavailable. We will retry for you automatically later.");
			messages.put("appstore.forbidden", "Your version is not allowed to purchase");
			
			messages.put("googleplay.invalid_account", "Invalid account");
			messages.put("googleplay.invalid_product", "Invalid product");
			messages.put("googleplay.invalid_order", "Invalid order");
			messages.put("googleplay.forbidden", "Your version is not allowed to purchase");
			
			messages.put("amazon.invalid_account", "Invalid account");
			messages.put("amazon.invalid_product", "Invalid product");
			messages.put("amazon.invalid_order", "Invalid order");
			messages.put("amazon.forbidden", "Your version is not allowed to purchase");
			messages.put("amazon.connect_error", "Sorry, Amazon is temporarily unavailable. We will retry for you automatically later.");
			
			messages.put("card.type_mismatch", "Card type mismatches");
			messages.put("card.account_limit", "You have already acquired this");
			messages.put("card.account_limit2", "You have already reached maximum times limit of this card");
			messages.put("card.card_used", "This card is used");
			messages.put("card.paused", "Service is canceled");
			messages.put("card.invalid_card", "Invalid card number");
			messages.put("card.expired", "This card is expired");
			
			messages.put("invite.used_phone", "This phone was used");
			messages.put("invite.used_account", "This account was used");
			messages.put("invite.invalid_code", "Invalid invite code");
			messages.put("invite.invalid_account", "Invalid account");
		} else {
			// Only this branch defines login.infolasted and net.netbad. Under zh_TW or en_US,
			// getMessage returns null for those two unless messages.xml supplies them.
			messages.put("appstore.invalid_account", "账号不存在");
			messages.put("appstore.invalid_product", "商品无效");
			messages.put("appstore.invalid_order", "订单无效");
			messages.put("appstore.connect_error", "抱歉，iTunes平台暂时无法连接，稍后我们会自动为您重试。");
			messages.put("appstore.forbidden", "您使用的版本暂时不允许购买");
			
			messages.put("googleplay.invalid_account", "账号不存在");
			messages.put("googleplay.invalid_product", "商品无效");
			messages.put("googleplay.invalid_order", "订单无效");
			messages.put("googleplay.forbidden", "您使用的版本暂时不允许购买");
			
			messages.put("amazon.invalid_account", "账号不存在");
			messages.put("amazon.invalid_product", "商品无效");
			messages.put("amazon.invalid_order", "订单无效");
			messages.put("amazon.forbidden", "您使用的版本暂时不允许购买");
			messages.put("amazon.connect_error", "抱歉，Amazon平台暂时无法连接，稍后我们会自动为您重试。");
			
			messages.put("card.type_mismatch", "卡类型不匹配");
			messages.put("card.account_limit", "您已经使用过该激活码");
			messages.put("card.account_limit2", "您已超过此类激活码的兑换次数上限");
			messages.put("card.card_used", "这张卡已经使用过了");
			messages.put("card.paused", "暂停兑换");
			messages.put("card.invalid_card", "卡号无效");
			messages.put("card.expired", "卡已过期");
			
			messages.put("invite.used_phone", "这个设备已经激活过了");
			messages.put("invite.used_account", "这个账号已经激活过了");
			messages.put("invite.invalid_code", "无效的邀请码");
			messages.put("invite.invalid_account", "无效的账号");
			
			messages.put("login.infolasted", "登录信息已失效，请退出重新登录");
			messages.put("net.netbad", "网络繁忙，请稍后重试");	
		}
		
		// 读取XML配置覆盖
		try {
			SAXReader reader = new SAXReader();
			// External entities are turned off, so the file cannot pull in outside files or URLs
			// while it is parsed.
			reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
	        File f = new File("messages.xml");
	        // A missing messages.xml is not an error; the built-in texts stay as they are.
	        if(f.exists()){
	            Document doc = reader.read(f);
	            Element root = doc.getRootElement();
	            
		        for(Iterator itor = root.elementIterator("message"); itor.hasNext();) {
			        Element element = (Element)itor.next();
			        // An element without id or value puts a null key or value into the map;
			        // HashMap accepts both.
			        String id = element.attributeValue("id");
			        String value = element.attributeValue("value");
			        messages.put(id, value);
		        }
	        }
		} catch(Exception e) {
			// The document is parsed before the loop, so a malformed file is logged and applies no
			// overrides at all.
			log.error(e, e);
		}
	}
}
