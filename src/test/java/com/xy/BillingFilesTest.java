/*
 * Checks the billing server's file, patch, id-range, server-list and status requests through
 * BillingServerTest's call and get. Those helpers return the trimmed body, or "HTTP code" for a
 * status other than 200. An empty body is how a refusal shows up here.
 */
package com.xy;

import static com.xy.BillingServerTest.call;
import static com.xy.BillingServerTest.get;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The billing server's file, patch, id, server-list and trusted-address jobs over HTTP (BillingServers),
 * with the settings copied into target/test-run.
 */
public class BillingFilesTest {

	/**
	 * Appended to each file request; the angle brackets are percent-encoded so the query string
	 * stays valid.
	 */
	private static final String PASSWORD = "&password=%3CDOWNLOAD_PASSWORD%3E";

	@BeforeClass
	public static void start() throws Exception {
		BillingServers.start();
	}

	/** Run by /patch. */
	public static class Patch implements Runnable {
		static volatile int runs;

		public void run() {
			runs++;
		}
	}

	@Test
	public void uploadAndDownloadInsideWorkingDirOnly() throws Exception {
		String file = BillingServerTest.name() + ".txt";
		String upload = BillingServers.BILLING + "/upload_config_file?filename=";
		assertEquals("ok", call(upload + file + PASSWORD, null, "text of " + file));
		assertEquals("text of " + file, get("/download_config_file?filename=" + file + PASSWORD));
		assertEquals("", get("/download_config_file?filename=" + file + "&password=wrong"));
		assertEquals("", get("/download_config_file?filename=../../pom.xml" + PASSWORD));
		assertEquals("", call(upload + "../" + file + PASSWORD, null, "outside"));
		assertFalse(new File("../" + file).exists());
	}

	@Test
	public void patchRunsTheClassForTrustedAddressesOnly() throws Exception {
		String patch = "/patch?class=com.xy.BillingFilesTest%24Patch";
		get(patch);
		assertEquals(1, Patch.runs);
		assertEquals("", call(BillingServers.BILLING + patch, "10.9.9.9", null));
		assertEquals(1, Patch.runs);
	}

	@Test
	public void idgenGivesConsecutiveRanges() throws Exception {
		String idgen = "/idgen?gamecode=1&name=" + BillingServerTest.name() + "&count=10";
		// Each call takes the next ten ids: the first answer starts the range at 1, so the second
		// starts at 1 + 10 = 11.
		assertEquals("0\n1", get(idgen));
		assertEquals("0\n11", get(idgen));
	}

	@Test
	public void serverListsAndStatus() throws Exception {
		assertEquals("0\nhttp://127.0.0.1:8104", get("/get_load_balance_servers"));
		assertEquals("{\"count\":1,\"name\":\"longcheng\",\"server_list\":[{\"name\":\"1\",\"showname\":\"S1\",\"gamecode\":\"1\"}]}",
				get("/charge_server_list?game=1"));
		assertEquals("HTTP 500", get("/charge_server_list?game=9"));
		assertEquals("1", get("/query_status"));
	}
}
