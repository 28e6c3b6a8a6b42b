/*
 * Checks a user name and password for the two web channels and answers in the same JSON shapes the
 * registration servlet uses; that servlet also reads the channel constants declared here. doGet
 * screens the channel and prefixes the name with type when one is given. It then asks the account
 * service to verify the credentials and passes the result to send with error code 0.
 */
package com.xy.server.account.http;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.xy.db.hibernateDAO.HibernateUtil;
import com.xy.server.account.AccountEntity;
import com.xy.server.account.AccountServer;
import com.xy.server.account.AccountService;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.hibernate.SessionFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VerifyAccount extends HttpServlet{

	private static final long serialVersionUID = 1L;
	private static final Logger log = LoggerFactory.getLogger(VerifyAccount.class); 
	
	AccountServer server;
	AccountService accountService;
	protected SessionFactory sf = HibernateUtil.getSessionFactory();
	/**
	 * send stores this fixed server-list text with addProperty, so it goes out as a JSON string
	 * value, not as a nested object.
	 */
	public static String EDITIONSERVERLIST = " {\"times\": 0,\"code\": 100,\"data\": {\"serverList\": [{\"serverId\": 1,\"serverName\": \"版署测试\",\"showName\": \"版署测试\",\"priority\": 1,\"serverIp\": \"10.0.0.98\",\"serverPort\": 7501,\"ipd\": \"socket://203.0.113.10:7501\",\"hotDegree\": \"0\",\"state\": 2,\"currnum\": 0,\"isNewServer\": 0,\"maxNum\": 1000}]},\"service\": \"client.getServerList\"} ";
	/**
	 * These channel values are matched with equals in doGet and send, and by
	 * RegisterRealNameServlet.
	 */
	public static String CHANNEL_WWW_WEB = "CCWWWWEB";// www
	public static String CHANNEL_WWW_PHONE = "WWWPHONE";// www
	public static String CHANNEL_WWW_EDITION = "WWWEDITION";// from new Edition
	public VerifyAccount(AccountServer server,AccountService accountService){
		this.server = server;
		this.accountService = accountService;
	}
	
	public void doGet(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {
		resp.setContentType("text/plain;charset=UTF-8");
		resp.setCharacterEncoding("UTF-8");
		String remoteIP = req.getRemoteAddr();
		req.setCharacterEncoding("UTF-8");
		String type = req.getParameter("type");
		String name = req.getParameter("uname");
		String pwd = req.getParameter("pwd");
		String token = req.getParameter("token");
		String channel = req.getParameter("channel");
		PrintWriter pw = resp.getWriter();
		// A missing or unknown channel still goes through send. Neither channel test there
		// matches, so the body is just {} and -199999 never reaches the client.
		if(channel==null) {
			send(pw,null,name,channel,-199999);
			return;
		}
		if(channel.equals(CHANNEL_WWW_PHONE)|| channel.equals(CHANNEL_WWW_WEB)) {
			
		}else {
			send(pw,null,name,channel,-199999);
			return;
		}
		// A type of g with uname alice becomes g:alice, the alias form the registration servlet
		// stores; a null or empty type leaves the bare name.
		if(type != null&& type.length()>0) {
			name = type+":"+name;
		}
		AccountEntity ae = accountService.verifyAccount(name,pwd);
		// Because the error code is 0, a failed check reaches the client as verify 0, while a
		// success reports verify 1.
		send(pw, ae, name, channel, 0);
	}
	/**
	 * constant.equals(channel) lets a null channel fall through both tests safely. In the phone
	 * format, rName is the type-prefixed name when a type was given.
	 */
	void send(PrintWriter pw ,AccountEntity ae,String rName
			,String channel,int errerCode) {
		JsonObject jsonObj = new JsonObject();
		if(CHANNEL_WWW_PHONE.equals(channel)) {
			jsonObj.addProperty("code", 100);
			JsonObject data = new JsonObject();
			jsonObj.add("data", data);
			String service = "user.checklogin";
			if(ae != null) {
				int accId = ae.getId();
				String pwd = ae.getPasswordDec();
				data.addProperty("uname", rName);
				data.addProperty("pwd", pwd);
				data.addProperty("userId", accId);
				data.addProperty("verify", 1);
				data.addProperty("serverlist", server.getServerlist());
			}else if(channel == CHANNEL_WWW_EDITION) {
				//使用测试服务器列表
				int accId = ae.getId();
				String pwd = ae.getPasswordDec();
				data.addProperty("uname", rName);
				data.addProperty("pwd", pwd);
				data.addProperty("userId", accId);
				data.addProperty("verify", 1);
				data.addProperty("serverlist", EDITIONSERVERLIST);
			}else {
				data.addProperty("uname", "");
				data.addProperty("pwd", "");
				data.addProperty("userId", -1);
				data.addProperty("verify", errerCode);
				data.addProperty("serverlist", "");
			}
			jsonObj.addProperty("service",service);
			jsonObj.addProperty("time",System.currentTimeMillis());
		}else if(CHANNEL_WWW_WEB.equals(channel)) {
			jsonObj.addProperty("verify", ae==null?errerCode:1);
		}
		Gson son = new Gson(); 
	    String c = son.toJson(jsonObj);
	    pw.write(c);
	}
	
	
}
