/*
 * Defines a queued notify request that delivers an in-game mail to a partition's callback server
 * over HTTP. save and load write and read its fields as JSON properties. execute looks up the
 * partition's callback URL, points it at the sendmail endpoint and POSTs the mail as form fields.
 */
package com.xy.server.billing.notify;

import com.google.gson.JsonObject;
import com.xy.server.account.util.Base64;
import com.xy.server.account.util.JsonUtil;
import com.xy.server.billing.Server;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.log4j.Logger;

public class SendMailRequest extends NotifyRequest {
	protected static Logger log = Logger.getLogger(SendMailRequest.class);

	protected String partition;
	protected int accountID;
	protected String title, content;
	protected byte[] attachment;
	protected String roleID;

	public SendMailRequest() {

	}

	@Override
	public void save(JsonObject attrs) {
		super.save(attrs);
		attrs.addProperty("partition", partition);
		attrs.addProperty("accountID", accountID);
		attrs.addProperty("title", title);
		attrs.addProperty("content", content);
		// The attachment is stored as Base64 text so the byte array survives the JSON round trip,
		// and load decodes it back; roleID is left out when null and read back with null as the
		// fallback.
		if (attachment != null) {
			try {
				attrs.addProperty("attachment", new String(Base64.encode(attachment), "UTF-8"));
			} catch (Exception e) {

			}
		}
		if (roleID != null)
			attrs.addProperty("roleID", roleID);
	}

	@Override
	public void load(JsonObject attrs) {
		super.load(attrs);
		// partition, accountID, title and content must be present in attrs, because get returns
		// null for a missing key and the getAs call then throws.
		partition = attrs.get("partition").getAsString();
		accountID = attrs.get("accountID").getAsInt();
		title = attrs.get("title").getAsString();
		content = attrs.get("content").getAsString();
		if (attrs.has("attachment"))
			attachment = Base64.decode(attrs.get("attachment").getAsString());
		else
			attachment = null;
		roleID = JsonUtil.getString(attrs, "roleID", null);
	}

	public SendMailRequest(String partition, int accountID, String title, String content, byte[] attachment, String roleID) {
		this.partition = partition;
		this.accountID = accountID;
		this.title = title;
		this.content = content;
		this.attachment = attachment;
		this.roleID = roleID;
	}

	@Override
	public boolean execute() {
		// give up after too many failed attempts
		if (errorTimes >= 10000)
			return true;
		log.info("[send_mail]partition[" + partition + "]account[" + accountID + "]title[" + title + "]content[" + content + "]attachment[" + (attachment == null ? 0 : attachment.length) + "]roleid[" + (roleID == null ? "" : roleID) + "]");
		String url = ChargeNotifyManager.instance.callbacks.getProperty(partition);
		if (url == null) {
			// the partition left the callbacks after sendMail queued this: tried again later
			log.error("[send_mail]partition[" + partition + "]not found");
			return false;
		}
		// Every "charge_notify" in the callback URL becomes "sendmail", so a callback path ending
		// in charge_notify ends in sendmail instead.
		url = url.replace("charge_notify", "sendmail");
		url = Server.instance.wrapCallbackURL(url);
		PostMethod method = new PostMethod(url);
		method.addRequestHeader("Connection", "close");
		try {
			HttpClient httpclient = new HttpClient();
			// Connecting and waiting for response data each time out after 10000 ms, which
			// surfaces as an exception and a false result.
			httpclient.getHttpConnectionManager().getParams().setConnectionTimeout(10000);
			httpclient.getParams().setSoTimeout(10000);

			method.getParams().setContentCharset("UTF-8");
			method.setRequestHeader("Content-Type", "application/x-www-form-urlencoded;charset=utf-8");
			method.addParameter("account", String.valueOf(accountID));
			method.addParameter("title", title);
			method.addParameter("content", content);
			if (attachment != null) {
				byte[] encode = Base64.encode(attachment);
				method.addParameter("attachment", new String(encode, "UTF-8"));
			}
			if (roleID != null)
				method.addParameter("roleid", roleID);
			// Any status code counts as delivered: a non-200 reply is only logged and still
			// returns true, and only exceptions return false.
			int code = httpclient.executeMethod(method);
			if (code != 200)
				log.info("[send_mail]url[" + url + "]error code=" + code);
			return true;
		} catch (Exception ex) {
			log.info("[send_mail]url[" + url + "]exception");
			log.error(ex, ex);
			return false;
		} finally {
			// Released in finally so the connection is freed on both success and exception.
			method.releaseConnection();
		}
	}

}
