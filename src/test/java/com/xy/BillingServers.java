package com.xy;

import com.xy.server.billing.Server;
import com.xy.stubs.AppStoreStub;

/**
 * Starts, once per test JVM, the billing server as Server.main does (in target/test-run, its
 * settings copied from conf/), with the account server, the game server and the App Store
 * stand-ins behind it, this run's Google Play key in its googleplay_config.xml and its WeChat pay key
 * in billing_config.properties.
 */
public class BillingServers {

	public static final String BILLING = "http://127.0.0.1:8102";

	private static boolean started;

	public static synchronized void start() throws Exception {
		if (started)
			return;
		TestServers.startAccountServer();
		TestServers.gameServer();
		new AppStoreStub(7200);
		// Both keys are written before launch, while the server has not yet read its settings.
		StorePurchaseTest.writeGooglePlayKey();
		PayCallbackTest.writeWxpayKey();
		Server server = new Server();
		// initLog is called by reflection before launch, as Server.main does.
		java.lang.reflect.Method initLog = Server.class.getDeclaredMethod("initLog"); // private in Server
		initLog.setAccessible(true);
		initLog.invoke(server);
		server.launch();
		started = true;
	}
}
