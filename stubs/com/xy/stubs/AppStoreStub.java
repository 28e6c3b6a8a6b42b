// Stand-in for Apple's App Store receipt verification service (verifyReceipt), as called by
// com.xy.server.billing.cooppay.appstore.AppStoreVerifyReceiptServlet (ConstAppStore.VERIFY_URL / VERIFY_URL_TEST).
// Every receipt is unpaid ({"status":21002}) unless a test registered it with registerPaid(...).
// Run: java -cp ... com.xy.stubs.AppStoreStub [port]   (default 7200; serves http://127.0.0.1:port/verifyReceipt)
package com.xy.stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AppStoreStub {

	private static final Map<String, JsonObject> paid = new ConcurrentHashMap<String, JsonObject>();

	private final HttpServer server;

	/** Registers receiptData as a paid receipt for one in-app purchase. */
	public static void registerPaid(String receiptData, String bundleId, String productId, int quantity, String transactionId) {
		JsonObject item = new JsonObject();
		item.addProperty("product_id", productId);
		item.addProperty("quantity", String.valueOf(quantity));
		item.addProperty("transaction_id", transactionId);
		JsonArray inApp = new JsonArray();
		inApp.add(item);
		JsonObject receipt = new JsonObject();
		receipt.addProperty("bundle_id", bundleId);
		receipt.add("in_app", inApp);
		paid.put(receiptData, receipt);
	}

	public AppStoreStub(int port) throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/verifyReceipt", ex -> answer(ex));
		server.start();
	}

	private void answer(HttpExchange ex) throws java.io.IOException {
		JsonObject reply = new JsonObject();
		try {
			JsonObject req = JsonParser.parseString(readBody(ex.getRequestBody())).getAsJsonObject();
			// Apple's service judges the receipt itself, while here only an exact receipt-data
			// string registered by registerPaid passes; any other field of the request, such as
			// password, is ignored.
			JsonObject receipt = req.has("receipt-data") ? paid.get(req.get("receipt-data").getAsString()) : null;
			if (receipt != null) {
				reply.addProperty("status", 0);
				reply.add("receipt", receipt);
			} else {
				reply.addProperty("status", 21002);
			}
		} catch (RuntimeException e) {
			reply.addProperty("status", 21002);
		}
		System.out.println("[AppStoreStub] " + reply);
		byte[] body = reply.toString().getBytes("UTF-8");
		ex.getResponseHeaders().set("Content-Type", "application/json");
		ex.sendResponseHeaders(200, body.length);
		OutputStream out = ex.getResponseBody();
		out.write(body);
		out.close();
	}

	static String readBody(InputStream in) throws java.io.IOException {
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		byte[] b = new byte[4096];
		int n;
		while ((n = in.read(b)) > 0) {
			buf.write(b, 0, n);
		}
		return buf.toString("UTF-8");
	}

	public void stop() {
		server.stop(0);
	}

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 7200;
		new AppStoreStub(port);
		System.out.println("AppStoreStub on http://127.0.0.1:" + port + "/verifyReceipt");
	}
}
