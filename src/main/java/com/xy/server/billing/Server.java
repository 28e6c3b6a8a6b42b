/*
 * Runs the billing HTTP service. launch reads billing_config.properties, sets up the memory store
 * and the trusted-address set, registers the endpoints on a Jetty server, and then starts a
 * background thread that re-reads config files every few seconds. Most endpoints are inner
 * servlets that first check the caller's address with checkIP and then call one of the
 * account-server wrappers. Each wrapper sends one command through requestBilling, an HTTP GET to
 * the account server's billing_if path, and turns the first line of the reply into an object, a
 * flag or numbers. On failure a wrapper returns a default instead of throwing. The trusted-address
 * set is shared between request threads and the reload thread, and access to it locks the set
 * itself.
 */
package com.xy.server.billing;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.xy.net.http.JettyServer;
import com.xy.server.account.bean.Account;
import com.xy.server.account.bean.Fee;
import com.xy.server.account.util.Base64;
import com.xy.server.account.util.Const;
import com.xy.server.account.util.LocalMemDatabase;
import com.xy.server.account.util.MemDatabase;
import com.xy.server.account.util.RedisDatabase;
import com.xy.server.billing.cooppay.ALiPay.AliPayCall;
import com.xy.server.billing.cooppay.CoopPayConfigManager;
import com.xy.server.billing.cooppay.LyunPayCall;
import com.xy.server.billing.cooppay.Order_CoopPay;
import com.xy.server.billing.cooppay.Order_CoopPayDAO;
import com.xy.server.billing.cooppay.XunHuApyCall;
import com.xy.server.billing.cooppay.appgamecenter.AppGameCenterLoginServlet;
import com.xy.server.billing.cooppay.appstore.AppStoreGetOrderServlet;
import com.xy.server.billing.cooppay.appstore.AppStoreVerifyReceiptServlet;
import com.xy.server.billing.cooppay.appstore.ConstAppStore;
import com.xy.server.billing.cooppay.facebook.FacebookLoginServlet;
import com.xy.server.billing.cooppay.googleplay.ConstGooglePlay;
import com.xy.server.billing.cooppay.googleplay.GooglePlayGetOrderServlet;
import com.xy.server.billing.cooppay.googleplay.GooglePlayVerifyReceiptServlet;
import com.xy.server.billing.cooppay.googlesignin.GoogleSigninVerifyServlet;
import com.xy.server.billing.cooppay.wxpay.Wxpaycallback;
import com.xy.server.billing.cooppay.wxpay.WxsShareCode;
import com.xy.server.billing.notify.ChargeNotifyManager;
import com.xy.server.billing.notify.ServerConfig;
import com.xy.server.billing.notify.ServerConfigList;
import com.xy.server.billing.notify.ServerConfigManager;
import com.xy.server.billing.servlet.CqLoginServlet;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringReader;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.configuration.PropertiesConfiguration;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

public class Server implements Runnable {
	/**
	 * Set by the constructor, so it points at the most recently constructed Server; other classes
	 * reach the running server through it.
	 */
	public static Server instance;
	public static final String CURRENCY_CNY = "CNY";
	public static final String CURRENCY_USD = "USD";
	public static final String CURRENCY_JPY = "JPY";
	public static final String CURRENCY_KER = "KER";
	public static final String CURRENCY_TWD = "TWD";// 新台币
	public static final String CURRENCY_THB = "THB";// 泰铢
	/**
	 * launch replaces this with default_currency from the config and falls back to CNY when that
	 * key is absent.
	 */
	public String defaultCurrency = CURRENCY_CNY;
	/**
	 * Static and assigned only by initLog, so logging in launch and in the servlets relies on
	 * initLog having run first.
	 */
	private static Logger log;
	private PropertiesConfiguration configuration;
	private JettyServer httpServer;
	private String host;// 对外提供服务的本机IP，有可能与本机IP不同
	/**
	 * When set, getServerURL uses this instead of host; getServerID always uses host.
	 */
	private String accessHost;

	private int port;
	/**
	 * -1 means proxy_port is absent from the config. Any other value becomes the listening port in
	 * launch and is the port reported by getServerURL and getServerID.
	 */
	private int proxyPort;
	private String accountServer;
	private String serverlist;
	private String testserverlist;
	private String gameaccounturl;

	/**
	 * Redis-backed when jedis_ip is configured, otherwise a local store; the shutdown hook added
	 * in launch shuts it down.
	 */
	private MemDatabase memDatabase;
	/**
	 * Created only when jedis_ip is configured, so it stays null otherwise. It uses the same Redis
	 * host, port and db as memDatabase but is a separate instance.
	 */
	private RedisDatabase chargememDatabase;
	/**
	 * Holds the exact address strings that checkIP accepts, filled from the trustip_directfee
	 * config entry and from trustip.txt. Request threads read it while the reload thread adds to
	 * it, so those accesses lock the set. Entries are only ever added, so an address deleted from
	 * trustip.txt stays accepted until restart.
	 */
	private Set trustip_directfee = new HashSet();
	/**
	 * Holds the lastModified time of trustip.txt at its last read; starting at 0 makes the first
	 * check load an existing file.
	 */
	private long trustipConfigChangeTime = 0;

	/**
	 * When true, checkIP accepts every address.
	 */
	private boolean testServer = false;

	public Server() {
		instance = this;
	}

	/**
	 * Must run before launch, because log is assigned only here; main calls it first.
	 */
	private void initLog() throws Exception {
		PropertyConfigurator.configure("billing_log4j.properties");
		log = Logger.getLogger(Server.class);
	}

