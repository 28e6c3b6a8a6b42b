package com.xy;

import static com.xy.BillingServerTest.call;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.net.InetAddress;
import java.net.Socket;
import java.util.Scanner;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * ProxyServer as its own process in target/test-run/proxy (conf/proxy), forwarding to the billing
 * server (BillingServers).
 */
public class ProxyServerTest {

	private static Process proxy;

	@BeforeClass
	public static void start() throws Exception {
		BillingServers.start();
		proxy = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
				"com.xy.server.billing.ProxyServer").directory(new File("proxy")).redirectErrorStream(true)
				.redirectOutput(new File("proxy/proxy.out")).start();
		for (int i = 0; i < 100; i++, Thread.sleep(200)) {
			try {
				new Socket("127.0.0.1", 8104).close();
				return;
			} catch (Exception e) {
			}
		}
		throw new Exception("proxy not listening, see target/test-run/proxy/proxy.out");
	}

	@AfterClass
	public static void stop() throws Exception {
		proxy.destroy();
		proxy.waitFor();
	}

	@Test
	public void proxySendsTheCallersAddress() throws Exception {
		String path = "/get_load_balance_servers";
		// a forged Billing-Client-Addr is refused when sent straight to the billing server...
		assertEquals("", call(BillingServers.BILLING + path, "10.9.9.9", null));
		// ...and replaced by the caller's own (trusted) address in the proxy
		assertEquals("0\nhttp://127.0.0.1:8104", call("http://127.0.0.1:8104" + path, "10.9.9.9", null));
		// a trusted address forged from an untrusted one (127.0.0.3), straight to the billing port: refused
		Socket s = new Socket("127.0.0.1", 8102, InetAddress.getByName("127.0.0.3"), 0);
		s.getOutputStream().write(("GET " + path + " HTTP/1.0\r\nBilling-Client-Addr: 127.0.0.1\r\n\r\n").getBytes("UTF-8"));
		String answer = new Scanner(s.getInputStream(), "UTF-8").useDelimiter("\\A").next();
		s.close();
		assertEquals("", answer.substring(answer.indexOf("\r\n\r\n") + 4));
	}
}
