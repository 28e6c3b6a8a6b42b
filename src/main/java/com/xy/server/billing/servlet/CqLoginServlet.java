/*
 * Serves two GET services chosen by the service parameter. user.checklogin validates a login
 * through the server and returns a JSON result. client.getServerList returns a server-list
 * document loaded once in init, so init must run before that service is used. The constructor
 * opens a Redis connection from configuration, and that database's testserverip hash decides which
 * server list a logged-in caller gets.
 */
package com.xy.server.billing.servlet;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.xy.server.account.bean.Account;
import com.xy.server.account.util.RedisDatabase;
import com.xy.server.billing.BillingUtils;
import com.xy.server.billing.Server;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.Map;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.configuration.PropertiesConfiguration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CqLoginServlet extends HttpServlet {
	private final static Logger log = LoggerFactory.getLogger(CqLoginServlet.class);
	Server server;
	/**
	 * JSON text of serverlist.json plus a times field, built once in init and written unchanged
	 * for each client.getServerList request.
	 */
	String content;
	RedisDatabase redisDB;

	/**
	 * jedis_port and jedis_db are read as ints, so a missing or non-numeric value makes getInt
	 * throw and construction fail.
	 */
	public CqLoginServlet(Server server, PropertiesConfiguration configuration) {
		this.server = server;
		String jedisIP = configuration.getString("jedis_ip");
		int port = configuration.getInt("jedis_port");
		String password = configuration.getString("jedis_password");
		int db = configuration.getInt("jedis_db");
		redisDB = new RedisDatabase(jedisIP, port, password, db);
	}

	@Override
	public void init(ServletConfig config) throws ServletException {
		super.init(config);
		System.out.println("ServerList init it");
		File file = new File(".");
		System.out.println("curPath=" + file.getAbsolutePath());
		// serverlist.json is read from the process's working directory.
		String path = file.getAbsolutePath() + "/serverlist.json";
		file = new File(path);
		System.out.println("path=" + file.getAbsolutePath());
		try {
			StringBuffer sb = new StringBuffer();
			FileInputStream fis = new FileInputStream(path);
			// InputStreamReader without a charset decodes the file with the platform default
			// encoding.
			BufferedReader br = new BufferedReader(new InputStreamReader(fis));
			String line = "";
			while ((line = br.readLine()) != null) {
				sb.append(line);
				sb.append("\n");
			}
			content = sb.toString();
			br.close();
			fis.close();

			JsonParser jp = new JsonParser();
			JsonObject jsonObj = jp.parse(content).getAsJsonObject();
			// times is set to the load moment in epoch milliseconds, so it changes only when init
			// runs again.
			jsonObj.addProperty("times", System.currentTimeMillis());
			Gson son = new Gson();
			content = son.toJson(jsonObj);
			System.out.println(content);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void destroy() {
		super.destroy();
		System.out.println("ServerList destroy");
	}

	@Override
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		response.setContentType("text/plain;charset=UTF-8");
		response.setCharacterEncoding("UTF-8");
		String service = request.getParameter("service");
		// A missing service maps to the empty string so the switch does not throw; unknown or
		// missing services get an empty response.
		switch (service == null ? "" : service) {
		case "user.checklogin":
			getUserId(service, request, response);
			break;
		case "client.getServerList":
			PrintWriter pw = response.getWriter();
			pw.write(content);
			break;
		}
	}

	void getUserId(String service, HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		String loginType = request.getParameter("type");
		String uname = request.getParameter("uname");
		String pwd = request.getParameter("pwd");
		String token = request.getParameter("token");
		String model = request.getParameter("model");
		String version = request.getParameter("version");

		// pwd defaults to empty and type to "0" before the login check, while uname, token, model
		// and version may reach cqCheckAccLogin as null.
		if (pwd == null)
			pwd = "";
		if (loginType == null)
			loginType = "0";

		String accName = null;
		Account acc = server.cqCheckAccLogin(loginType, uname, pwd, token, model, version);
		PrintWriter pw = response.getWriter();
		JsonObject jsonObj = new JsonObject();
		// code is 100 in every reply; success or failure is carried by data.verify, 1 or 0, with
		// userId -1 on failure.
		jsonObj.addProperty("code", 100);
		JsonObject data = new JsonObject();
		jsonObj.add("data", data);
		if (acc != null) {
			// clients from the test-server IP list get the test server list
			String currip = BillingUtils.getRemoteAddr(request);
			// Matches the caller's address against the hash's values, not its keys, and a null
			// hash sends the caller down the normal branch.
			Map<String, String> ips = redisDB.hgetall("testserverip");
			if (ips != null && ips.containsValue(currip)) {
				int accId = acc.getId();
				accName = acc.getName();
				data.addProperty("uname", accName);
				data.addProperty("pwd", pwd);
				data.addProperty("userId", accId);
				data.addProperty("verify", 1);
				// Both branches fill the same fields and differ only in which server list they
				// send.
				data.addProperty("serverlist", server.getTestserverlist());
			} else {
				int accId = acc.getId();
				accName = acc.getName();
				data.addProperty("uname", accName);
				data.addProperty("pwd", pwd);
				data.addProperty("userId", accId);
				data.addProperty("verify", 1);
				data.addProperty("serverlist", server.getServerlist());
			}
		} else {
			data.addProperty("uname", "");
			data.addProperty("pwd", "");
			data.addProperty("userId", -1);
			data.addProperty("verify", 0);
			data.addProperty("serverlist", "");
		}
		jsonObj.addProperty("service", service);
		// time is the reply moment in epoch milliseconds.
		jsonObj.addProperty("time", System.currentTimeMillis());
		Gson son = new Gson();
		String c = son.toJson(jsonObj);
		pw.write(c);
	}
}
