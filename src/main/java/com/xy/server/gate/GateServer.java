/*
 * Reads the gate configuration, builds the account caches, validators and services, and then
 * starts an HTTP listener with a login route and a server-list route. main loads
 * gate_config.properties, and the constructor stores the new object in the static instance field.
 * launch then reads the Redis settings, cache size, validator options, trusted lists, default
 * currency and gate address in that order. The listener is bound before the routes are registered,
 * and all routes are added to the same map that its handlers read.
 */
package com.xy.server.gate;

import com.xy.server.account.AccountServerStub;
import com.xy.server.account.AccountService;
import com.xy.server.account.IStringValidator;
import com.xy.server.account.PartitionBalanceManager;
import com.xy.server.account.PasswordValidator;
import com.xy.server.account.PatternStringValidator;
import com.xy.server.account.PropertyService;
import com.xy.server.account.StringValidator;
import com.xy.server.account.dao.AccountDAO;
import com.xy.server.account.dao.LoginInfoDAO;
import com.xy.server.account.util.RedisDatabase;
import com.xy.server.gate.service.HttpServer;
import com.xy.server.gate.service.route.CheckLoginRoute;
import com.xy.server.gate.service.route.ServerListRoute;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

import net.sf.ehcache.Cache;
import net.sf.ehcache.CacheManager;

import org.apache.commons.configuration.Configuration;
import org.apache.commons.configuration.PropertiesConfiguration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GateServer {

	private static final Logger log = LoggerFactory.getLogger(GateServer.class);

	private Configuration configuration;

	/**
	 * CacheManager.create() returns ehcache's shared singleton manager, so the four caches built
	 * in launch are registered there under their names.
	 */
	private CacheManager cacheManager = CacheManager.create();

	private IStringValidator nameValidator;

	private IStringValidator passwordValidator;

	private IStringValidator phoneValidator;

	private PropertyService propertyService;

	public AccountService accountService;

	public PartitionBalanceManager pbManager;

	public AccountServerStub stub;

	/**
	 * Static and set only in launch, so it stays null until launch reaches the currency step.
	 */
	public static String defaultCurrency;

	public static GateServer instance;

	private RedisDatabase redisDB;

	public GateServer(Configuration configuration) {
		// Assigned before launch runs, so instance is non-null even if launch later throws; each
		// new GateServer replaces it.
		instance = this;
		this.configuration = configuration;
	}
	
		public void launch() throws Exception {

			// jedis init
			String jedisIP = configuration.getString("jedis_ip");
			// Commons Configuration's getInt throws when the key is absent, so a missing
			// jedis_port or jedis_db stops launch, while absent string keys come back as null.
			int jedisPort = configuration.getInt("jedis_port");
			String password = configuration.getString("jedis_password");
			int db = configuration.getInt("jedis_db");
			redisDB = new RedisDatabase(jedisIP, jedisPort, password, db);
			
			// init all caches
			int cacheSize;
			
			String cacheSizeStr = configuration.getString("cachesize");
			if (cacheSizeStr != null) {
				// A non-numeric cachesize throws NumberFormatException here; only an absent key
				// falls back to 20000.
				cacheSize = Integer.parseInt(cacheSizeStr);
			} else {
				cacheSize = 20000;
			}
	
			//ehcache cache
			Cache entityCache = new Cache("AccountEntityCache", cacheSize,
					false, true, 0, 0);
			Cache nameCache = new Cache("AccountNameCache", cacheSize, false,
					true, 0, 0);
			Cache pbCache = new Cache("PartitionBalanceCache", cacheSize, false,
					true, 0, 0);
			Cache platformAccountCache = new Cache("platfromAccountCache", cacheSize, false,
					true, 0, 0);
			
			// Each cache above holds at most cacheSize entries in memory, does not overflow to
			// disk, and is eternal, so its two zero time limits are not used and entries leave
			// only by eviction.
			cacheManager.addCache(entityCache);
			cacheManager.addCache(nameCache);
			cacheManager.addCache(pbCache);
			cacheManager.addCache(platformAccountCache);
			
	
			// string validations for account name and password
	        nameValidator = new StringValidator(1, 16,true,
	        		new File(System.getProperty("user.dir") + "/invalidname.txt"), 
	        		new File(System.getProperty("user.dir") + "/keywords.xml"),
	        		"true".equals(configuration.getString("allow_foreign")), true);
			// The name validator above enables allow_foreign only when the value is exactly the
			// string true, so an absent key means false.
			passwordValidator = new PasswordValidator(1, 16);
			// The pattern requires at least six leading digits: 123456 matches and 12345 does not.
			phoneValidator = new PatternStringValidator("^[0-9]{6}[0-9]*");
			propertyService = new PropertyService (new File(System.getProperty("user.dir") + "/backdoor.txt"),true);
	
			// The partition-balance cache is owned by pbManager, and the entity and name caches go
			// straight to AccountService with both validators.
			pbManager = new PartitionBalanceManager(pbCache);
			accountService = new AccountService(new AccountDAO(),
					new LoginInfoDAO(), pbManager,
					entityCache, nameCache, nameValidator, passwordValidator, 100, 
					configuration, platformAccountCache);
	
			// Name checking is turned off only by the exact value false; any other value or an
			// absent key leaves AccountService's own setting.
			if ("false".equals(configuration.getString("check_name"))){
				accountService.setCheckName(false);
			}
			
			// getStringArray gives an empty array for an absent key, so the loop then adds
			// nothing; repeated entries collapse into one in the set.
			String[] billingTrustedArray = configuration.getStringArray("billingtrusted");
			Set<String> billingtrusted = new HashSet<String>();
			
			for (int i = 0; i < billingTrustedArray.length; i++) {
				billingtrusted.add(billingTrustedArray[i]);
			}
			
			String[] chargeTrustedArray = configuration.getStringArray("chargetrusted");
			Set<String> chargetrusted = new HashSet<String>();
			
			for (int i = 0; i < chargeTrustedArray.length; i++) {
				chargetrusted.add(chargeTrustedArray[i]);
			}
			
			defaultCurrency = configuration.getString("default_currency");
			if (defaultCurrency == null){
				// Used only when default_currency is absent.
				defaultCurrency = "CNY";
			}
	
			String ip = configuration.getString("gateip");
			int port = configuration.getInt("gateport");
			
			HttpServer httpServer = new HttpServer();
			// bind only starts the listener thread and returns, so launch continues and finishes
			// without waiting for the port to open.
			httpServer.bind(ip, port);
			// Keys must equal the request path with its query string removed, because the handler
			// looks routes up by that exact text.
			httpServer.addRoute("/cqipd/login", new CheckLoginRoute(accountService));
			httpServer.addRoute("/cqipd/serverlist", new ServerListRoute());
		}

	public static void main(String[] args) throws Exception {

		Configuration configuration = new PropertiesConfiguration(
				"gate_config.properties");
		GateServer server = new GateServer(configuration);

		server.launch();
	}
}
