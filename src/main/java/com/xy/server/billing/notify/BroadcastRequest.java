/*
 * Holds one broadcast text for a partition and, in execute, posts it as a UTF-8 form field to the
 * game server behind that partition's charge callback URL, with 10-second connect and read
 * timeouts. execute returns true when the request is finished: sent, undeliverable, or given up
 * after 10000 errors. It returns false only when the post threw.
 */
package com.xy.server.billing.notify;

import com.google.gson.JsonObject;
import com.xy.server.billing.Server;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.log4j.Logger;

/**
 * Posts a broadcast text to the partition's game server: its charge_notify callback URL with
 * charge_notify replaced by broadcast.
 */
public class BroadcastRequest extends NotifyRequest {
	protected static Logger log = Logger.getLogger(BroadcastRequest.class);

	protected String partition;
	protected String content;

	public BroadcastRequest() {

	}

	public BroadcastRequest(String partition, String content) {
		this.partition = partition;
		this.content = content;
	}

	/**
	 * Both keys are written next to the base fields, and load reads them back without a null
	 * check, so a stored object must carry partition and content.
	 */
	@Override
	public void save(JsonObject attrs) {
		super.save(attrs);
		attrs.addProperty("partition", partition);
		attrs.addProperty("content", content);
	}

	@Override
	public void load(JsonObject attrs) {
		super.load(attrs);
		partition = attrs.get("partition").getAsString();
		content = attrs.get("content").getAsString();
	}

	@Override
	public boolean execute() {
		// give up after too many failed attempts
		if (errorTimes >= 10000)
			return true;
		log.info("[broadcast]partition[" + partition + "]content[" + content + "]");
		String url = ChargeNotifyManager.instance.callbacks.getProperty(partition);
		if (url == null) {
			// sendBroadcast does not check the partition: an unknown one is dropped
			log.error("[broadcast]partition[" + partition + "]not found");
			return true;
		}
		url = Server.instance.wrapCallbackURL(url.replace("charge_notify", "broadcast"));
		PostMethod method = new PostMethod(url);
		method.addRequestHeader("Connection", "close");
		try {
			HttpClient httpclient = new HttpClient();
			httpclient.getHttpConnectionManager().getParams().setConnectionTimeout(10000);
			httpclient.getParams().setSoTimeout(10000);

			method.getParams().setContentCharset("UTF-8");
			method.setRequestHeader("Content-Type", "application/x-www-form-urlencoded;charset=utf-8");
			method.addParameter("content", content);
			int code = httpclient.executeMethod(method);
			// A non-200 reply is only logged and still returns true, so that request is not sent
			// again.
			if (code != 200)
				log.info("[broadcast]url[" + url + "]error code=" + code);
			return true;
		} catch (Exception ex) {
			log.info("[broadcast]url[" + url + "]exception");
			log.error(ex, ex);
			return false;
		} finally {
			method.releaseConnection();
		}
	}
}
