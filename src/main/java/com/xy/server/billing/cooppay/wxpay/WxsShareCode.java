/*
 * Replies to an XML message with a code for its sender. FromUserName is read from the body, and
 * Server.getWXCode looks up a code for that ID. A text-type XML reply addressed back to the sender
 * carries the code, or a fixed message saying the codes are used up when the lookup returns an
 * empty string.
 */
package com.xy.server.billing.cooppay.wxpay;

import com.xy.server.billing.Server;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public class WxsShareCode extends HttpServlet {

	private static Logger log = Logger.getLogger(WxsShareCode.class);

	private Server server;
	private static final long serialVersionUID = -4390344302195301258L;

	public WxsShareCode(Server server) {
		this.server = server;
	}

	public void service(HttpServletRequest request,
						HttpServletResponse response) throws ServletException, IOException {
		StringBuffer strxml = new StringBuffer();
		BufferedReader buffreader = request.getReader();
		String line = null;
		// Lines are joined with no separators before parsing.
		while ((line = buffreader.readLine()) != null) {
			strxml.append(line);
		}

		Map<String, String> map = XmlUtil.xmlToMap(strxml.toString());
		String openid = map.get("FromUserName");
		
		response.setContentType("text/xml;charset=UTF-8");
		response.setCharacterEncoding("UTF-8");
		PrintWriter pw = response.getWriter();
		
		String ss = server.getWXCode(openid);
		
		HashMap<String, String> remap = new HashMap<>();
		remap.put("ToUserName", openid);
		remap.put("FromUserName", "sample_account");
		// CreateTime is in milliseconds from System.currentTimeMillis.
		remap.put("CreateTime", System.currentTimeMillis() + "");
		remap.put("MsgType", "text");
		if (ss.equals("")) {
			remap.put("Content", "已经兑换完了");
		} else {
			remap.put("Content", ss);
		}
		
		
		String xml = "";
		// If building the XML throws, the empty string is written.
		try {
			xml = XmlUtil.createRequestXml(remap);
		} catch (Exception e) {
			e.printStackTrace();
		}
		pw.write(xml);
	}

}
