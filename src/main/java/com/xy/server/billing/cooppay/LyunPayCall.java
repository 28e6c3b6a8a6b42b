package com.xy.server.billing.cooppay;

import com.xy.server.billing.Server;

import javax.servlet.http.HttpServlet;

/**
 * The /LyunPayCall callback. It handles nothing beyond what HttpServlet gives (GET and POST
 * are refused).
 */
public class LyunPayCall extends HttpServlet {

	public LyunPayCall(Server server) {
	}
}