	/**
	 * Order matters here. The configuration is read first because every later step reads from it.
	 * The HTTP server starts only after all servlets are registered. The reload thread starts
	 * last, after the managers it polls have been created. Any exception escapes to main, which
	 * logs it and exits.
	 */
	public void launch() throws Exception {
		configuration = new PropertiesConfiguration("billing_config.properties");
		// Only the exact string "true" enables this block. It installs a process-wide default
		// HTTPS socket factory built from the JDK's default trust managers, which is what init
		// with a null KeyStore yields.
		if ("true".equals(configuration.getString("ignore_https_error"))) {
			TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			tmf.init((KeyStore) null);
			TrustManager[] trustManagers = tmf.getTrustManagers();

			SSLContext sc = SSLContext.getInstance("SSL");
			sc.init(null, trustManagers, new java.security.SecureRandom());
			HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
			System.setProperty("java.protocol.handler.pkgs", "javax.net.ssl");
			// The previous default verifier is captured before the new one is installed, and the
			// replacement delegates every check to it.
			final HostnameVerifier platformVerifier = HttpsURLConnection.getDefaultHostnameVerifier();
			HostnameVerifier hv = new HostnameVerifier() {

				public boolean verify(String urlHostName, SSLSession session) {

					return platformVerifier.verify(urlHostName, session);

				}
			};
			HttpsURLConnection.setDefaultHostnameVerifier(hv);
		}
		Resources.init(configuration.getString("locale"));

		host = configuration.getString("host");
		accessHost = configuration.getString("access_host");
		port = configuration.getInt("port");
		// proxy_port is optional: getInt throws when the key is missing or not a number, and that
		// case is mapped to -1.
		try {
			proxyPort = configuration.getInt("proxy_port");
		} catch (Exception e) {
			proxyPort = -1;
		}
		if (proxyPort != -1) {
			try {
				int oldPort = Integer.parseInt(BillingUtils.loadFileContent(new File("billing.port")));
				if (oldPort < port + 9) {// 最多允许占用的端口上限
					port = oldPort + 1;
				}
			} catch (Exception e) {
			}
		}
		gameaccounturl = configuration.getString("gameAccounturl");
		accountServer = configuration.getString("account_server");
		for (String ip : configuration.getStringArray("trustip_directfee")) {
			if (ip.contains("-")) {
				int pos1 = ip.lastIndexOf('.');
				int pos2 = ip.indexOf('-');
				int v1 = Integer.parseInt(ip.substring(pos1 + 1, pos2));
				int v2 = Integer.parseInt(ip.substring(pos2 + 1));
				String prefix = ip.substring(0, pos1 + 1);
				for (int v = v1; v <= v2; v++) {
					trustip_directfee.add(prefix + v);
				}
			} else {
				trustip_directfee.add(ip);
			}
		}
		// Merges trustip.txt into the set now, because the reload thread only starts at the end of
		// launch.
		checkLoadTrustIp();
		// Only the exact string "true" turns on test mode.
		testServer = "true".equals(configuration.getString("test"));
		defaultCurrency = configuration.getString("default_currency");
		if (defaultCurrency == null) {
			defaultCurrency = CURRENCY_CNY;
		}

		// With jedis_ip set, jedis_port and jedis_db must also be present, because getInt throws
		// on missing keys and that aborts launch.
		if (configuration.getString("jedis_ip") != null) {
			String jedisIP = configuration.getString("jedis_ip");
			// This local port shadows the port field, so the listening port is not changed by the
			// Redis settings.
			int port = configuration.getInt("jedis_port");
			String password = configuration.getString("jedis_password");
			int db = configuration.getInt("jedis_db");
			memDatabase = new RedisDatabase(jedisIP, port, password, db);
		} else {
			// Without Redis, memory data is kept in memdb.dat in the working directory.
			memDatabase = new LocalMemDatabase(new File("memdb.dat"));
		}
		if (configuration.getString("jedis_ip") != null) {
			String jedisIP = configuration.getString("jedis_ip");
			int port = configuration.getInt("jedis_port");
			String password = configuration.getString("jedis_password");
			int db = configuration.getInt("jedis_db");
			chargememDatabase = new RedisDatabase(jedisIP, port, password, db);
		}

		// From here on port equals proxyPort. That value is what Jetty binds and what is later
		// written to billing.port.
		if (proxyPort != -1) {
			port = proxyPort;// 将proxy处理为主port
		}

		// Both lists are only stored here for their getters.
		serverlist = configuration.getString("serverlist");
		testserverlist = configuration.getString("testserverlist");

		// Binds every interface on port.
		httpServer = new JettyServer("0.0.0.0", port, 3, 50);
		httpServer.addServlet("/patch", new PatchServlet());
		httpServer.addServlet("/download_config_file", new DownloadConfigFileServlet(this)); // 传输文件.
		httpServer.addServlet("/upload_config_file", new UploadConfigFileServlet(this)); // 传输文件.
		httpServer.addServlet("/get_load_balance_servers", new LoadBalanceServerManager(this));
		httpServer.addServlet("/DirectCharge", new DirectChargeServlet());
		httpServer.addServlet("/TransferABalance", new TransferABalanceServlet());
		httpServer.addServlet("/CheckAccountName", new CheckAccountNameServlet());
		httpServer.addServlet("/emulate_charge_notify", new EmulateChargeNotifyServlet());
		httpServer.addServlet("/emulate_charge_double_notify", new EmulateChargeDoubleNotifyServlet());
		httpServer.addServlet("/broadcast", new BroadcastServlet());
		httpServer.addServlet("/sendmail", new SendMailServlet());
		httpServer.addServlet("/idgen", new GenerateIDServlet(this)); // 生成分布式ID
		httpServer.addServlet("/proxy", new ProxyServlet()); // 代理后台到账号的消息
		httpServer.addServlet("/modify_password", new GMModifyPasswordServlet());
		httpServer.addServlet("/get_balance", new GetBalanceServlet());
		httpServer.addServlet("/delete_alias", new DeleteAccountAliasServlet()); // 删除账号的别名
		httpServer.addServlet("/transfer_alias", new TransferAccountAliasServlet()); // 将别名转给新账号
		httpServer.addServlet("/cqipd/login", new CqLoginServlet(this, configuration));
		httpServer.addServlet("/query_status", new QueryStatusServlet());
		httpServer.addServlet("/check_login", new com.xy.server.billing.servlet.CheckLoginServlet(this));
		httpServer.addServlet("/get_account_roles", new GetAccountRolesServlet());
		// Not kept in a field. The run loop and the shutdown hook reach the manager through
		// ChargeNotifyManager.instance, and several servlets call its static methods.
		new ChargeNotifyManager(this, new File("charge_notify.properties"));

		httpServer.addServlet("/charge_server_list", new GetChargeServerListServlet());
		new CoopPayConfigManager();
		// App Store and Google Play endpoints exist only when their config files are present at
		// startup. Creating a file later does not register them, even though the reload loop keeps
		// calling their checkLoadConfig.
		if (new File("appstore_config.xml").exists()) {
			ConstAppStore.loadConfig();
			httpServer.addServlet("/appstore_get_order", new AppStoreGetOrderServlet(this));
			httpServer.addServlet("/appstore_verify_receipt", new AppStoreVerifyReceiptServlet(this));
		}
		httpServer.addServlet("/appgamecenter_login", new AppGameCenterLoginServlet());
		if (new File("googleplay_config.xml").exists()) {
			ConstGooglePlay.loadConfig();
			httpServer.addServlet("/googleplay_get_order", new GooglePlayGetOrderServlet(this));
			httpServer.addServlet("/googleplay_verify_receipt", new GooglePlayVerifyReceiptServlet(this));
		}
		httpServer.addServlet("/google_login", new GoogleSigninVerifyServlet());

		httpServer.addServlet("/facebook_login", new FacebookLoginServlet());
		
		httpServer.addServlet("/wxpaycall", new Wxpaycallback(this));
		
		httpServer.addServlet("/Alipaycallback", new AliPayCall(this));

		httpServer.addServlet("/LyunPayCall", new LyunPayCall(this));
		
		httpServer.addServlet("/wxShareCode", new WxsShareCode(this));

		httpServer.addServlet("/ChenckShareCode", new ChenckShareCode(this));

		httpServer.addServlet("/banAccount", new BanAccount(this));

		httpServer.addServlet("/XunHuApyCall", new XunHuApyCall(this));
		
		// Requests can arrive from here on, before WxSubscription runs and before the reload
		// thread exists.
		httpServer.start();
		log.info("开始访问");
		WxSubscription.sendcreatMenuall();
		log.info("结束访问");
		// Writes the listening port to billing.port, the file that launch reads back on the next
		// start when proxy_port is set.
		if (proxyPort != -1) {
			BillingUtils.saveFileContent(new File("billing.port"), String.valueOf(port));
		}
		// On JVM exit the notify manager is shut down before memDatabase.
		Runtime.getRuntime().addShutdownHook(new Thread() {
			public void run() {
				ChargeNotifyManager.instance.shutdown();
				memDatabase.shutdown();
			}
		});
		// Runs this object's run method as the config reload loop.
		new Thread(this, "ConfigReloadThread").start();

		log.info("START[ok]");
	}

