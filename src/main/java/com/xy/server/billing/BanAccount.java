/*
 * Changes an account's ban state over HTTP. A caller must pass the shared Server's IP check. The
 * accountid, banAccount and banAccountTime parameters are parsed as integers and handed to
 * Server.changeAccountStatus along with a cause. The servlet writes back true or false.
 */
package com.xy.server.billing;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public class BanAccount extends HttpServlet {
	Logger log = Logger.getLogger(BanAccount.class);
	private static final long serialVersionUID = -6631197647355182232L;
	private Server server;
	
	public BanAccount(Server server) {
		this.server = server;
	}

	public void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		String addr = BillingUtils.getRemoteAddr(request);
		// A rejected caller is logged and gets a response with no body.
		if (!server.checkIP(addr)) {
			log.warn("Possible attack from [" + addr + "] is rejected.");
			return;
		}
		try {
		String accountid = request.getParameter("accountid");
		String state = request.getParameter("banAccount");
		String bantime = request.getParameter("banAccountTime");
		String cause = request.getParameter("cause");
		// When no cause is sent, a fixed default text is stored instead.
		if(cause == null) cause="gm封号";
		PrintWriter pw = response.getWriter();
		// Integer.valueOf throws on a missing or non-numeric parameter, which lands in the catch
		// below and answers "false".
		boolean s = server.changeAccountStatus(Integer.valueOf(accountid),Integer.valueOf(state),cause,Integer.valueOf(bantime));
		pw.write(String.valueOf(s));
		log.info("[banAccount]accountid["+accountid+"]state["+state+"]banAccountTime["+bantime+"]");
		} catch (Exception e) {
			log.error(e, e);
			response.getWriter().write("false");
		}
	}
}
