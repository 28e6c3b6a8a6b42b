// Stand-in for a game server, for tests and manual runs (see the class comment below).
package com.xy.stubs;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.xy.account.protocol.AccountCheckOrCreate;
import com.xy.account.protocol.AccountRoleExistServers;
import com.xy.account.protocol.AccountStatusNotify;
import com.xy.account.protocol.AccountVerify;
import com.xy.account.protocol.AliasDeletedNotify;
import com.xy.account.protocol.BalanceChange;
import com.xy.account.protocol.ForceRenameNotify;
import com.xy.account.protocol.Gmcharge;
import com.xy.account.protocol.PlatformAccountCheck;
import com.xy.account.protocol.RemoveBalanceCacheNotify;
import com.xy.account.protocol.ServerIpInfoReq;
import com.xy.account.protocol.ServerIpinfoResult;
import com.xy.account.protocol.ServerLogin;
import com.xy.net.call.Async;
import com.xy.net.call.AsyncProcessor;
import com.xy.net.call.Callback;
import com.xy.net.call.DefaultSessionCmdHandler;
import com.xy.net.tcp.DefaultSession;
import com.xy.net.tcp.IServerMessage;
import com.xy.net.tcp.ISessionLifeCycle;
import com.xy.net.tcp.Session;
import com.xy.net.tcp.SessionCmd;

/**
 * Stand-in for a game server, for tests and manual runs.
 *
 * Over TCP it logs in to the account server as a source (ServerLogin), sends requests given as text
 * lines "ClassName field=value ..." (a class of com.xy.account.protocol; String fields not given are
 * sent as "", String[] values are comma separated) and answers each with one line: "ok" plus the
 * decoded reply "ClassName field=value ...", "fail [CODE or TEXT]", "failmsg CODE TEXT" or "timeout"
 * (after the milliseconds of system property gameserverstub.wait, default 3000). Notifications
 * from the account server are kept as "ClassName field=value ...".
 *
 * Over HTTP (127.0.0.1:httpPort) it serves what the billing server calls on game servers:
 * /gmservice?cmd=GetServerport (its own 127.0.0.1:port), /Gm/reCharge, and the callback URLs of
 * charge_notify.properties (charge_notify, sendmail, broadcast, charge_reward_notify: "ok";
 * get_recent_role: a JSON array of one role). Each request is kept as "PATH[?QUERY][ BODY]".
 *
 * Run: java com.xy.stubs.GameServerStub ACCOUNT_HOST ACCOUNT_PORT SERVER_ID PASSWORD HTTP_PORT,
 * then one request per line on standard input.
 */
public class GameServerStub {

	private static final String PROTOCOL = "com.xy.account.protocol.";
	private static final Class<?>[] NOTIFIES = { BalanceChange.class, ForceRenameNotify.class, AccountStatusNotify.class,
			AliasDeletedNotify.class, RemoveBalanceCacheNotify.class };
	/** Requests whose ok answer carries the request itself, filled in. */
	private static final List<Integer> ECHOED = Arrays.asList(AccountCheckOrCreate.ID, PlatformAccountCheck.ID,
			AccountRoleExistServers.ID, AccountVerify.ID, Gmcharge.ID);

	private final int httpPort;
	private final DefaultSession session;
	private final HttpServer http;
	private final List<String> notifications = new CopyOnWriteArrayList<String>();
	private final List<String> httpRequests = new CopyOnWriteArrayList<String>();

	public GameServerStub(String accountHost, int accountPort, String serverID, String password, int httpPort) throws Exception {
		this.httpPort = httpPort;
		DefaultSessionCmdHandler handler = new DefaultSessionCmdHandler() {
			protected void notified(Session s, int messageId, SessionCmd cmd) {
				try {
					for (Class<?> c : NOTIFIES) {
						if (c.getField("ID").getInt(null) == messageId) {
							IServerMessage msg = (IServerMessage) c.newInstance();
							msg.readFrom(cmd);
							record(notifications, format(msg));
							return;
						}
					}
					record(notifications, "unknown notify " + messageId);
				} catch (Exception e) {
					record(notifications, "bad notify " + messageId + ": " + e);
				}
			}
		};
		handler.setAsyncProcessor(new AsyncProcessor() {
			public void process(int invokeId, int serial, Session s, SessionCmd cmd) {
				if (invokeId != ServerIpInfoReq.ID) {
					s.send(Async.invokeFail(serial));
					return;
				}
				ServerIpInfoReq req = new ServerIpInfoReq();
				req.readFrom(cmd);
				record(notifications, format(req));
				ServerIpinfoResult result = new ServerIpinfoResult();
				result.info = "127.0.0.1:" + GameServerStub.this.httpPort;
				s.send(Async.invokeOk(serial, result));
			}
		});
		Socket socket = new Socket(accountHost, accountPort);
		socket.setTcpNoDelay(true);
		session = new DefaultSession(socket, handler);
		session.setCallTimeout(Long.getLong("gameserverstub.wait", 3000));
		session.start(new ISessionLifeCycle() {
			public void sessionCreated(Session s) {
			}

			public void sessionRemoved(Session s) {
				System.out.println("account server connection closed");
			}
		});
		ServerLogin login = new ServerLogin();
		login.serverID = serverID;
		login.password = password;
		String answer = call(login);
		if (!answer.equals("ok")) {
			session.close();
			throw new Exception("server login failed: " + answer);
		}
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", httpPort), 0);
		http.createContext("/", new HttpHandler() {
			public void handle(HttpExchange ex) {
				serveHttp(ex);
			}
		});
		http.start();
	}