	/**
	 * Polls about every three seconds, forever. Each reload sits in its own try that catches
	 * Throwable, so a failure in one config source is logged and the others still reload on the
	 * same pass. An interrupt during the sleep is ignored and the loop continues.
	 */
	public void run() {
		while (true) {
			try {
				Thread.sleep(3000);
			} catch (Exception e) {

			}

			try {
				ChargeNotifyManager.instance.checkLoadConfig();
			} catch (Throwable e) {
				log.error(e, e);
			}
			try {
				CoopPayConfigManager.instance.checkLoadConfig();
			} catch (Throwable e) {
				log.error(e, e);
			}
			try {
				LoadBalanceServerManager.instance.checkLoadConfig();
			} catch (Throwable e) {
				log.error(e, e);
			}
			try {
				ConstAppStore.checkLoadConfig();
			} catch (Throwable e) {
				log.error(e, e);
			}
			try {
				ConstGooglePlay.checkLoadConfig();
			} catch (Throwable e) {
				log.error(e, e);
			}
			
			try {
				checkLoadTrustIp();
			} catch (Throwable e) {
				log.error(e, e);
			}

		}
	}

	/**
	 * Reads trustip.txt only when its modification time differs from the cached one. Blank lines
	 * and lines starting with # are skipped; other lines use the same single-address or last-octet
	 * range format as the trustip_directfee config entry. The timestamp is stored before parsing,
	 * so if a line fails to parse, the entries before it stay added and the file is not read again
	 * until it changes. A missing file leaves the set unchanged.
	 */
	protected void checkLoadTrustIp() throws IOException {
		File f = new File("trustip.txt");
		if (f.exists()) {
			if (trustipConfigChangeTime != f.lastModified()) {
				trustipConfigChangeTime = f.lastModified();
				BufferedReader br = new BufferedReader(new FileReader(f));
				try {
					String line;
					while ((line = br.readLine()) != null) {
						line = line.trim();
						if (line.startsWith("#") || line.isEmpty()) {
							continue;
						}
						if (line.contains("-")) {
							int pos1 = line.lastIndexOf('.');
							int pos2 = line.indexOf('-');
							int v1 = Integer.parseInt(line.substring(pos1 + 1, pos2));
							int v2 = Integer.parseInt(line.substring(pos2 + 1));
							String prefix = line.substring(0, pos1 + 1);
							for (int v = v1; v <= v2; v++) {
								// Locks once per added address rather than for the whole range, so
								// checkIP calls can run between additions while a long range is
								// loaded.
								synchronized (trustip_directfee) {
									trustip_directfee.add(prefix + v);
								}
							}
							log.info("trust: " + prefix + v1 + "-" + v2);
						} else {
							synchronized (trustip_directfee) {
								trustip_directfee.add(line);
							}
							log.info("trust: " + line);
						}
					}
				} finally {
					// Closes the reader even when a line throws, so the exception reaches the
					// caller without leaving the file open.
					br.close();
				}
			}
		}
	}

	public String getServerlist() {
		return serverlist;
	}

	/**
	 * Matches the caller's address as an exact string; ranges work only because they were expanded
	 * into single addresses at load time. On a test server every address passes.
	 */
	public boolean checkIP(String ip) {
		if (testServer) {
			return true;
		}
		synchronized (trustip_directfee) {
			return trustip_directfee.contains(ip);
		}
	}

	public String getServerURL() {
		String h = accessHost;
		if (h == null) {
			h = host;
		}
		if (proxyPort == -1) {
			return "http://" + h + ":" + port;
		} else {
			return "http://" + h + ":" + proxyPort;
		}
	}

	public String getServerID() {
		if (proxyPort == -1) {
			return host + "_" + port;
		} else {
			return host + "_" + proxyPort;
		}
	}

	public MemDatabase getMemDatabase() {
		return memDatabase;
	}

	/**
	 * Returns null when jedis_ip is not configured.
	 */
	public RedisDatabase getChargememDatabase() {
		return chargememDatabase;
	}

	/**
	 * Const.stringToObject turns the account server's reply line into an Account. Any failure,
	 * including a connection failure after retries, is logged and returns null, so callers must
	 * check for null.
	 */
	public Account cqCheckAccLogin(String loginType,String uname, String pwd,String token,String model,String version) {
		try {
			String result = requestBilling("cqCheckAccLogin", new String[] { "type" ,"uname", "pwd","token","model","version" }, new String[] {loginType, uname, pwd,token,model,version});
			return (Account) Const.stringToObject(result);
		} catch (Exception e) {
			log.error(e, e);
			return null;
		}
	}
	/**
	 * Returns the account server's raw reply, or "-1" if the request fails; failures are printed
	 * to stderr rather than logged.
	 */
	public String chenckShareCode(String userid, String code) {
		try {
			String result = requestBilling("cqChenckcode", new String[] { "userid", "code" }, new String[] { userid, code });
			return result;
		} catch (Exception e) {
			e.printStackTrace();
			return "-1";
		}
	}

	/**
	 * Same contract as chenckShareCode: the raw reply, or "-1" on failure.
	 */
	public String getWXCode(String openid) {
		try {
			String result = requestBilling("wxgetcode", new String[] { "openid" }, new String[] { openid });
			return result;
		} catch (Exception e) {
			e.printStackTrace();
			return "-1";
		}
	}

	/**
	 * Only a reply of exactly "1" counts as success; any other reply, a null first line or an
	 * exception gives false. A null fee also ends as false, because fee.getId() throws inside the
	 * try.
	 */
	public boolean fulfillOrder(Fee fee) {
		try {
			String result = requestBilling("fulfillOrder", new String[] { "feeID" }, new String[] { String.valueOf(fee.getId()) });
			return "1".equals(result);
		} catch (Exception e) {
			log.error(e, e);
			return false;
		}
	}

	/**
	 * Same as fulfillOrder but sends the fulfillOrderB command; charge uses it for the bvalue
	 * part.
	 */
	public boolean fulfillOrderB(Fee fee) {
		try {
			String result = requestBilling("fulfillOrderB", new String[] { "feeID" }, new String[] { String.valueOf(fee.getId()) });
			return "1".equals(result);
		} catch (Exception e) {
			log.error(e, e);
			return false;
		}
	}

