// Stand-in for the real-name (ID card) check service called by
// com.xy.server.account.http.RegisterRealNameServlet: GET <realname_url>&cardno=...&name=...
// An 18-character PRC resident ID (17 digits + ISO 7064 MOD 11-2 check digit 0-9/X) with a valid
// check digit and a non-empty name passes, with the birthday and sex the number holds; anything
// else is refused (result.resp.code 5).
// Run: java -cp ... com.xy.stubs.RealNameStub [port]   (default 7300; serves http://127.0.0.1:port/realname)
package com.xy.stubs;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

public class RealNameStub {

	private static final int[] WEIGHTS = { 7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2 };

	private final HttpServer server;

	public RealNameStub(int port) throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/realname", ex -> answer(ex));
		server.start();
	}

	/** @return true for 17 digits followed by the right check character */
	static boolean validId(String id) {
		if (id == null || !id.matches("[0-9]{17}[0-9Xx]")) {
			return false;
		}
		int sum = 0;
		for (int i = 0; i < 17; i++) {
			sum += (id.charAt(i) - '0') * WEIGHTS[i];
		}
		return "10X98765432".charAt(sum % 11) == Character.toUpperCase(id.charAt(17));
	}

	private void answer(HttpExchange ex) throws java.io.IOException {
		Map<String, String> params = new HashMap<String, String>();
		String query = ex.getRequestURI().getRawQuery();
		if (query != null) {
			for (String pair : query.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0) {
					params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
				}
			}
		}
		String id = params.get("cardno");
		String name = params.get("name");
		// Any non-empty name passes with a number whose check digit is right; the real service
		// checks that name and number belong together.
		boolean ok = validId(id) && name != null && name.trim().length() > 0;

		JsonObject resp = new JsonObject();
		resp.addProperty("code", ok ? 0 : 5);
		resp.addProperty("desc", ok ? "一致" : "身份证号码或姓名无效");
		JsonObject result = new JsonObject();
		result.add("resp", resp);
		if (ok) {
			JsonObject data = new JsonObject();
			data.addProperty("birthday", id.substring(6, 10) + "-" + id.substring(10, 12) + "-" + id.substring(12, 14));
			data.addProperty("sex", (id.charAt(16) - '0') % 2 == 1 ? "男" : "女");
			data.addProperty("address", id.substring(0, 6));
			result.add("data", data);
		}
		JsonObject reply = new JsonObject();
		reply.addProperty("code", 10000);
		reply.addProperty("charge", false);
		reply.addProperty("remain", 9999);
		reply.addProperty("msg", "查询成功");
		reply.add("result", result);
		System.out.println("[RealNameStub] cardno=" + id + " ok=" + ok);

		byte[] body = reply.toString().getBytes("UTF-8");
		ex.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
		ex.sendResponseHeaders(200, body.length);
		OutputStream out = ex.getResponseBody();
		out.write(body);
		out.close();
	}

	public void stop() {
		server.stop(0);
	}

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 7300;
		new RealNameStub(port);
		System.out.println("RealNameStub on http://127.0.0.1:" + port + "/realname");
	}
}
