/*
 * Exercises the billing server's GM, charge, account, alias and notify requests over HTTP, each
 * test on accounts it registers itself, so no test depends on another's order. The static helpers
 * are shared with the other billing tests. name makes a fresh account name, and register turns it
 * into an account id through the game-server connection TestServers holds. call and get send a
 * request and return its trimmed body. await polls what the game server has recorded, for notices
 * and requests that can arrive after the billing server's own answer.
 */
package com.xy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.xy.server.account.bean.Account;
import com.xy.server.account.util.Const;
import com.xy.server.billing.cooppay.Order_CoopPayDAO;
import com.xy.server.billing.notify.ChargeNotifyManager;
import com.xy.stubs.GameServerStub;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;
import java.util.List;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The billing server's GM, charge, alias and notify jobs over HTTP, with the account server and the
 * game-server stand-in behind it (BillingServers). Also holds the helpers of the other billing tests.
 */
public class BillingServerTest {

	static final String PW = "pw123456";
	/**
	 * Seeded from the clock's milliseconds modulo one billion so names differ from earlier runs'
	 * rows; a seed of 12345 gives bt12345, then bt12346.
	 */
	private static long seq = System.currentTimeMillis() % 1000000000L;

	@BeforeClass
	public static void start() throws Exception {
		BillingServers.start();
	}

	/** A name not used by earlier runs. */
	static synchronized String name() {
		return "bt" + seq++;
	}

	/** Registers an account through the game-server stand-in; its id. */
	static int register(String name) {
		// The name goes into the command unescaped, so a caller may append further fields after
		// it, such as a version= field.
		String answer = TestServers.gameServer().send("AccountRegister name=" + name + " password=" + PW);
		Matcher m = Pattern.compile("accountID=(\\d+)").matcher(answer);
		// The raw answer is the failure message, so a failed registration shows what the game
		// server replied.
		assertTrue(answer, answer.startsWith("ok") && m.find());
		return Integer.parseInt(m.group(1));
	}

	/** GET (body null) or POST of url; addr, when given, is sent as Billing-Client-Addr. The trimmed body, or "HTTP code". */
	static String call(String url, String addr, String body) throws IOException {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		if (addr != null)
			c.setRequestProperty("Billing-Client-Addr", addr);
		if (body != null) {
			// Enabling output makes HttpURLConnection send a POST; a null body leaves the request
			// a GET.
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded"); // as curl --data-binary sends it
			OutputStream os = c.getOutputStream();
			os.write(body.getBytes("UTF-8"));
			os.close();
		}
		// The status comes back as text without reading the body, so callers compare it like any
		// other answer, e.g. "HTTP 500".
		if (c.getResponseCode() != 200)
			return "HTTP " + c.getResponseCode();
		InputStream in = c.getInputStream();
		// The \A delimiter makes the whole stream a single token; an empty body has no token and
		// gives "".
		Scanner s = new Scanner(in, "UTF-8").useDelimiter("\\A");
		String text = s.hasNext() ? s.next().trim() : "";
		in.close();
		return text;
	}

	static String get(String pathAndQuery) throws IOException {
		return call(BillingServers.BILLING + pathAndQuery, null, null);
	}

	/** Waits up to 10 s for an entry of list matching regex; returns it. */
	static String await(List<String> list, String regex) throws InterruptedException {
		// 100 passes, with a 100 ms sleep after each miss, give about 10 s. Each pass rescans the
		// list from its start, and find means the regex need not cover the whole entry, so callers
		// anchor it themselves.
		for (int i = 0; i < 100; i++, Thread.sleep(100)) {
			for (String s : list)
				if (Pattern.compile(regex).matcher(s).find())
					return s;
		}
		// fail throws, so the return below only satisfies the compiler.
		fail("nothing matches " + regex + " in " + list);
		return null;
	}

	/**
	 * Counts the entries in which regex is found anywhere; used to show a notice went out exactly
	 * as often as expected.
	 */
	private static int count(List<String> list, String regex) {
		int n = 0;
		for (String s : list)
			n += Pattern.compile(regex).matcher(s).find() ? 1 : 0;
		return n;
	}

	private static List<String> requests() {
		return TestServers.gameServer().httpRequests();
	}

