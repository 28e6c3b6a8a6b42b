/*
 * Reserves a block of IDs from a counter in the memory database. After the IP check it adds count
 * to the key idgen:gamecode:name. It answers 0 plus the first reserved ID, or 1 on failure.
 */
package com.xy.server.billing;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

class GenerateIDServlet extends HttpServlet {
	private static Logger log = Logger.getLogger(GenerateIDServlet.class);

	protected Server server;
	
	public GenerateIDServlet(Server server) {
		this.server = server;
	}
	
	public void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		// 检查来源IP
		String addr = BillingUtils.getRemoteAddr(request);
		if(!server.checkIP(addr)) {
			log.warn("Possible attack from [" + addr + "] is rejected.");
			return;
		}
		
		String gamecode = request.getParameter("gamecode");
		String name = request.getParameter("name");
		
		int count;
		try {
			// A missing or non-numeric count answers 1 before the counter is touched.
			count = Integer.parseInt(request.getParameter("count"));
		} catch(NumberFormatException e) {
			response.getWriter().println("1");
			return;
		}
		
		response.setContentType("text/plain");
		PrintWriter out = response.getWriter();
		Long newValue = server.getMemDatabase().incrBy("idgen:" + gamecode + ":" + name, count);
		if(newValue != null) {
			out.println("0");
			// incrBy returns the total after adding, so the first reserved ID is that total minus
			// count plus one. For example, counter 100 and count 5 give 105, reserving 101 through
			// 105.
			out.println(newValue - count + 1);
		} else {
			out.println("1");
		}
	}
}
