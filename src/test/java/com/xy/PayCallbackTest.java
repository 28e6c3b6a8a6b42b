package com.xy;

import static com.xy.BillingServerTest.await;
import static com.xy.BillingServerTest.call;
import static com.xy.BillingServerTest.get;
import static com.xy.BillingServerTest.name;
import static com.xy.BillingServerTest.register;
import static com.xy.StorePurchaseTest.charged;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;
import com.xy.server.billing.cooppay.wxpay.XmlUtil;
import com.xy.util.WxpayUtils;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.regex.Pattern;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Payment callbacks: WeChat pay (/wxpaycall), signed with this run's key of billing_config.properties,
 * and XunHu (/XunHuApyCall), signed with its key constant, and Alipay (/Alipaycallback), whose wrong
 * signature is refused.
 */
public class PayCallbackTest {

	/**
	 * Written into billing_config.properties before the server starts; the same value signs the
	 * test callbacks.
	 */
	private static final String WXPAY_KEY = "test-run-wxpay-key";

	@BeforeClass
	public static void start() throws Exception {
		BillingServers.start();
	}

	/** attach / out_trade_no: ip_port_partition_gameversion_account_role_product_name_lv_job_version. */
	private static String attach(int id) {
		// Account is the fifth field, so the charge lands on id; product gem60 is 900 cents here.
		return "127.0.0.1_7100_1_longcheng_" + id + "_r1_gem60_nm_1_0_v1";
	}

	private static Map<String, String> fields(String pairs) {
		Map<String, String> m = new HashMap<String, String>();
		for (String p : pairs.split("&"))
			m.put(p.substring(0, p.indexOf('=')), p.substring(p.indexOf('=') + 1));
		return m;
	}

	/** Writes WXPAY_KEY into the working copy of billing_config.properties; BillingServers calls it before the billing server starts. */
	static void writeWxpayKey() throws Exception {
		Path config = Paths.get("billing_config.properties");
		String text = new String(Files.readAllBytes(config), "UTF-8");
		// (?m) makes ^ and $ match at every line. If the wxpay_key line is missing, nothing is
		// replaced.
		Files.write(config, text.replaceAll("(?m)^wxpay_key=.*$", "wxpay_key=" + WXPAY_KEY).getBytes("UTF-8"));
	}

	/**
	 * Posts m with a wrong sign (refused, nothing charged), then signed with key: 900 cents charged
	 * to account id under partner WX and the game server notified of orderID; the same again is
	 * answered dup and charges nothing more.
	 */
	private static void check(String path, int id, String orderID, String ok, String dup, Map<String, String> m, String key,
			Function<Map<String, String>, String> render) throws Exception {
		String url = BillingServers.BILLING + path;
		m.put("sign", "0123456789ABCDEF");
		assertEquals("", call(url, null, render.apply(m)));
		assertEquals(0, charged("WX", id));
		m.put("sign", WxpayUtils.Sign(m, key));
		String body = render.apply(m);
		assertTrue(call(url, null, body).contains(ok));
		assertEquals(900, charged("WX", id));
		Pattern notify = Pattern.compile("^/Gm/reCharge .*orderID=" + orderID + "\\b");
		List<String> requests = TestServers.gameServer().httpRequests();
		// Wait for the notice first, so the count below cannot miss one still on its way.
		await(requests, notify.pattern());
		assertEquals(dup, call(url, null, body));
		assertEquals(900, charged("WX", id));
		// Posted twice, but orderID reaches the game server exactly once.
		assertEquals(1, requests.stream().filter(r -> notify.matcher(r).find()).count());
	}

	/** The buyer used a coupon: its numbered fields are signed too. */
	@Test
	public void wxpay() throws Exception {
		int id = register(name());
		Map<String, String> m = fields("return_code=SUCCESS&result_code=SUCCESS&appid=app1&mch_id=mch1&nonce_str=n1&openid=o1"
				+ "&is_subscribe=N&trade_type=APP&bank_type=CMB&total_fee=900&fee_type=CNY&cash_fee=800&time_end=20200518171522"
				+ "&coupon_fee=100&coupon_count=1&coupon_type_0=CASH&coupon_id_0=c1&coupon_fee_0=100"
				+ "&transaction_id=wx" + id + "&out_trade_no=wxo" + id + "&attach=" + attach(id));
		String ok = "<return_code><![CDATA[SUCCESS]]></return_code>";
		check("/wxpaycall", id, "wx" + id, ok, "<xml>" + ok + "<return_msg><![CDATA[OK]]></return_msg></xml>", m, WXPAY_KEY,
				XmlUtil::createRequestXml);
	}

	@Test
	public void xunhu() throws Exception {
		int id = register(name());
		Map<String, String> m = fields("return_code=SUCCESS&result_code=SUCCESS&nonce_str=n1&mchid=mch1&total_fee=900&status=OD"
				+ "&time_end=20200518171522&order_id=xh" + id + "&out_trade_no=xho" + id + "&transaction_id=t" + id + "&attach=" + attach(id));
		// total_fee goes as a JSON number
		check("/XunHuApyCall", id, "xh" + id, "success", "success", m, "YOUR_XUNHU_SIGN_KEY",
				f -> new Gson().toJson(f).replace("\"total_fee\":\"900\"", "\"total_fee\":900"));
	}

	@Test
	public void alipayWrongSignatureRefused() throws Exception {
		int id = register(name());
		assertEquals("", get("/Alipaycallback?trade_status=TRADE_SUCCESS&trade_no=ali" + id + "&out_trade_no=" + attach(id)
				+ "&body=b_nm_1_0_ch&passback_params=9.00&sign=AAAA"));
		assertEquals(0, charged("Ali", id));
	}
}
