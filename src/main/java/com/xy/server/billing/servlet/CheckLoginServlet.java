/*
 * Checks an account name and password for callers on the server's allowed IP list and answers in
 * plain text. A match prints 0 and then the account id, name and balance, each on its own line.
 * Any other outcome prints 1 and a fixed message.
 */
package com.xy.server.billing.servlet;

import com.xy.net.util.PasswordCipher;
import com.xy.server.account.bean.Account;
import com.xy.server.billing.BillingUtils;
import com.xy.server.billing.Server;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public class CheckLoginServlet extends HttpServlet {

	private static final long serialVersionUID = 195406345667366878L;
	Logger log = Logger.getLogger(CheckLoginServlet.class);
	Server server;

	public CheckLoginServlet(Server server) {
		this.server = server;
	}

	public void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		String addr = BillingUtils.getRemoteAddr(request);
		// Rejected callers get no body at all, only a logged warning.
		if (!server.checkIP(addr)) {
			log.warn("Possible attack from [" + addr + "] is rejected.");
			return;
		}

		response.setContentType("text/plain;charset=UTF-8");
		response.setCharacterEncoding("UTF-8");

		String name = request.getParameter("name");
		String password = request.getParameter("password");
		String partition = request.getParameter("partition");
		// A missing partition becomes empty so the startsWith check below cannot hit null; name
		// and password stay null when absent.
		if (partition == null)
			partition = "";
		String model = request.getParameter("model");
		if (model == null)
			model = "";
		String version = request.getParameter("version");
		if (version == null)
			version = "";

		response.setCharacterEncoding("UTF-8");
		PrintWriter out = response.getWriter();
		Account acc = server.findAccountByName(name);
		if (acc == null) {
			// A second lookup runs only for a name containing a colon, after dropping a leading @
			// from partition.
			if (name != null && name.contains(":")) {
				if (partition.startsWith("@"))
					partition = partition.substring(1);

				acc = server.findAccountByName(name);
			}
		}
		// A found account whose stored password does not verify takes the same failure branch as
		// an unknown name.
		if (acc != null && PasswordCipher.verifyPassword(acc.getPassword(), password)) {
			out.println("0");
			out.println(acc.getId());
			out.println(acc.getName());
			out.println(acc.getBalance().getValue());
		} else {
			out.println("1");
			out.println("\u5e10\u53f7\u4e0d\u5b58\u5728\u6216\u5bc6\u7801\u9519\u8bef");
		}
	}
}
