/*
 * Starts the gate once per JVM, waits until its port accepts connections, then registers one fresh
 * account through the gate's own account service. The tests then talk to the gate only over HTTP,
 * through login, which checks the JSON envelope, and http, which insists on status 200. The
 * timestamp suffix keeps account names apart from those of earlier runs against the same database.
 */
package com.xy.server.gate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.xy.db.hibernateDAO.HibernateUtil;
import com.xy.server.account.AccountEntity;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;
import java.util.Scanner;
import java.util.concurrent.Callable;

import org.apache.commons.configuration.PropertiesConfiguration;
import org.hibernate.Transaction;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The gate over real HTTP on 127.0.0.1:8200, launched once per JVM as GateServer.main does
 * (working directory target/test-run, a copy of conf/): /cqipd/login and /cqipd/serverlist.
 */
public class GateServerTest {

	private static final String GATE = "http://127.0.0.1:8200";

	private static boolean started;

	/**
	 * Milliseconds at class load, so each run registers names that no earlier run used.
	 */
	private static final String SUFFIX = Long.toString(System.currentTimeMillis());

	private static final String NAME = "gt" + SUFFIX;

	private static final String PWD = "pw123456";

	/**
	 * Set once in start and compared with the userId that login answers return.
	 */
	private static int accountId;

	@BeforeClass
	public static void start() throws Exception {
		// The static flag under the class lock means a second call of start in the same JVM does
		// not launch a second gate on port 8200.
		synchronized (GateServerTest.class) {
			if (!started) {
				new GateServer(new PropertiesConfiguration("gate_config.properties")).launch();
				started = true;
			}
		}
		// the gate binds in its own thread
		for (int i = 0;; i++) {
			try {
				new Socket("127.0.0.1", 8200).close();
				break;
			} catch (Exception e) {
				if (i == 100)
					throw e;
				Thread.sleep(100);
			}
		}
		// Registering inside inTx commits the account before any test logs in over HTTP, which the
		// gate handles on its own threads.
		accountId = inTx(new Callable<AccountEntity>() {
			public AccountEntity call() throws Exception {
				return GateServer.instance.accountService.register(NAME, PWD, "", 0, "test", "", "", "1.0", "",
						"junit", "", "");
			}
		}).getId();
	}

	@Test
	public void loginRightPassword() throws Exception {
		// as a form body, the other cases use the query string
		JsonObject data = login("service=client.login&type=0&uname=" + NAME + "&pwd=" + PWD, true);
		assertEquals(1, data.get("verify").getAsInt());
		assertEquals(NAME, data.get("uname").getAsString());
		assertEquals(accountId, data.get("userId").getAsInt());
		// A login by the account's own name and password gets that password back.
		assertEquals(PWD, data.get("pwd").getAsString());
	}

	@Test
	public void loginWrongPassword() throws Exception {
		JsonObject data = login("service=client.login&type=0&uname=" + NAME + "&pwd=wrong" + PWD, false);
		// A wrong password still passes the envelope check in login; only verify, userId (-1) and
		// uname ("") show the refusal.
		assertEquals(0, data.get("verify").getAsInt());
		assertEquals(-1, data.get("userId").getAsInt());
		assertEquals("", data.get("uname").getAsString());
	}

	@Test
	public void loginTypeUid() throws Exception {
		// A type other than 0 logs in by uid, creating the account on first use under the key
		// "qq:" plus uname, as the lookup below confirms.
		String query = "service=client.login&type=qq&uname=u" + SUFFIX + "&model=junit&version=1.0";
		JsonObject first = login(query, false);
		assertEquals(1, first.get("verify").getAsInt());
		int id = first.get("userId").getAsInt();
		assertTrue(id > 0);
		// Repeating the same query must give the same id, not a second account.
		assertEquals(id, login(query, false).get("userId").getAsInt());
		AccountEntity owner = inTx(new Callable<AccountEntity>() {
			public AccountEntity call() {
				return GateServer.instance.accountService.getAccountEntity("qq:u" + SUFFIX);
			}
		});
		assertEquals(id, owner.getId());
		// an alias of an account with a password: the answer does not hand that password back
		inTx(new Callable<Void>() {
			public Void call() throws Exception {
				GateServer.instance.accountService.createAccountAlias("qq:a" + SUFFIX, "", accountId, "a" + SUFFIX);
				return null;
			}
		});
		JsonObject alias = login("service=client.login&type=qq&uname=a" + SUFFIX, false);
		assertEquals(accountId, alias.get("userId").getAsInt());
		// The alias resolves to the password-holding account created in start, yet pwd comes back
		// empty.
		assertEquals("", alias.get("pwd").getAsString());
	}

	@Test
	public void unknownPathAnswered() throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(GATE + "/cqipd/none").openConnection();
		c.setReadTimeout(10000);
		// getResponseCode returns 404 without throwing, which the shared http helper could not
		// check because it requires 200.
		assertEquals(404, c.getResponseCode());
	}

	@Test
	public void serverList() throws Exception {
		JsonObject answer = JsonParser.parseString(http("/cqipd/serverlist", null)).getAsJsonObject();
		// times is the server clock, so it is removed and checked for under 60 s of drift before
		// the rest is compared with the file.
		long times = answer.remove("times").getAsLong();
		assertTrue(Math.abs(System.currentTimeMillis() - times) < 60000);
		// The path is relative to the working directory, so this passes only where the gate's
		// serverlist.json sits.
		String file = new String(Files.readAllBytes(new File("serverlist.json").toPath()), "UTF-8");
		assertEquals(JsonParser.parseString(file), answer);
	}

	/** @return the answer's data, after checking its envelope */
	private static JsonObject login(String params, boolean post) throws Exception {
		JsonObject answer = JsonParser.parseString(
				post ? http("/cqipd/login", params) : http("/cqipd/login?" + params, null)).getAsJsonObject();
		// Code 100 and the service name are expected on every login answer, refused ones included.
		assertEquals(100, answer.get("code").getAsInt());
		assertEquals("client.login", answer.get("service").getAsString());
		return answer.getAsJsonObject("data");
	}

	/** GET, or POST of a form body when form is not null; with timeouts */
	private static String http(String path, String form) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(GATE + path).openConnection();
		c.setConnectTimeout(5000);
		c.setReadTimeout(10000);
		try {
			if (form != null) {
				c.setDoOutput(true);
				c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				OutputStream out = c.getOutputStream();
				out.write(form.getBytes("UTF-8"));
				out.close();
			}
			assertEquals(200, c.getResponseCode());
			InputStream in = c.getInputStream();
			try {
				// The \A delimiter makes the whole body a single token; an empty body would throw
				// NoSuchElementException.
				return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
			} finally {
				in.close();
			}
		} finally {
			c.disconnect();
		}
	}

	private static <T> T inTx(Callable<T> work) throws Exception {
		// The work runs on the current session's transaction: commit on success, rollback and
		// rethrow on an Exception.
		Transaction tx = HibernateUtil.getSessionFactory().getCurrentSession().beginTransaction();
		try {
			T result = work.call();
			tx.commit();
			return result;
		} catch (Exception e) {
			tx.rollback();
			throw e;
		}
	}
}