	@Test
	public void directChargeBalanceAndTransfer() throws Exception {
		String name = name();
		int id = register(name);
		// Charges avalue 1000 and bvalue 50 to partition 1 with money 10 under channel BT; the
		// answer is the order's feeID.
		String feeID = get("/DirectCharge?id=" + id + "&avalue=1000&bvalue=50&money=10&currency=CNY&channel=BT&partition=1");
		assertTrue(feeID, Integer.parseInt(feeID) > 0);
		// Balance answers are status, avalue and bvalue, one per line.
		assertEquals("0\n1000\n50", get("/get_balance?id=" + id + "&partition=1"));
		assertEquals(10, new Order_CoopPayDAO().getRecentCharge("BT", id, new Date(0)));
		// the account server fulfils an order once
		assertEquals("0", TestServers.httpGet(TestServers.ACCOUNT_HTTP + "/billing_if?cmd=fulfillOrder&feeID=" + feeID));
		// by name, without money: no order row
		get("/DirectCharge?name=" + name + "&avalue=200&bvalue=0&money=0&channel=BT&partition=1");
		assertEquals(10, new Order_CoopPayDAO().getRecentCharge("BT", id, new Date(0)));
		// 3 yuanbao move 300 avalue. Partition 1 had 1000 + 200 = 1200 and keeps 900, partition 2
		// gets 300, and the bvalue stays in partition 1.
		assertEquals("1", get("/TransferABalance?id=" + id + "&fromPartition=1&toPartition=2&yuanbao=3"));
		// 99 yuanbao would need 9900 avalue, more than the 900 left, so the answer is 0 and
		// nothing moves.
		assertEquals("0", get("/TransferABalance?id=" + id + "&fromPartition=1&toPartition=2&yuanbao=99")); // overdraft
		assertEquals("0\n900\n50", get("/get_balance?id=" + id + "&partition=1"));
		assertEquals("0\n300\n0", get("/get_balance?id=" + id + "&partition=2"));
		// from an address outside trustip: refused, nothing charged
		assertEquals("HTTP 500", call(BillingServers.BILLING + "/DirectCharge?id=" + id + "&avalue=1&bvalue=0&money=0&partition=1",
				"10.9.9.9", null));
		// The unchanged 900 shows the refused charge did nothing.
		assertEquals("0\n900\n50", get("/get_balance?id=" + id + "&partition=1"));
	}

	@Test
	public void accountLookupPasswordAndProxy() throws Exception {
		String name = name();
		int id = register(name);
		// Status comes first, 0 when the name exists; an unused name gives status 1.
		assertEquals("0\n" + id + "\n" + name, get("/CheckAccountName?name=" + name));
		assertTrue(get("/CheckAccountName?name=" + name()).startsWith("1\n"));
		// The proxy answer is a serialized Account that Const.stringToObject turns back into an
		// object.
		Account acc = (Account) Const.stringToObject(get("/proxy?cmd=findAccountByName&name=" + name));
		assertEquals(id, acc.getId());
		// The answer echoes the new password. Afterwards newpw1 logs in, while the old password
		// gets status 1.
		assertEquals("0\n" + id + "\n" + name + "\nnewpw1", get("/modify_password?gmname=gm&id=" + id + "&password=newpw1"));
		assertEquals("0\n" + id + "\n" + name + "\n0", get("/check_login?name=" + name + "&password=newpw1"));
		assertTrue(get("/check_login?name=" + name + "&password=" + PW).startsWith("1\n"));
	}

	@Test
	public void cqLoginAndServerList() throws Exception {
		String name = name();
		int id = register(name);
		String login = "/cqipd/login?service=user.checklogin&type=0&uname=" + name + "&pwd=";
		JsonObject data = JsonParser.parseString(get(login + PW)).getAsJsonObject().getAsJsonObject("data");
		assertEquals(id, data.get("userId").getAsInt());
		assertEquals(PW, data.get("pwd").getAsString());
		// The server-list URL points back at the billing port.
		assertEquals("http://127.0.0.1:8102/cqipd/login?service=client.getServerList", data.get("serverlist").getAsString());
		data = JsonParser.parseString(get(login + "wrong1")).getAsJsonObject().getAsJsonObject("data");
		// A wrong password still gives a normal answer, with userId -1 rather than an HTTP error.
		assertEquals(-1, data.get("userId").getAsInt());
		// an alias of that account: the answer does not hand the account's password back
		String alias = name();
		assertEquals("ok", TestServers.gameServer().send("CreateAccountAlias accountID=" + id + " aliasName=qq:" + alias + " password=x nickName=n"));
		data = JsonParser.parseString(get("/cqipd/login?service=user.checklogin&type=qq&uname=" + alias)).getAsJsonObject().getAsJsonObject("data");
		assertEquals(id, data.get("userId").getAsInt());
		// The alias login sends no pwd at all, yet resolves to the same userId.
		assertEquals("", data.get("pwd").getAsString());
		JsonObject list = JsonParser.parseString(get("/cqipd/login?service=client.getServerList")).getAsJsonObject();
		assertEquals(1, list.getAsJsonArray("servers").size());
	}

