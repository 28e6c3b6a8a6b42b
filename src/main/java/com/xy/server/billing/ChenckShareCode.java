/*
 * Forwards the userid and code request parameters to Server.chenckShareCode and writes the
 * returned string as the whole response body.
 */
package com.xy.server.billing;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ChenckShareCode extends HttpServlet
{

	private static final long serialVersionUID = -1677343640333334885L;

	private Server server;
	
	public ChenckShareCode(Server server) {
		this.server = server;
	}
	
	@Override
	public void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		String userid = request.getParameter("userid");
		String code   = request.getParameter("code");
		PrintWriter pw = response.getWriter();
		// No source-IP check runs here, and null parameters are passed on unchanged.
		// PrintWriter.write throws if the server returns null.
		pw.write(server.chenckShareCode(userid,code));
	}
	
}
