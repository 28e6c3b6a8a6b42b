/*
 * Runs ProxyServer as a separate JVM in the proxy folder and checks how it forwards to the billing
 * server on 8102. The checks cover caller addresses, repeated headers, errors without a body and
 * the port it forwards to. The start helper launches a main class with this JVM's class path and
 * blocks until its port accepts connections. stop ends the proxy once the class is done.
 */
package com.xy;

import static com.xy.BillingServerTest.call;
import static org.junit.Assert.assertEquals;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.Scanner;
import java.util.TreeSet;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * ProxyServer as its own process in target/test-run/proxy (conf/proxy), forwarding to the billing
 * server (BillingServers).
 */
public class ProxyServerTest {

	/**
	 * Kept for the whole class so stop can end it; every test here expects it listening on 8104.
	 */
	private static Process proxy;

	@BeforeClass
	public static void start() throws Exception {
		BillingServers.start();
		proxy = start("com.xy.server.billing.ProxyServer", "proxy", 8104);
	}

	/** Runs main in the folder dir (its output in dir/out.txt) and waits until it listens on port. */
	private static Process start(String main, String dir, int port) throws Exception {
		// Uses the same java binary and class path as this JVM; the child's output and errors go
		// to one file.
		Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"), main)
				.directory(new File(dir)).redirectErrorStream(true).redirectOutput(new File(dir, "out.txt")).start();
		// 100 tries 200 ms apart give the process about 20 s to open its port; a refused
		// connection throws, and the loop tries again.
		for (int i = 0; i < 100; i++, Thread.sleep(200)) {
			try {
				new Socket("127.0.0.1", port).close();
				return p;
			} catch (Exception e) {
			}
		}
		// A process that never listened is ended before the failure is reported.
		p.destroy();
		throw new Exception(main + " not listening, see target/test-run/" + dir + "/out.txt");
	}

	@AfterClass
	public static void stop() throws Exception {
		proxy.destroy();
		// Waiting makes sure the process has exited before the method returns.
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
		// HTTP/1.0 makes the server close the connection after answering, so reading to the end of
		// the stream finishes.
		s.getOutputStream().write(("GET " + path + " HTTP/1.0\r\nBilling-Client-Addr: 127.0.0.1\r\n\r\n").getBytes("UTF-8"));
		String answer = new Scanner(s.getInputStream(), "UTF-8").useDelimiter("\\A").next();
		s.close();
		// Only the body after the blank line is compared; empty means refused.
		assertEquals("", answer.substring(answer.indexOf("\r\n\r\n") + 4));
	}

	@Test
	public void proxyCopiesEveryHeaderValueAndAnErrorWithoutBody() throws Exception {
		HttpServer upstream = HttpServer.create(new InetSocketAddress("127.0.0.1", 8106), 0);
		upstream.createContext("/", x -> {
			x.getResponseHeaders().add("Set-Cookie", "a=1");
			x.getResponseHeaders().add("Set-Cookie", "b=2");
			// A length of -1 sends the status with no body.
			x.sendResponseHeaders(x.getRequestURI().getPath().equals("/gone") ? 404 : 200, -1);
			x.close();
		});
		upstream.start();
		File portFile = new File("proxy/billing.port"); // the proxy forwards to the port it holds
		try {
			Files.write(portFile.toPath(), "8106".getBytes());
			HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:8104/cookies").openConnection();
			// TreeSets compare the cookie values regardless of the order they arrive in.
			assertEquals(new TreeSet<String>(Arrays.asList("a=1", "b=2")), new TreeSet<String>(c.getHeaderFields().get("Set-Cookie")));
			assertEquals("HTTP 404", call("http://127.0.0.1:8104/gone", null, null));
		} finally {
			Thread.sleep(10);
			// Pointing the proxy back at 8102 matters to every later test that goes through it.
			Files.write(portFile.toPath(), "8102".getBytes());
			upstream.stop(0);
		}
	}

	@Test
	public void billingServerWithoutProxyPortListensOnItsPort() throws Exception {
		File dir = new File("noproxy");
		dir.mkdirs();
		for (File f : new File(".").listFiles())
			if (f.isFile() && !f.getName().equals("billing.port"))
				Files.copy(f.toPath(), new File(dir, f.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
		Path conf = new File(dir, "billing_config.properties").toPath();
		// Removing proxy_port and moving port to 8108 makes this server listen on its own port,
		// beside the one on 8102.
		String text = new String(Files.readAllBytes(conf), "UTF-8").replaceAll("(?m)^proxy_port=.*$", "").replaceAll("(?m)^port=.*$", "port=8108");
		Files.write(conf, text.getBytes("UTF-8"));
		Process billing = start("com.xy.server.billing.Server", "noproxy", 8108);
		try {
			assertEquals("1", call("http://127.0.0.1:8108/query_status", null, null));
		} finally {
			billing.destroy();
			billing.waitFor();
		}
	}
}
