package com.xy;

import static com.xy.BillingServerTest.PW;
import static com.xy.BillingServerTest.name;
import static com.xy.BillingServerTest.register;
import static org.junit.Assert.assertEquals;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.xy.server.account.AccountServer;

import org.junit.BeforeClass;
import org.junit.Test;

/** The account server's web login servlets, with the real-name stand-in behind /register_realname. */
public class AccountHttpTest {

	@BeforeClass
	public static void start() throws Exception {
		TestServers.startAccountServer();
	}

	private static String get(String pathAndQuery) throws Exception {
		return TestServers.httpGet(TestServers.ACCOUNT_HTTP + pathAndQuery);
	}

	@Test
	public void registerWithRealName() throws Exception {
		String uname = name();
		String register = "/register_realname?type=qq&uname=" + uname + "&pwd=" + PW
				+ "&realname=ZhangSan&idcard=11010519491231002X&channel=";
		// The WWWPHONE channel wraps its answer in a data object; CCWWWWEB answers flat.
		JsonObject data = new JsonParser().parse(get(register + "WWWPHONE")).getAsJsonObject().getAsJsonObject("data");
		assertEquals(1, data.get("verify").getAsInt());
		assertEquals(AccountServer.instance.getServerlist(), data.get("serverlist").getAsString());
		// the account got a guest name and the alias type:uname
		assertEquals(data.get("userId").getAsInt(), AccountServer.instance.accountService.verifyAccount("qq:" + uname, PW).getId());
		// Registering the same alias again gives -101.
		assertEquals("{\"verify\":-101}", get(register + "CCWWWWEB"));
		// the alias qq:name is what exists or not, not an account plainly named name
		String plain = name();
		register(plain);
		// The plain account exists, but its qq: alias does not, so registration succeeds.
		assertEquals("{\"verify\":1}", get(register.replace(uname, plain) + "CCWWWWEB"));
		// With no pwd and no channel, and a one-digit idcard, the answer is verify 0.
		assertEquals("{\"verify\":0}", get("/register_realname?type=qq&uname=" + uname + "&realname=ZhangSan&idcard=1"));
	}

	@Test
	public void verifyAccount() throws Exception {
		String name = name();
		register(name);
		String verify = "/verify_account?uname=" + name + "&channel=CCWWWWEB&pwd=";
		assertEquals("{\"verify\":1}", get(verify + PW));
		assertEquals("{\"verify\":0}", get(verify + "wrong"));
		// without a channel the answer is the unknown channel's empty object
		assertEquals("{}", get("/verify_account?uname=" + name + "&pwd=" + PW));
	}
}
