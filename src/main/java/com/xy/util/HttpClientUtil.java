package com.xy.util;

import java.util.Map;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.log4j.Logger;

/**
 * Small HTTP helpers (commons-httpclient, 10 s timeouts); both return the trimmed body of a 200 reply.
 */
public class HttpClientUtil {
	private static Logger log = Logger.getLogger(HttpClientUtil.class);

	/** GET; null on any error. */
	public static String get(String url) {
		try {
			// get swallows errors and returns null, while post throws them to its caller.
			return execute(new GetMethod(url));
		} catch (Exception e) {
			log.error("[http_get]url[" + url + "]" + e);
			return null;
		}
	}

	/** Form POST (UTF-8) of the params whose value is not null; throws on error. */
	public static String post(String url, Map<String, Object> params) throws Exception {
		PostMethod method = new PostMethod(url);
		method.getParams().setContentCharset("UTF-8");
		for (Map.Entry<String, Object> e : params.entrySet()) {
			// String.valueOf turns 5 into "5"; null values are left out rather than sent as
			// "null".
			if (e.getValue() != null)
				method.addParameter(e.getKey(), String.valueOf(e.getValue()));
		}
		return execute(method);
	}

	private static String execute(HttpMethod method) throws Exception {
		method.addRequestHeader("Connection", "close");
		try {
			HttpClient httpclient = new HttpClient();
			httpclient.getHttpConnectionManager().getParams().setConnectionTimeout(10000);
			httpclient.getParams().setSoTimeout(10000);
			int code = httpclient.executeMethod(method);
			// The body of a non-200 reply is discarded; only the code reaches the message.
			if (code != 200)
				throw new Exception("HTTP " + code);
			return method.getResponseBodyAsString().trim();
		} finally {
			// The connection is released on success and on every exception.
			method.releaseConnection();
		}
	}
}
