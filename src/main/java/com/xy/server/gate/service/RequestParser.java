/*
 * Collects a request's parameters when parse runs: first from the URI's query string, then from a
 * form-encoded body, all decoded as UTF-8. Until parse is called every getParam answers null or
 * the default.
 */
package com.xy.server.gate.service;

import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.QueryStringDecoder;
import io.netty.util.CharsetUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Parameters of a request: the query string and a form body (application/x-www-form-urlencoded), UTF-8.
 */
public class RequestParser {

	private final FullHttpRequest req;

	private final Map<String, List<String>> params = new HashMap<String, List<String>>();

	public RequestParser(FullHttpRequest req) {
		this.req = req;
	}

	public void parse() {
		params.putAll(new QueryStringDecoder(req.uri(), CharsetUtil.UTF_8).parameters());
		String type = req.headers().get(HttpHeaderNames.CONTENT_TYPE);
		if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
			String body = req.content().toString(CharsetUtil.UTF_8);
			// putAll swaps whole value lists, so a name in both places keeps only the body's
			// values: ?a=1 with body a=2 gives getParam("a") = "2". The false flag says the body
			// has no path part.
			params.putAll(new QueryStringDecoder(body, CharsetUtil.UTF_8, false).parameters());
		}
	}

	/** @return the first value of the parameter, null when absent */
	public String getParam(String name) {
		List<String> values = params.get(name);
		return values == null || values.isEmpty() ? null : values.get(0);
	}

	public String getParam(String name, String def) {
		String value = getParam(name);
		return value == null ? def : value;
	}
}