	/** Sends one request line "ClassName field=value ..." and returns the answer line. */
	public String send(String line) {
		try {
			String[] parts = line.trim().split("\\s+");
			IServerMessage msg = (IServerMessage) Class.forName(PROTOCOL + parts[0]).newInstance();
			for (Field f : msg.getClass().getFields()) {
				if (f.getType() == String.class)
					f.set(msg, "");
			}
			for (int i = 1; i < parts.length; i++) {
				int eq = parts[i].indexOf('=');
				Field f = msg.getClass().getField(parts[i].substring(0, eq));
				String v = parts[i].substring(eq + 1);
				Class<?> t = f.getType();
				f.set(msg, t == int.class ? Integer.valueOf(v) : t == long.class ? Long.valueOf(v)
						: t == boolean.class ? Boolean.valueOf(v) : t == String[].class ? v.split(",") : v);
			}
			return call(msg);
		} catch (Exception e) {
			return "error " + e;
		}
	}

	private String call(final IServerMessage msg) throws InterruptedException {
		final BlockingQueue<String> answer = new ArrayBlockingQueue<String>(1);
		session.call(Async.invoker(msg), new Callback() {
			public void ok(Session s, SessionCmd cmd) {
				try {
					IServerMessage reply = replyOf(msg);
					if (reply != null)
						reply.readFrom(cmd);
					answer.offer(reply == null ? "ok" : "ok " + format(reply));
				} catch (Exception e) {
					answer.offer("ok (undecodable: " + e + ")");
				}
			}

			public void fail(Session s, SessionCmd cmd) {
				try {
					answer.offer("fail " + (msg instanceof ServerLogin ? cmd.readString() : String.valueOf(cmd.readInt())));
				} catch (IllegalStateException e) {
					answer.offer("fail");
				}
			}

			public void failMsg(Session s, SessionCmd cmd) {
				int code = cmd.readInt();
				answer.offer("failmsg " + code + " " + cmd.readString());
			}

			public void timeout(Session s, int serial) {
				answer.offer("timeout");
			}
		});
		String a = answer.poll(Long.getLong("gameserverstub.wait", 3000), TimeUnit.MILLISECONDS);
		return a == null ? "timeout" : a;
	}

	/** The message an ok answer to msg carries: XResult where it exists, the request for the echoed ones. */
	private static IServerMessage replyOf(IServerMessage msg) throws Exception {
		if (ECHOED.contains(msg.getId()))
			return msg.getClass().newInstance();
		try {
			return (IServerMessage) Class.forName(msg.getClass().getName() + "Result").newInstance();
		} catch (ClassNotFoundException e) {
			return null;
		}
	}

	private static String format(IServerMessage msg) {
		StringBuilder sb = new StringBuilder(msg.getClass().getSimpleName());
		try {
			for (Field f : msg.getClass().getFields()) {
				if (Modifier.isStatic(f.getModifiers()))
					continue;
				Object v = f.get(msg);
				sb.append(' ').append(f.getName()).append('=')
						.append(v instanceof String[] ? String.join(",", (String[]) v) : String.valueOf(v));
			}
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
		return sb.toString();
	}

	private static void record(List<String> list, String text) {
		list.add(text);
		System.out.println(text);
	}

	private void serveHttp(HttpExchange ex) {
		try {
			String path = ex.getRequestURI().getPath();
			String query = decode(ex.getRequestURI().getRawQuery());
			String body = decode(readAll(ex.getRequestBody()));
			record(httpRequests, path + (query == null ? "" : "?" + query) + (body.isEmpty() ? "" : " " + body));
			String answer = "ok";
			if (path.endsWith("/gmservice")) {
				answer = "127.0.0.1:" + httpPort;
			} else if (path.endsWith("/get_recent_role")) {
				String account = query == null ? "" : query.replaceAll(".*account=([^&]*).*", "$1");
				answer = "[{\"name\":\"role" + account + "\"}]";
			}
			byte[] out = answer.getBytes(StandardCharsets.UTF_8);
			ex.sendResponseHeaders(200, out.length);
			OutputStream os = ex.getResponseBody();
			os.write(out);
			os.close();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			ex.close();
		}
	}

	private static String readAll(InputStream in) throws Exception {
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		byte[] b = new byte[4096];
		for (int n; (n = in.read(b)) > 0;)
			buf.write(b, 0, n);
		return new String(buf.toByteArray(), StandardCharsets.UTF_8);
	}

	private static String decode(String s) {
		try {
			return s == null ? null : URLDecoder.decode(s, "UTF-8");
		} catch (Exception e) {
			return s;
		}
	}

	public List<String> notifications() {
		return notifications;
	}

	public List<String> httpRequests() {
		return httpRequests;
	}

	public void close() {
		http.stop(0);
		session.close();
	}

	public static void main(String[] args) throws Exception {
		GameServerStub stub = new GameServerStub(args[0], Integer.parseInt(args[1]), args[2], args[3], Integer.parseInt(args[4]));
		System.out.println("logged in as " + args[2] + ", HTTP on 127.0.0.1:" + args[4]);
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		for (String line; (line = in.readLine()) != null;) {
			if (line.trim().length() > 0)
				System.out.println(stub.send(line));
		}
		stub.close();
	}
}
