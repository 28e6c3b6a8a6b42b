/*
 * Relays a request to the account server. It checks the client address, rebuilds all parameters as
 * a query string on the account server's /billing_if URL, fetches it with HttpClientUtil.get and
 * writes the body back as UTF-8 text.
 */
package com.xy.server.billing;

import com.xy.util.HttpClientUtil;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

/**
 * 代理后台到账号的消息: passes the request's parameters to the account server's /billing_if and writes back its answer.
 */
class ProxyServlet extends HttpServlet {
	private static Logger log = Logger.getLogger(ProxyServlet.class);

	public void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		String addr = BillingUtils.getRemoteAddr(request);
		// A rejected request is only logged and gets an empty response, with no error status.
		if(!Server.instance.checkIP(addr)) {
			log.warn("Possible attack from [" + addr + "] is rejected.");
			return;
		}
		StringBuilder url = new StringBuilder(Server.instance.getAccountServer() + "/billing_if");
		Map params = request.getParameterMap();
		for(Iterator it = params.keySet().iterator(); it.hasNext();) {
			String name = (String)it.next();
			for(String value : (String[])params.get(name)) {
				// The first pair gets '?' and later ones '&'; each value of a repeated name is
				// sent. Names and values are form-encoded, e.g. a=1 and b="x y" give "?a=1&b=x+y".
				url.append(url.indexOf("?") < 0 ? '?' : '&').append(URLEncoder.encode(name, "UTF-8")).append('=').append(URLEncoder.encode(value, "UTF-8"));
			}
		}
		String result = HttpClientUtil.get(url.toString());
		// A null result from HttpClientUtil.get answers 502 instead of an empty body.
		if(result == null) {
			response.sendError(HttpServletResponse.SC_BAD_GATEWAY);
			return;
		}
		response.setContentType("text/plain;charset=UTF-8");
		response.setCharacterEncoding("UTF-8");
		response.getWriter().print(result);
	}
}
