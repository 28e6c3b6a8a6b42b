/*
 * Turns a login request into a JSON reply. It reads the query parameters through RequestParser,
 * passes type, name, password, token, model and version to AccountService.checkLogin, and builds
 * an envelope with code 100 and a data object. That object holds the account's name, id, the
 * submitted password, verify 1 and a fixed server-list URL when an account came back, or empty
 * values, id -1 and verify 0 otherwise. The service parameter and the current time are added
 * before the reply is sent as UTF-8 text.
 */
package com.xy.server.gate.service.route;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.xy.server.account.AccountEntity;
import com.xy.server.account.AccountService;
import com.xy.server.account.bean.Account;
import com.xy.server.gate.service.RequestParser;

import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpVersion;

import java.net.InetSocketAddress;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CheckLoginRoute implements Route {

	private static final Logger log = LoggerFactory.getLogger(CheckLoginRoute.class);

	/**
	 * Set once in the constructor and shared by every request this route handles.
	 */
	AccountService accountService ;
	
	public CheckLoginRoute(AccountService accountService) {
		this.accountService = accountService; 
	}

	@Override
	public FullHttpResponse call(ChannelHandlerContext ctx, FullHttpRequest req) throws Exception {

		InetSocketAddress insocket = (InetSocketAddress) ctx.channel().remoteAddress();
		insocket.getAddress().getHostAddress();
		
		RequestParser rp = new RequestParser(req);
		rp.parse();

		String service = rp.getParam("service");
		String name = rp.getParam("uname");
		// The password defaults to an empty string when the parameter is absent.
		String pwd = rp.getParam("pwd","");
		String token = rp.getParam("token");
		String loginType = rp.getParam("type");
		String model = rp.getParam("model");
		String version = rp.getParam("version");

		AccountEntity ae = accountService.checkLogin(loginType, name, pwd, token, model, version);

		// A null entity and an entity without an account both lead to the failure body.
		Account acc = ae == null ? null : ae.getAccount();

		// response
		String accName = "";
		JsonObject jsonObj = new JsonObject();
		// The code is 100 on both paths, so clients tell success from failure by verify and
		// userId.
		jsonObj.addProperty("code", 100);
		JsonObject data = new JsonObject();
		jsonObj.add("data", data);
		
		
		String serverList="http://10.0.0.110:8102/cqipd/login?service=client.getServerList";
		
		if (acc != null) {
			int accId = acc.getId();
			accName = acc.getName();
			
			data.addProperty("uname", accName); //用户名  String
			data.addProperty("pwd", pwd);	    //密码 String
			data.addProperty("userId", accId);  //用户ID  int
			
			data.addProperty("verify", 1); // 0=未验证，1=成功  int
			// 此处还可以将服务器IP  列表一起返回
			data.addProperty("serverlist", serverList);
			
		}else{
			// Failure body: empty name, password and server list, userId -1 and verify 0.
			data.addProperty("uname", ""); //用户名  String
			data.addProperty("pwd", "");  //密码 String
			data.addProperty("userId", -1);  //用户ID  int
			
			data.addProperty("verify", 0); // 0=未验证，1=成功  int
			data.addProperty("serverlist", "");
		}
		
		jsonObj.addProperty("service", service);
		// Milliseconds since the epoch when the reply was built.
		jsonObj.addProperty("time", System.currentTimeMillis());

		Gson son = new Gson();
		String json = son.toJson(jsonObj);

		// The JSON is encoded as UTF-8 and wrapped as the body of a 200 response on both paths.
		FullHttpResponse resp = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.OK,
				Unpooled.wrappedBuffer(json.getBytes("UTF-8")));

		resp.headers().set("Content-Type", "text/plain");

		return resp;
	}
}