	@Test
	public void aliasTransferAndDelete() throws Exception {
		GameServerStub gs = TestServers.gameServer();
		int a = register(name()), b = register(name());
		String alias = name();
		assertEquals("ok", gs.send("CreateAccountAlias accountID=" + a + " aliasName=" + alias + " password=" + PW + " nickName=n"));
		assertEquals("1", get("/transfer_alias?id=" + a + "&alias=" + alias + "&newid=" + b));
		// The trailing space keeps the check from passing on a longer alias that starts with this
		// one.
		assertTrue(gs.send("QueryAccountAlias accountID=" + b).contains("aliasNames=" + alias + " "));
		assertEquals("1", get("/delete_alias?id=" + b + "&alias=" + alias));
		// A second delete of the same alias answers 0, so the answer tells whether anything was
		// removed.
		assertEquals("0", get("/delete_alias?id=" + b + "&alias=" + alias));
		assertFalse(gs.send("QueryAccountAlias accountID=" + b).contains(alias));
		// The \b stops a notice for a longer name with this one as prefix from matching.
		await(gs.notifications(), "AliasDeletedNotify .*name=" + alias + "\\b");
	}

	@Test
	public void banAccountNotifiesGameServers() throws Exception {
		int id = register(name());
		assertEquals("true", get("/banAccount?accountid=" + id + "&banAccount=1&banAccountTime=60"));
		await(TestServers.gameServer().notifications(), "AccountStatusNotify .*accountID=" + id + " status=1 ");
		// Account id 0 is answered false.
		assertEquals("false", get("/banAccount?accountid=0&banAccount=1&banAccountTime=60"));
		// from an address outside trustip: refused
		assertEquals("", call(BillingServers.BILLING + "/banAccount?accountid=" + id + "&banAccount=0&banAccountTime=0", "10.9.9.9", null));
	}

	@Test
	public void emulatedChargeNotifyReachesReCharge() throws Exception {
		int id = register(name());
		assertEquals("OK", get("/emulate_charge_notify?id=" + id + "&yuanbao=5&partition=1"));
		// The \b before account rules out a longer key ending in account; the one after the id
		// keeps 12 from matching 123.
		String r = await(requests(), "^/Gm/reCharge .*\\baccount=" + id + "\\b");
		// 5 yuanbao arrive as imoney=500, 100 per yuanbao.
		assertTrue(r, r.contains("imoney=500"));
	}

	@Test
	public void doubleNotifyAndItsTimeLimit() throws Exception {
		int id = register(name());
		String url = "/emulate_charge_double_notify?id=" + id + "&imoney=100&partition=1";
		// Anchored at the request's start and closed by &, so only this account's double notices
		// are found and counted.
		String sent = "^/charge_reward_notify\\?cause=double.*&account=" + id + "&";
		assertEquals("OK", get(url));
		await(requests(), sent);
		assertEquals("OK", get(url)); // within 10 minutes: dropped
		// The pause gives a second notice, had one been sent, time to arrive before counting.
		Thread.sleep(2000);
		// one notice to each callback, from the first call only
		assertEquals(ChargeNotifyManager.getCallbacks().size(), count(requests(), sent));
		assertEquals("ACCOUNT NOT FOUND", get("/emulate_charge_double_notify?id=-1&imoney=100&partition=1"));
	}

	@Test
	public void broadcastSendMailAndRoles() throws Exception {
		int id = register(name());
		String text = name();
		assertEquals("OK", get("/broadcast?partition=1&content=" + text));
		// Anchored at both ends, so the content must come through unchanged, with nothing after
		// it.
		await(requests(), "^/broadcast content=" + text + "$");
		assertEquals("0", get("/sendmail?id=" + id + "&partition=1&title=t&content=" + text));
		await(requests(), "^/sendmail .*\\baccount=" + id + "\\b.*content=" + text);
		// An unknown name is answered with status 1.
		assertTrue(get("/sendmail?name=" + name() + "&partition=1&title=t&content=c").startsWith("1\n"));
		assertEquals("[{\"name\":\"role" + id + "\"}]", get("/get_account_roles?id=" + id + "&partition=1"));
		// An unknown partition gives an empty list rather than an error.
		assertEquals("[]", get("/get_account_roles?id=" + id + "&partition=none"));
	}
}
