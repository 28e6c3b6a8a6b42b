package com.xy.server.account.util;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Plain HTTP GET.
 */
public class HttpUtils {

	/**
	 * @param out receives the response body (the error body for a status of 400 or more)
	 * @return the HTTP status code
	 */
	public static int httpGet(String url, ByteArrayOutputStream out) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		// 30 s to connect and 30 s between reads; a timeout throws SocketTimeoutException to the
		// caller.
		conn.setConnectTimeout(30000);
		conn.setReadTimeout(30000);
		try {
			int code = conn.getResponseCode();
			// getInputStream throws for a status of 400 or more, so the error body is read
			// instead. It can be null when there is no body.
			InputStream in = code >= 400 ? conn.getErrorStream() : conn.getInputStream();
			if (in != null) {
				byte[] buf = new byte[4096];
				int n;
				while ((n = in.read(buf)) > 0) {
					out.write(buf, 0, n);
				}
				in.close();
			}
			return code;
		} finally {
			conn.disconnect();
		}
	}
}
