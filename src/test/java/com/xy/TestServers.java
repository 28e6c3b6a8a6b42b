package com.xy;

import com.xy.server.account.AccountServer;
import com.xy.stubs.GameServerStub;
import com.xy.stubs.RealNameStub;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

/**
 * Starts, once per test JVM, the account server as AccountServer.main does (in target/test-run,
 * its settings copied from conf/) with the real-name stand-in on 7300; holds one game-server
 * stand-in logged in as game1 (HTTP on 7100).
 */
public class TestServers {

	public static final String ACCOUNT_HTTP = "http://127.0.0.1:7002";

	private static boolean accountStarted;
	private static GameServerStub gameServer;

	public static synchronized void startAccountServer() throws Exception {
		if (accountStarted)
			return;
		new RealNameStub(7300);
		AccountServer.main(new String[0]);
		accountStarted = true;
	}

	public static synchronized GameServerStub gameServer() {
		if (gameServer == null) {
			try {
				startAccountServer();
				// Logs in to the account server on 7001 as game1 and serves HTTP on 7100.
				gameServer = new GameServerStub("127.0.0.1", 7001, "game1", "game1pass", 7100);
			} catch (Exception e) {
				// Wrapped unchecked, so callers need no throws clause.
				throw new IllegalStateException(e);
			}
		}
		return gameServer;
	}

	/** The body of a GET without its trailing line break, or "HTTP code" for a status other than 200. */
	public static String httpGet(String url) throws IOException {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		if (c.getResponseCode() != 200)
			return "HTTP " + c.getResponseCode();
		InputStream in = c.getInputStream();
		try {
			Scanner s = new Scanner(in, "UTF-8").useDelimiter("\\A");
			// Drops one trailing line break only; call() trims all surrounding whitespace instead.
			return s.hasNext() ? s.next().replaceAll("\\n$", "") : "";
		} finally {
			in.close();
		}
	}
}