	/**
	 * Returns null on any failure; the servlets treat null as "account not found".
	 */
	public Account findAccount(int id) {
		try {
			String result = requestBilling("findAccount", new String[] { "id" }, new String[] { String.valueOf(id) });
			return (Account) Const.stringToObject(result);
		} catch (Exception e) {
			log.error(e, e);
			return null;
		}
	}

	public Account findAccountByName(String name) {
		try {
			String result = requestBilling("findAccountByName", new String[] { "name" }, new String[] { name });
			return (Account) Const.stringToObject(result);
		} catch (Exception e) {
			log.error(e, e);
			return null;
		}
	}

	/**
	 * True only when the account server replies exactly "1".
	 */
	public boolean modifyPassword(int id, String password) {
		try {
			String result = requestBilling("modifyPassword", new String[] { "id", "password" }, new String[] { String.valueOf(id), password });
			return "1".equals(result);
		} catch (Exception e) {
			log.error(e, e);
			return false;
		}
	}

	public Fee findFee(int id) {
		try {
			String result = requestBilling("findFee", new String[] { "id" }, new String[] { String.valueOf(id) });
			return (Fee) Const.stringToObject(result);
		} catch (Exception e) {
			log.error(e, e);
			return null;
		}
	}

	/**
	 * Sends every argument under its parameter name, and requestBilling leaves out any null string
	 * argument. Returns null on any failure, which makes the following fulfillOrder call in charge
	 * return false.
	 */
	public Fee newFee(int accountID, int amount, String channel, String partition, int money, String currency, String channelCode, String roleId,
			String name, String lv, String job, String gameversion) {
		try {
			String result = requestBilling("newFeeByID", new String[] { "accountID", "amount", "channel", "partition", "money", "currency",
					"channelCode", "roleId", "name", "lv", "job", "gameversion" },
					new String[] { String.valueOf(accountID), String.valueOf(amount), channel, partition, String.valueOf(money), currency, channelCode,
							roleId, name, lv, job, gameversion });
			return (Fee) Const.stringToObject(result);
		} catch (Exception e) {
			log.error(e, e);
			return null;
		}
	}

	/**
	 * Same request shape as newFee without the role fields, sent under the newFinishedFee command.
	 */
	public Fee newFinishedFee(int accountID, int amount, String channel, String partition, int money, String currency) {
		try {
			String result = requestBilling("newFinishedFee",
					new String[] { "accountID", "amount", "channel", "partition", "money", "currency" },
					new String[] { String.valueOf(accountID), String.valueOf(amount), channel, partition, String.valueOf(money), currency });
			return (Fee) Const.stringToObject(result);
		} catch (Exception e) {
			log.error(e, e);
			return null;
		}
	}

	/**
	 * Fire-and-forget: the reply is ignored and failures are only logged.
	 */
	public void logBuy(int accountID, String partition, int price, int playerId, String playerName, int playerLevel, int itemId, String itemName,
			String extraInfo, int itemCount, int money) {
		try {
			requestBilling("logBuy",
					new String[] { "accountID", "partition", "price", "playerId", "playerName", "playerLevel", "itemId", "itemName", "extraInfo",
							"itemCount", "money" },
					new String[] { String.valueOf(accountID), partition, String.valueOf(price), String.valueOf(playerId), playerName,
							String.valueOf(playerLevel), String.valueOf(itemId), itemName, extraInfo, String.valueOf(itemCount), String.valueOf(money) });
		} catch (Exception e) {
			log.error(e, e);
		}
	}

	/**
	 * Dates are sent as epoch milliseconds, and partition is sent only when non-null. The reply
	 * must be three comma-separated integers; for example, "1200,3,57" gives {1200, 3, 57}. A
	 * shorter reply, a non-number or a failed request all give {0, 0, 0}, so zeros do not prove
	 * the account has no charges.
	 */
	public int[] getAccountChargeInfo(int accountID, Date from, Date to, int maxFeeID, String partition) {
		try {
			String result;
			if (partition != null) {
				result = requestBilling("getAccountChargeInfo", new String[] { "accountID", "from", "to", "maxFeeID", "partition" },
						new String[] { String.valueOf(accountID), String.valueOf(from.getTime()), String.valueOf(to.getTime()),
								String.valueOf(maxFeeID) ,partition});
			} else {
				result = requestBilling("getAccountChargeInfo", new String[] { "accountID", "from", "to", "maxFeeID" },
						new String[] { String.valueOf(accountID), String.valueOf(from.getTime()), String.valueOf(to.getTime()),
								String.valueOf(maxFeeID) });
			}
			String[] secs = result.split(",");
			return new int[] { Integer.parseInt(secs[0]), Integer.parseInt(secs[1]), Integer.parseInt(secs[2]) };
		} catch (Exception e) {
			log.error(e, e);
			return new int[] { 0, 0, 0 };
		}
	}

	public boolean forceRename(String oldName, String newName, String newPass) {
		try {
			String result = requestBilling("forceRename", new String[] { "oldName", "newName", "newPass" }, new String[] { oldName, newName, newPass });
			return "1".equals(result);
		} catch (Exception e) {
			log.error(e, e);
			return false;
		}
	}

	public List<String[]> getPartitionChargeSum(int id, Date startTime, Date endTime, String partitionPrefix) {
		try {
			String result = requestBilling("getPartitionChargeSum", new String[] { "id", "startTime", "endTime", "partitionPrefix" },
					new String[] { String.valueOf(id), String.valueOf(startTime.getTime()), String.valueOf(endTime.getTime()), partitionPrefix });
			// Records are separated by '|' and fields by tabs, and only records with exactly four
			// fields are kept. For example, "a\tb\tc\td|x\ty" yields one row. Because split drops
			// trailing empty strings, a record whose last field is empty has fewer fields and is
			// dropped.
			String[] secs = result.split("\\|");
			List<String[]> ret = new ArrayList<String[]>();
			for (int i = 0; i < secs.length; i++) {
				String[] secs2 = secs[i].split("\t");
				if (secs2.length == 4) {
					ret.add(secs2);
				}
			}

			return ret;
		} catch (Exception e) {
			log.error(e, e);
			return new ArrayList<String[]>();
		}
	}

	/**
	 * Same parsing as getPartitionChargeSum but keeps records with exactly three fields; an empty
	 * or failed reply gives an empty list.
	 */
	public List<String[]> getChargeStatistics(Date startTime, Date endTime, String partitionPrefix, int maxCount) {
		try {
			String result = requestBilling("getChargeStatistics", new String[] { "startTime", "endTime", "partitionPrefix", "maxCount" },
					new String[] { String.valueOf(startTime.getTime()), String.valueOf(endTime.getTime()), partitionPrefix, String.valueOf(maxCount) });
			String[] secs = result.split("\\|");
			List<String[]> ret = new ArrayList<String[]>();
			for (int i = 0; i < secs.length; i++) {
				String[] secs2 = secs[i].split("\t");
				if (secs2.length == 3) {
					ret.add(secs2);
				}
			}

			return ret;
		} catch (Exception e) {
			log.error(e, e);
			return new ArrayList<String[]>();
		}
	}

