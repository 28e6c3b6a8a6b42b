package com.xy;

import static com.xy.BillingServerTest.call;
import static com.xy.BillingServerTest.get;
import static com.xy.BillingServerTest.name;
import static com.xy.BillingServerTest.register;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.xy.server.billing.cooppay.Order_CoopPayDAO;
import com.xy.stubs.AppStoreStub;

import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Base64;
import java.util.Date;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * App Store and Google Play purchases through the billing server: the order step hands out the
 * verify URL, the verify step charges only a paid receipt (App Store stand-in) or a correctly
 * signed one (Google Play), and only once.
 */
public class StorePurchaseTest {

	private static final String GEM = "com.xy.game.gem60"; // 600 cents, 60 gems (appstore/googleplay_config.xml)
	private static KeyPair googlePlayKey;

	@BeforeClass
	public static void start() throws Exception {
		BillingServers.start();
	}

	/** Money (cents) charged to the account through the partner's orders. */
	static int charged(String partner, int account) {
		// Date(0) counts every order since the epoch, so the sum covers this account's whole
		// history.
		return new Order_CoopPayDAO().getRecentCharge(partner, account, new Date(0));
	}

	/** The verify URL that STORE_get_order hands out for GEM, up to "&receipt="; an unknown product is refused. */
	private static String verifyUrl(String store, int id) throws Exception {
		String order = "/" + store + "_get_order?id=" + id
				+ "&gamecode=1&channel=ch&partition=1&clientid=dev1&model=m1&roleid=r1&bid=com.xy.game&version=1.0&product=";
		// An unknown product is refused with -3.
		assertTrue(get(order + "nosuch").startsWith("-3\n"));
		String[] lines = get(order + GEM).split("\n");
		assertEquals("0", lines[0]);
		// The verify URL is on the second line; callers append the receipt.
		return lines[1] + "&receipt=";
	}

	@Test
	public void appStoreChargesAPaidReceiptOnce() throws Exception {
		int id = register(name());
		String url = verifyUrl("appstore", id), receipt = "receipt" + id, tid = "tid" + id;
		assertEquals("", call(url + receipt, null, null)); // unpaid: nothing charged
		assertEquals(0, charged("ITUNES", id));
		// Marks the receipt as paid for bundle com.xy.game, GEM, quantity 1 and transaction tid.
		AppStoreStub.registerPaid(receipt, "com.xy.game", GEM, 1, tid);
		for (int i = 0; i < 2; i++) { // the same transaction twice: charged once
			assertEquals(tid, call(url + receipt, null, null));
			assertEquals(600, charged("ITUNES", id));
		}
	}

	@Test
	public void googlePlayChargesOnlyAGoodSignature() throws Exception {
		// the charge reads the account's version patch ("dev-7")
		int id = register(name() + " version=1.0-GP-dev-7");
		String token = "token" + id;
		String receipt = "{\"orderId\":\"GPA." + id + "\",\"productId\":\"" + GEM + "\",\"purchaseState\":0,\"purchaseToken\":\"" + token + "\"}";
		String url = verifyUrl("googleplay", id) + URLEncoder.encode(receipt, "UTF-8") + "&signature=";
		// The token is answered even for a bad signature; only the charged amount shows the
		// refusal.
		assertEquals(token, call(url + sign(receipt + " "), null, null)); // signature of other data: refused
		assertEquals(0, charged("GOOGLE", id));
		assertEquals(token, call(url + sign(receipt), null, null));
		assertEquals(600, charged("GOOGLE", id));
	}

	/** SHA1withRSA with the key whose public half writeGooglePlayKey put in googleplay_config.xml; Base64, URL-encoded. */
	private static String sign(String data) throws Exception {
		Signature sig = Signature.getInstance("SHA1withRSA");
		sig.initSign(googlePlayKey.getPrivate());
		sig.update(data.getBytes("UTF-8"));
		// Base64 may hold '+', '/' and '=', hence the URL encoding.
		return URLEncoder.encode(Base64.getEncoder().encodeToString(sig.sign()), "UTF-8");
	}

	/**
	 * Makes this run's key pair and writes its public half into the working copy of
	 * googleplay_config.xml (conf/ ships a placeholder); BillingServers calls it before the billing
	 * server reads its settings.
	 */
	static void writeGooglePlayKey() throws Exception {
		// A new key pair each run, so no private key needs to be stored.
		googlePlayKey = KeyPairGenerator.getInstance("RSA").generateKeyPair();
		Path config = Paths.get("googleplay_config.xml");
		String xml = new String(Files.readAllBytes(config), "UTF-8");
		String key = Base64.getEncoder().encodeToString(googlePlayKey.getPublic().getEncoded());
		// Replaces whatever the public_key element holds with this run's key.
		Files.write(config, xml.replaceAll("<public_key>[^<]*</public_key>", "<public_key>" + key + "</public_key>").getBytes("UTF-8"));
	}
}
