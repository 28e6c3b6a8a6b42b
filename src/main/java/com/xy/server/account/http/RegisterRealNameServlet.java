/*
 * Registers a new account only after an external service accepts the real name and ID card number,
 * then reports the result as JSON. service checks the parameters and channel and looks up the
 * type:name alias in one transaction. It then calls the verification URL over HTTP with no
 * transaction open. Only on full success does it open a second transaction that creates the
 * account under a generated guest name and links the alias to it. Every later exit goes through
 * send.
 */
package com.xy.server.account.http;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.xy.db.hibernateDAO.HibernateUtil;
import com.xy.server.account.AccountEntity;
import com.xy.server.account.AccountServer;
import com.xy.server.account.AccountServerStub;
import com.xy.server.account.AccountService;
import com.xy.server.account.CreateAccountException;
import com.xy.server.account.util.HttpUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.URLEncoder;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.hibernate.SessionFactory;
import org.hibernate.Transaction;

public class RegisterRealNameServlet extends HttpServlet{
	
	 Logger log = Logger.getLogger(RegisterRealNameServlet.class);
	protected SessionFactory sf = HibernateUtil.getSessionFactory();
	AccountServer server;
	AccountService accountService;
	public RegisterRealNameServlet(AccountServer server,AccountService accountService){
		this.server = server;
		this.accountService = accountService;
	}
	@Override
	public void service(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		resp.setContentType("text/plain;charset=UTF-8");
		resp.setCharacterEncoding("UTF-8");
		String remoteIP = req.getRemoteAddr();
		req.setCharacterEncoding("UTF-8");
		String type = req.getParameter("type");
		String name = req.getParameter("uname");
		String pwd = req.getParameter("pwd");
		String realName = req.getParameter("realname");
		String idcard = req.getParameter("idcard");
		String phone = req.getParameter("phone");
		String email = req.getParameter("email");
		String channel = req.getParameter("channel");
		System.out.println("RegisterRealNameServlet:recv:name="+name+",channel="+channel);
		PrintWriter pw = resp.getWriter();
		// A missing channel, real name or ID card stops before any database or HTTP work, and this
		// reply ignores the channel format, so a phone client also gets {"verify":0}.
		if(channel == null||realName == null || idcard == null) {
			pw.write("{\"verify\":0}");
			return;
		}
		// Only the two web channel values declared in VerifyAccount pass; any other value gets the
		// same {"verify":0} reply.
		if(channel.equals(VerifyAccount.CHANNEL_WWW_PHONE) || channel.equals(VerifyAccount.CHANNEL_WWW_WEB)) {
			
		}else {
			//TODO:other channel
			pw.write("{\"verify\":0}");
			return;
		}
		AccountEntity ae = null;
		int errerCode = 0;
		// This transaction only reads the existing alias and is committed before the HTTP call; if
		// the lookup fails, it is rolled back and the client gets -199999.
		Transaction tx = sf.getCurrentSession().beginTransaction();
		try{	
			ae = accountService.getAccountEntity(type+":"+name);
			tx.commit();
		}catch(Exception e){
			tx.rollback();
			e.printStackTrace();
			send(pw, null, name, channel, -199999);
			return;
		}
		if(ae ==null) {
			// The configured URL is joined to the encoded card number and name with &, so it must
			// already carry a query string.
			String realNameUrl = server.getRealnameUrl()+"&cardno="+URLEncoder.encode(idcard, "UTF-8")+"&name="+URLEncoder.encode(realName, "UTF-8");
			int code ;
			try {
				ByteArrayOutputStream outData = new ByteArrayOutputStream();
				code = HttpUtils.httpGet(realNameUrl, outData);
				// A status other than 200, and any parse or missing-field error caught below,
				// becomes -199999.
				if(code != 200) {
					send(pw, null, name, channel, -199999);
					return;
				}
				byte[] data = outData.toByteArray();
				String retInfo = new String(data);
				outData.close();
				JsonParser jp = new JsonParser();
				JsonObject jo = jp.parse(retInfo).getAsJsonObject();
				int rcode = jo.get("code").getAsInt();
				System.out.println("RegisterRealNameServlet:real:code="+rcode);
				// A rejected lookup is negated into the verify value: an outer code of 10003 is
				// sent as -10003. An inner resp code of 5 is sent as -100000 - 5 = -100005.
				if(rcode != 10000) {
					send(pw, null, name, channel, -rcode);
					return;
				}
				// These reads still require each field to be present: a missing one makes get
				// return null, the call throws, and the catch answers -199999.
				boolean charge = jo.get("charge").getAsBoolean();
				int remain = jo.get("remain").getAsInt();
				String msg = jo.get("msg").getAsString();
				JsonObject resultJo = jo.get("result").getAsJsonObject();
				JsonObject respJo = resultJo.get("resp").getAsJsonObject();
				int respCode = respJo.get("code").getAsInt();
				if(respCode != 0) {
					send(pw, null, name, channel, -100000 -respCode);
					return;
				}
				String respDesc = respJo.get("desc").getAsString();
				JsonObject dataJo = resultJo.get("data").getAsJsonObject();
				String birthday = dataJo.get("birthday").getAsString();
				String sex = dataJo.get("sex").getAsString();
				String address = dataJo.get("address").getAsString();
			} catch (Exception e) {
				e.printStackTrace();
				send(pw, null, name, channel, -199999);
				return;
			}
			// Verification has passed by this point; registering the guest-named account and
			// attaching the alias to its id commit or roll back together.
			tx = sf.getCurrentSession().beginTransaction();
			try{
				String alias = type+":"+name;
				String guestName=AccountServerStub.getNextGuestName();
				log.info("Name["+ guestName +"]GameCode[]Version[]REGTRY");
				ae =  accountService.register(guestName,pwd, pwd, 
						0, "0001",phone, "", "1", "", "realname", "0", phone);
				accountService.createAccountAlias(alias, "0f04z34jw", ae.getId(), alias);
				tx.commit();
			}catch(CreateAccountException e){
				tx.rollback();
				ae = null;
				errerCode = -e.getCode();
			}catch(Exception e){
				tx.rollback();
				ae = null;
				e.printStackTrace();
			}
		}else {
			// account already exists
			ae = null;
			// An existing alias is reported as -101 without contacting the verification service.
			errerCode = -101;	
		}
		send(pw, ae, name, channel, errerCode);
	}
	/**
	 * The phone channel gets a user.checklogin envelope with code 100. On success it carries the
	 * requested name, the getPasswordDec value, the id, verify 1 and the server list; on failure
	 * it carries blanks, userId -1 and the error code. The web channel gets only a verify field.
	 */
	void send(PrintWriter pw ,AccountEntity ae,String rName
			,String channel,int errerCode) {
		JsonObject jsonObj = new JsonObject();
		if(channel.equals(VerifyAccount.CHANNEL_WWW_PHONE)) {
			jsonObj.addProperty("code", 100);
			JsonObject data = new JsonObject();
			jsonObj.add("data", data);
			String service = "user.checklogin";
			if(ae != null) {
				int accId = ae.getId();
				String name = ae.getName();
				String pwd = ae.getPasswordDec();
				data.addProperty("uname", rName);
				data.addProperty("pwd", pwd);
				data.addProperty("userId", accId);
				data.addProperty("verify", 1);
				data.addProperty("serverlist", server.getServerlist());
			}else {
				data.addProperty("uname", "");
				data.addProperty("pwd", "");
				data.addProperty("userId", -1);
				data.addProperty("verify", errerCode);
				data.addProperty("serverlist", "");
			}
			jsonObj.addProperty("service",service);
			jsonObj.addProperty("time",System.currentTimeMillis());
		}else if(channel.equals(VerifyAccount.CHANNEL_WWW_WEB)) {
			jsonObj.addProperty("verify", ae==null?errerCode:1);
		}
		Gson son = new Gson();  
	    String c = son.toJson(jsonObj);
	    // the response body may carry the password, so only the result is logged
	    System.out.println("RegisterRealNameServlet:send:channel="+channel+",errerCode="+errerCode+",ok="+(ae!=null));
	   
	    pw.write(c);
	}
	
}