	/**
	 * Same parsing again, keeping records with exactly five fields.
	 */
	public List<String[]> getConsumeStatistics(Date startTime, Date endTime, String partitionPrefix, int maxCount) {
		try {
			String result = requestBilling("getConsumeStatistics", new String[] { "startTime", "endTime", "partitionPrefix", "maxCount" },
					new String[] { String.valueOf(startTime.getTime()), String.valueOf(endTime.getTime()), partitionPrefix, String.valueOf(maxCount) });
			String[] secs = result.split("\\|");
			List<String[]> ret = new ArrayList<String[]>();
			for (int i = 0; i < secs.length; i++) {
				String[] secs2 = secs[i].split("\t");
				if (secs2.length == 5) {
					ret.add(secs2);
				}
			}

			return ret;
		} catch (Exception e) {
			log.error(e, e);
			return new ArrayList<String[]>();
		}
	}

	/**
	 * amount is passed through unchanged; TransferABalanceServlet multiplies its yuanbao parameter
	 * by 100 before calling this.
	 */
	public boolean transferABalance(int id, String p1, String p2, int amount) {
		try {
			String result = requestBilling("transferABalance", new String[] { "accountID", "fromPartition", "toPartition", "amount" },
					new String[] { String.valueOf(id), p1, p2, String.valueOf(amount) });
			return "1".equals(result);
		} catch (Exception e) {
			log.error(e, e);
			return false;
		}
	}

	public boolean modifyChannel(int id, String channel) {
		try {
			String result = requestBilling("modifyChannel", new String[] { "accountID", "channel" }, new String[] { String.valueOf(id), channel });
			return "1".equals(result);
		} catch (Exception e) {
			log.error(e, e);
			return false;
		}

	}

	/**
	 * True only when the account server replies exactly "1"; cause is left out of the request when
	 * null.
	 */
	public boolean changeAccountStatus(int id, int status, String cause, int bantime) {
		try {
			String result = requestBilling("changeAccountStatus", new String[] { "accountID", "status", "cause", "bantime" },
					new String[] { String.valueOf(id), String.valueOf(status), cause, String.valueOf(bantime) });
			return "1".equals(result);
		} catch (Exception e) {
			log.error(e, e);
			return false;
		}
	}

	/**
	 * The reply must be two comma-separated longs; for example, "500,20" gives {500, 20}. Any
	 * failure gives {0, 0}.
	 */
	public long[] getPartitionBalance(int accountID, String partition) {
		try {
			String result = requestBilling("getPartitionBalance", new String[] { "accountID", "partition" },
					new String[] { String.valueOf(accountID), partition });
			String[] secs = result.split(",");
			return new long[] { Long.parseLong(secs[0]), Long.parseLong(secs[1]) };
		} catch (Exception e) {
			log.error(e, e);
			return new long[2];
		}
	}

	public boolean deleteAccountAlias(int id, String aliasName) {
		try {
			String result = requestBilling("deleteAccountAlias", new String[] { "accountID", "aliasName" },
					new String[] { String.valueOf(id), aliasName });
			return "1".equals(result);
		} catch (Exception e) {
			log.error(e, e);
			return false;
		}
	}

	public boolean transferAccountAlias(int id, String aliasName, int newID) {
		try {
			String result = requestBilling("transferAccountAlias", new String[] { "accountID", "aliasName", "newAccountID" },
					new String[] { String.valueOf(id), aliasName, String.valueOf(newID) });
			return "1".equals(result);
		} catch (Exception e) {
			log.error(e, e);
			return false;
		}
	}
	/**
	 * Returns the raw reply line, or an empty string on failure.
	 */
	public String requestServeriPPort(String ServerId_GameVersion) {
		try {
			String result = requestBilling("requestServeriPPort",new String[] { "ServerId_GameVersion" }, new String[] { ServerId_GameVersion });
			return result;
		} catch (Exception e) {
			log.error(e, e);
			return "";
		}
	}
	/**
	 * Builds accountServer + "/billing_if?cmd=" + cmd, then appends name=value for each pair whose
	 * value is non-null, URL-encoding only the values as UTF-8. params and values are parallel
	 * arrays, and values must be at least as long as params. For example, cmd findFee with id 7
	 * gives ".../billing_if?cmd=findFee&id=7". Only the first line of a 200 reply is returned, and
	 * an empty body returns null.
	 */
	private String requestBilling(String cmd, String[] params, String[] values) throws Exception {
		int errorTimes = 0;
		StringBuffer urlBuf = new StringBuffer();
		urlBuf.append(accountServer);
		urlBuf.append("/billing_if?cmd=" + cmd);
		for (int i = 0; i < params.length; i++) {
			if (values[i] != null) {
				urlBuf.append("&");
				urlBuf.append(params[i]);
				urlBuf.append("=");
				urlBuf.append(URLEncoder.encode(values[i], "UTF-8"));
			}
		}
		String targetURL = urlBuf.toString();

		// Only ConnectException is retried: after each one the loop waits five seconds, and the
		// fourth failure (errorTimes 4) is rethrown. That allows at most four attempts and about
		// fifteen seconds of waiting. A non-200 status or any other I/O error leaves at once
		// without a retry.
		while (true) {
			try {
				HttpURLConnection connection = null;
				InputStream is = null;
				try {
					URL url = new URL(targetURL);
					connection = (HttpURLConnection) url.openConnection();
					int code = connection.getResponseCode();
					if (code == HttpURLConnection.HTTP_OK) {
						is = connection.getInputStream();
						return new BufferedReader(new InputStreamReader(is, "UTF-8")).readLine();
					} else {
						throw new Exception("Wrong response code!");
					}
				} finally {
					try {
						if (is != null) {
							is.close();
						}
					} catch (Exception e) {
					}
					try {
						if (connection != null) {
							connection.disconnect();
						}
					} catch (Exception e) {
					}
				}
			} catch (ConnectException ce) {
				errorTimes++;
				log.error("[ACCOUNT_CONNECT_ERROR]ERRORTIMES[" + errorTimes + "]URL[" + targetURL + "]");
				if (errorTimes > 3) {
					throw ce;
				}
				try {
					Thread.sleep(5000);
				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * Splits one charge into up to two fees. A nonzero bvalue creates a fee with money 0 and an
	 * empty currency, fulfilled through fulfillOrderB. Then a nonzero avalue or money creates a
	 * second fee, fulfilled through fulfillOrder. For example, avalue 500, bvalue 200 and money 5
	 * give fees of 200 and 500, imoney 700, and the feeID of the 500 fee. When all three are zero
	 * nothing is sent and feeID is 0.
	 */
	public ChargeResult charge(int gameCode, int accountID, int avalue, int bvalue, int money, String currency, String channel, String partition,
			String channelCode, String roleId, String name, String lv, String job, String gameversion) throws Exception {
		ChargeResult ret = new ChargeResult();
		ret.gameCode = gameCode;
		ret.accountID = accountID;
		ret.imoney = avalue + bvalue;
		ret.avalue = avalue;
		ret.bvalue = bvalue;
		ret.money = money;
		ret.currency = currency;
		ret.channel = channel;
		ret.partition = partition;

		if (avalue == 0 && bvalue == 0 && money == 0) {
			ret.feeID = 0;
			return ret;
		}

		Fee fee = null;

		if (bvalue != 0) {
			fee = newFee(accountID, bvalue, channel, partition, 0, "", channelCode, roleId, name, lv, job, gameversion);
			// A failure throws a bare Exception before the avalue fee is created.
			if (!fulfillOrderB(fee)) {
				throw new Exception();
			}
		}

		if (avalue != 0 || money != 0) {
			fee = newFee(accountID, avalue, channel, partition, money, currency, channelCode, roleId, name, lv, job, gameversion);
			if (!fulfillOrder(fee)) {
				throw new Exception();
			}
		}
		// fee is the last one created, so when both parts run, feeID refers to the avalue fee;
		// with only bvalue it refers to the bvalue fee.
		ret.feeID = fee.getId();
		return ret;
	}

	/**
	 * A failed initLog is only printed, and launch still runs; a failed launch is logged and ends
	 * the process with status -1.
	 */
	public static void main(String[] args) {
		Server server = new Server();
		try {
			server.initLog();
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			server.launch();
		} catch (Exception e) {
			log.error(e, e);
			System.exit(-1);
		}
	}

	/**
	 * Runs a named class's no-arg constructor and its run method on the request thread, for
	 * trusted addresses only. For example, "com.xy.Fix1" is accepted while "com.xy.util.Fix" is
	 * not. A rejected address or class name gets an empty response. Construction and run errors
	 * are logged, including a class that is not a Runnable.
	 */
	class PatchServlet extends HttpServlet {

		@Override
		protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
			// 允许打补丁的地址有限制
			String addr = BillingUtils.getRemoteAddr(request);
			if (!checkIP(addr)) {
				log.info("PatchServlet: AddressRejected[" + addr + "]");
				return;
			}
			String className = request.getParameter("class");
			// a patch is a Runnable of the package com.xy itself, not of its subpackages or libraries
			if (className == null || !className.matches("com\\.xy\\.[\\w$]+")) {
				log.info("PatchServlet: ClassRejected[" + className + "]");
				return;
			}
			try {
				Runnable r = (Runnable) Class.forName(className).newInstance();
				r.run();
			} catch (Exception e) {
				log.error(e, e);
			}
		}

	}

	class DirectChargeServlet extends HttpServlet {

		/**
		 * Looks up the account by id when given, otherwise by name, and uses the name stored on
		 * the account server for the order record. avalue, bvalue and money are required integers;
		 * a missing or malformed one throws NumberFormatException before anything is charged.
		 */
		@Override
		protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
			String addr = BillingUtils.getRemoteAddr(request);
			if (!checkIP(addr)) {
				log.info("DirectChargeServlet: AddressRejected[" + addr + "]");
				throw new ServletException();
			}

			int id;
			String accountName;

			String idStr = request.getParameter("id");
			if (idStr != null) {
				id = Integer.parseInt(idStr);
				Account acc = findAccount(id);
				accountName = acc.getName();
			} else {
				accountName = request.getParameter("name");
				Account acc = findAccountByName(accountName);
				id = acc.getId();
				accountName = acc.getName();
			}

			int avalue = Integer.parseInt(request.getParameter("avalue"));
			int bvalue = Integer.parseInt(request.getParameter("bvalue"));
			int money = Integer.parseInt(request.getParameter("money"));
			String currency = request.getParameter("currency");
			String channel = request.getParameter("channel");
			String partition = request.getParameter("partition");
			if (partition == null) {
				partition = "";
			}
			// After charge succeeds, money above zero also stores an Order_CoopPay with status 1,
			// an empty order ID and both times set to now. Zero or negative money only charges.
			// The response body is the fee ID from charge.
			try {
				ChargeResult cresult = charge(0, id, avalue, bvalue, money, currency, channel, partition, "", "", "", "", "", "");
				if (money > 0) {
					Order_CoopPay order = new Order_CoopPay();
					order.setAccountID(id);
					order.setCreateTime(new Date());
					order.setCurrency(currency);
					order.setFeeID(cresult.feeID);
					order.setGameCode(0);
					order.setImoney(avalue + bvalue);
					order.setMoney(money);
					order.setNotifyTime(new Date());
					order.setPartition(partition);
					order.setPartner(channel);
					order.setOrderID("");
					order.setStatus(1);
					order.setUserName(accountName);
					new Order_CoopPayDAO().create(order);
				}
				response.setContentType("text/plain;charset=UTF-8");
				response.setCharacterEncoding("UTF-8");
				response.getWriter().print(cresult.feeID);
				log.info("[direct_charge]account[" + id + "]avalue[" + avalue + "]bvalue[" + bvalue + "]money[" + money + "]currency[" + currency
						+ "]channel[" + channel + "]partition[" + partition + "]ok");
			} catch (Exception e) {
				throw new ServletException(e);
			}
		}

		@Override
		protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
			doPost(request, response);
		}

	}

	class TransferABalanceServlet extends HttpServlet {

		/**
		 * Transfers yuanbao * 100 between partitions; for example, yuanbao 5 sends amount 500.
		 * Replies "1" on success and "0" otherwise. A non-numeric id or yuanbao throws before any
		 * output. GET is handled the same way.
		 */
		@Override
		protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
			String addr = BillingUtils.getRemoteAddr(request);
			if (!checkIP(addr)) {
				log.info("TransferABalanceServlet: AddressRejected[" + addr + "]");
				throw new ServletException();
			}

			int id = Integer.parseInt(request.getParameter("id"));
			String fromPartition = request.getParameter("fromPartition");
			String toPartition = request.getParameter("toPartition");
			int yuanbao = Integer.parseInt(request.getParameter("yuanbao"));

			response.setContentType("text/plain;charset=UTF-8");
			response.setCharacterEncoding("UTF-8");
			if (transferABalance(id, fromPartition, toPartition, yuanbao * 100)) {
				response.getWriter().print("1");
				log.info("[transfer_abalance]account[" + id + "]from[" + fromPartition + "]to[" + toPartition + "]amount[" + yuanbao + "]ok");
			} else {
				response.getWriter().print("0");
				log.info("[transfer_abalance]account[" + id + "]from[" + fromPartition + "]to[" + toPartition + "]amount[" + yuanbao + "]fail");
			}
		}

		@Override
		protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
			doPost(request, response);
		}

	}

	class CheckAccountNameServlet extends HttpServlet {

		/**
		 * Gives a plain-text reply: "1" and a message line when the name is not found, otherwise
		 * "0", the account ID and the stored name. A rejected address gets an empty reply.
		 */
		public void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
			String addr = BillingUtils.getRemoteAddr(request);
			if (!checkIP(addr)) {
				log.warn("Possible attack from [" + addr + "] is rejected.");
				return;
			}

			String name = request.getParameter("name");
			log.info("[CheckAccountName]name[" + name + "]");
			response.setCharacterEncoding("UTF-8");
			PrintWriter out = response.getWriter();
			Account acc = Server.this.findAccountByName(name);
			if (acc == null) {
				out.println("1");
				out.println("帐号不存在");
				return;
			}
			out.println("0");
			out.println(acc.getId());
			out.println(acc.getName());
		}

	}

	class GMModifyPasswordServlet extends HttpServlet {

		/**
		 * Refuses accounts whose name contains ':' with "not support", and reports "internal
		 * error" when the account server does not return "1". On success it replies "0", the ID,
		 * the name and the new password, and logs the gmname parameter with the ID.
		 */
		public void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
			String addr = BillingUtils.getRemoteAddr(request);
			if (!checkIP(addr)) {
				log.warn("Possible attack from [" + addr + "] is rejected.");
				return;
			}
			String gmname = request.getParameter("gmname");
			int id = Integer.parseInt(request.getParameter("id"));
			String password = request.getParameter("password");

			response.setCharacterEncoding("UTF-8");
			PrintWriter out = response.getWriter();
			Account acc = Server.this.findAccount(id);
			if (acc == null) {
				out.println("1");
				out.println("account not found");
				return;
			}
			if (acc.getName().contains(":")) {
				out.println("1");
				out.println("not support");
				return;
			}

			if (!Server.this.modifyPassword(id, password)) {
				out.println("1");
				out.println("internal error");
				return;
			}
			log.info("[GM_MODIFY_PASSWORD]gmname[" + gmname + "]ID[" + id + "]");
			out.println("0");
			out.println(acc.getId());
			out.println(acc.getName());
			out.println(password);
		}

	}

	class GetChargeServerListServlet extends HttpServlet {

		/**
		 * Builds JSON {count, name, server_list:[{name, showname, gamecode}]} from
		 * ServerConfigManager.loadServerList(game). A list without a name is treated as an unknown
		 * game and becomes a ServletException. IOException is rethrown as is, so write errors are
		 * not wrapped.
		 */
		public void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
			String addr = BillingUtils.getRemoteAddr(request);
			if (!checkIP(addr)) {
				log.warn("Possible attack from [" + addr + "] is rejected.");
				return;
			}
			response.setContentType("application/json;charset=utf8");
			response.setCharacterEncoding("UTF-8");
			try {
				String game = request.getParameter("game");
				ServerConfigList configList = ServerConfigManager.loadServerList(game);
				if (configList.name == null) {
					throw new Exception("Invalid parameter: game=" + game);
				}
				JsonObject retJso = new JsonObject();
				retJso.addProperty("count", configList.list.size());
				retJso.addProperty("name", configList.name);
				JsonArray serverArr = new JsonArray(configList.list.size());
				for (int i = 0; i < configList.list.size(); i++) {
					ServerConfig config = configList.list.get(i);
					JsonObject serverJso = new JsonObject();
					serverJso.addProperty("name", config.name);
					serverJso.addProperty("showname", config.showName);
					serverJso.addProperty("gamecode", config.gameCode);
					serverArr.add(serverJso);
				}
				retJso.add("server_list", serverArr);
				response.getWriter().print(retJso.toString());
			} catch (IOException ioe) {
				throw ioe;
			} catch (Exception e) {
				throw new ServletException(e);
			}
		}

	}

	class EmulateChargeNotifyServlet extends HttpServlet {

		/**
		 * Sends an emulated charge notification through ChargeNotifyManager.sendNotify. yuanbao is
		 * multiplied by 100 for the amount, and money defaults to yuanbao * 10 when absent; for
		 * example, yuanbao 6 gives 600 and 60. Missing currency, channel, itemid and roleid
		 * default to CNY, "FAKE" and empty strings. Replies "OK"; any parse or send error becomes
		 * a ServletException.
		 */
		public void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
			String addr = BillingUtils.getRemoteAddr(request);
			if (!checkIP(addr)) {
				log.warn("Possible attack from [" + addr + "] is rejected.");
				return;
			}

			response.setCharacterEncoding("UTF-8");
			PrintWriter out = response.getWriter();
			try {
				int id = Integer.parseInt(request.getParameter("id"));
				int yuanbao = Integer.parseInt(request.getParameter("yuanbao"));
				String partition = request.getParameter("partition");
				String money = request.getParameter("money");
				String currency = request.getParameter("currency");
				if (currency == null) {
					currency = CURRENCY_CNY;
				}
				String channel = request.getParameter("channel");
				if (channel == null) {
					channel = "FAKE";
				}
				String itemID = request.getParameter("itemid");
				if (itemID == null) {
					itemID = "";
				}
				String roleID = request.getParameter("roleid");
				if (roleID == null) {
					roleID = "";
				}
				if (money == null) {
					ChargeNotifyManager.sendNotify(partition, id, true, channel, yuanbao * 100, yuanbao * 10, 0, "0", itemID, currency, "", roleID);
				} else {
					ChargeNotifyManager.sendNotify(partition, id, true, channel, yuanbao * 100, Integer.parseInt(money), 0, "0", itemID, currency, "",
							roleID);
				}
				out.println("OK");
			} catch (Exception e) {
				throw new ServletException(e);
			}
		}

	}

	class EmulateChargeDoubleNotifyServlet extends HttpServlet {

		/**
		 * Needs id and imoney as integers. It checks that the account exists so that its name can
		 * be passed to sendDoubleRewardNotify, and replies "ACCOUNT NOT FOUND" otherwise. imoney
		 * is passed unscaled.
		 */
		public void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
			String addr = BillingUtils.getRemoteAddr(request);
			if (!checkIP(addr)) {
				log.warn("Possible attack from [" + addr + "] is rejected.");
				return;
			}

			response.setCharacterEncoding("UTF-8");
			PrintWriter out = response.getWriter();
			try {
				int id = Integer.parseInt(request.getParameter("id"));
				int imoney = Integer.parseInt(request.getParameter("imoney"));
				String partition = request.getParameter("partition");
				Account acc = findAccount(id);
				if (acc == null) {
					out.println("ACCOUNT NOT FOUND");
					return;
				}
				ChargeNotifyManager.sendDoubleRewardNotify(partition, id, acc.getName(), imoney);
				out.println("OK");
			} catch (Exception e) {
				throw new ServletException(e);
			}
		}

	}

	class BroadcastServlet extends HttpServlet {

		/**
		 * Both partition and content are required; otherwise it replies "PARAM ERROR" without
		 * sending.
		 */
		public void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
			String addr = BillingUtils.getRemoteAddr(request);
			if (!checkIP(addr)) {
				log.warn("Possible attack from [" + addr + "] is rejected.");
				return;
			}

			response.setCharacterEncoding("UTF-8");
			PrintWriter out = response.getWriter();

			String partition = request.getParameter("partition");
			String content = request.getParameter("content");
			if (partition == null || content == null) {
				out.println("PARAM ERROR");
				return;
			}

			ChargeNotifyManager.sendBroadcast(partition, content);
			out.println("OK");
		}

	}

	class SendMailServlet extends HttpServlet {

		/**
		 * Picks the account by id when present, else by name, and replies "1" with a message when
		 * it is missing. A non-empty attachment parameter is Base64-decoded into bytes; otherwise
		 * attachment stays null. Replies "0" once sendMail returns.
		 */
		public void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
			String addr = BillingUtils.getRemoteAddr(request);
			if (!checkIP(addr)) {
				log.warn("Possible attack from [" + addr + "] is rejected.");
				return;
			}

			response.setCharacterEncoding("UTF-8");
			PrintWriter out = response.getWriter();

			String id = request.getParameter("id");
			String name = request.getParameter("name");
			Account acc;
			if (id != null) {
				acc = findAccount(Integer.parseInt(id));
			} else {
				acc = findAccountByName(name);
			}
			if (acc == null) {
				out.println("1");
				out.println("账号不存在");
				return;
			}

			String partition = request.getParameter("partition");
			String title = request.getParameter("title");
			String content = request.getParameter("content");
			String attachmentStr = request.getParameter("attachment");
			byte[] attachment = null;
			if (attachmentStr != null && attachmentStr.length() > 0) {
				attachment = Base64.decode(attachmentStr);
			}
			String roleId = request.getParameter("roleid");

			ChargeNotifyManager.sendMail(partition, acc.getId(), title, content, attachment, roleId);
			out.println("0");
		}

	}
	
	public class GetAccountRolesServlet extends HttpServlet {

		/**
		 * Finds the partition's charge callback URL and derives the role query from it by
		 * replacing "charge_notify" with "get_recent_role" and adding the account ID. For example,
		 * ".../charge_notify" with id 42 gives ".../get_recent_role?account=42", which then passes
		 * through wrapCallbackURL. An unknown partition, a non-200 status, a timeout or a body
		 * that is not a JSON array all produce "[]".
		 */
		public void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
			String addr = BillingUtils.getRemoteAddr(request);
			if (!checkIP(addr)) {
				log.warn("Possible attack from [" + addr + "] is rejected.");
				return;
			}
			String id = request.getParameter("id");
			String partition = request.getParameter("partition");
			response.setContentType("application/json;charset=utf8");
			response.setCharacterEncoding("UTF-8");
			PrintWriter out = response.getWriter();
			
			Properties callbacks = ChargeNotifyManager.getCallbacks();
			String url = callbacks.getProperty(partition);
			if (url == null) {
				out.print(new JsonArray().toString());
				return;
			}
			JsonArray retArr = new JsonArray();
			GetMethod method = null;
			try {
				url = url.replace("charge_notify", "get_recent_role") + "?account=" + id;
				url = wrapCallbackURL(url);
				method = new GetMethod(url);
				method.addRequestHeader("Connection", "close"); 

				HttpClient httpclient = new HttpClient();
				// Ten-second limits apply both to connecting and to each wait for data from the
				// game server.
				httpclient.getHttpConnectionManager().getParams().setConnectionTimeout(10000);
				httpclient.getParams().setSoTimeout(10000);
				int code = httpclient.executeMethod(method);
				if (code == 200) {
					String result = method.getResponseBodyAsString();
					retArr = new JsonParser().parse(result).getAsJsonArray();
					
					List<String> lines = new ArrayList<String>();
					BufferedReader br = new BufferedReader(new StringReader(result));
					String line;
					while ((line = br.readLine()) != null) {
						lines.add(line);
					}
				} else {
					log.info("get role error " + code + ", url=" + url);
				}
			} catch (Exception ex) {
				log.error(ex, ex);
			} finally {
				// Releases the connection on every path, including after exceptions.
				if (method != null) {
					method.releaseConnection();
				}
			}
			out.print(retArr.toString());
		}

	}

	class QueryStatusServlet extends HttpServlet {

		/**
		 * Has no address check and always answers "1", so it only shows that the HTTP server is
		 * up.
		 */
		public void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {

			response.setCharacterEncoding("UTF-8");
			PrintWriter out = response.getWriter();
			out.print("1");
		}

	}

	class GetBalanceServlet extends HttpServlet {

		/**
		 * Replies "0" and the two values from getPartitionBalance. Because that method returns
		 * zeros on failure, an unreachable account server still yields "0", 0, 0.
		 */
		public void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
			String addr = BillingUtils.getRemoteAddr(request);
			if (!checkIP(addr)) {
				log.warn("Possible attack from [" + addr + "] is rejected.");
				return;
			}

			int id = Integer.parseInt(request.getParameter("id"));
			String partition = request.getParameter("partition");
			response.setCharacterEncoding("UTF-8");
			PrintWriter out = response.getWriter();
			long[] pb = getPartitionBalance(id, partition);
			out.println("0");
			out.println(pb[0]);
			out.println(pb[1]);
		}

	}

	class DeleteAccountAliasServlet extends HttpServlet {

		/**
		 * Replies "1" if the account server confirms the deletion, else "0"; a non-numeric id
		 * throws before any output.
		 */
		public void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
			String addr = BillingUtils.getRemoteAddr(request);
			if (!checkIP(addr)) {
				log.warn("Possible attack from [" + addr + "] is rejected.");
				return;
			}

			int id = Integer.parseInt(request.getParameter("id"));
			String aliasName = request.getParameter("alias");
			response.setCharacterEncoding("UTF-8");
			PrintWriter out = response.getWriter();
			boolean succ = Server.this.deleteAccountAlias(id, aliasName);
			out.println(succ ? "1" : "0");
		}

	}

	class TransferAccountAliasServlet extends HttpServlet {

		/**
		 * Moves the alias from id to newid, both of which must be integers, and replies "1" or
		 * "0".
		 */
		public void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
			String addr = BillingUtils.getRemoteAddr(request);
			if (!checkIP(addr)) {
				log.warn("Possible attack from [" + addr + "] is rejected.");
				return;
			}

			int id = Integer.parseInt(request.getParameter("id"));
			String aliasName = request.getParameter("alias");
			int newid = Integer.parseInt(request.getParameter("newid"));
			response.setCharacterEncoding("UTF-8");
			PrintWriter out = response.getWriter();
			boolean succ = Server.this.transferAccountAlias(id, aliasName, newid);
			out.println(succ ? "1" : "0");
		}

	}

	public String getGameaccounturl() {
		return gameaccounturl;
	}

	public void setGameaccounturl(String gameaccounturl) {
		this.gameaccounturl = gameaccounturl;
	}

	/**
	 * Holds pairs of a URL prefix and a proxy base, which wrapCallbackURL uses.
	 */
	protected List<String[]> notifyProxy = new ArrayList<String[]>();

	public String wrapCallbackURL(String url) {
		for (int i = 0; i < notifyProxy.size(); i++) {
			String[] config = notifyProxy.get(i);
			if (url.startsWith(config[0])) {
				try {
					return config[1] + URLEncoder.encode(url, "UTF-8");
				} catch (Exception e) {
					return url;
				}
			}
		}
		return url;
	}

	public JettyServer getHttpServer() {
		return httpServer;
	}

	public String getTestserverlist() {
		return testserverlist;
	}

	public String getAccountServer() {
		return accountServer;
	}

}
