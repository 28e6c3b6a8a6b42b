/*
 * launch() boots the account server. It opens Redis, builds four bounded in-memory caches under
 * their own CacheManager, and builds the name, password and phone validators. It then wires
 * AccountService and AccountServerStub, loads share codes in one Hibernate transaction, and starts
 * the HTTP server last. The static instance and the public service fields let other code reach
 * these objects once launch has run.
 */
package com.xy.server.account;

import com.xy.db.hibernateDAO.HibernateUtil;
import com.xy.net.http.JettyServer;
import com.xy.server.account.dao.AccountDAO;
import com.xy.server.account.dao.LoginInfoDAO;
import com.xy.server.account.dao.LoginRecordDAO;
import com.xy.server.account.dao.ShareCodeDAO;
import com.xy.server.account.dao.WxShareCodeDAO;
import com.xy.server.account.http.BillingIfServlet;
import com.xy.server.account.http.RegisterRealNameServlet;
import com.xy.server.account.http.VerifyAccount;
import com.xy.server.account.util.RedisDatabase;

import java.io.File;

import net.sf.ehcache.Cache;
import net.sf.ehcache.CacheManager;

import org.apache.commons.configuration.Configuration;
import org.apache.commons.configuration.PropertiesConfiguration;
import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;
import org.hibernate.Transaction;

/**
 * The account server program: game servers log in to it over TCP (AccountServerStub on
 * serverip/port), the billing server calls its /billing_if over HTTP (http_port), which also
 * serves /register_realname and /verify_account. Reads account_config.properties and
 * account_log4j.properties from the working directory.
 */
public class AccountServer {

	private static final Logger log = Logger.getLogger(AccountServer.class);

	/**
	 * Set in the constructor, so the most recently built AccountServer is the one that other code
	 * sees.
	 */
	public static AccountServer instance;

	private final Configuration configuration;

	public AccountService accountService;

	public AccountServerStub stub;

	public ShareCodeService shareCodeService;

	public AccountServer(Configuration configuration) {
		instance = this;
		this.configuration = configuration;
	}

	public String getRealnameUrl() {
		return configuration.getString("realname_url");
	}

	public String getServerlist() {
		return configuration.getString("serverlist");
	}

	public void launch() throws Exception {
		RedisDatabase redisDB = new RedisDatabase(configuration.getString("jedis_ip"),
				configuration.getInt("jedis_port"), configuration.getString("jedis_password"),
				configuration.getInt("jedis_db"));

		// Each cache holds 20000 entries when cachesize is missing.
		int cacheSize = configuration.getInt("cachesize", 20000);
		// The arguments are name, entries kept in memory, no overflow to disk, and eternal.
		// Because the cache is eternal, the zero time-to-live and time-to-idle values do not
		// apply, and entries leave only when the size limit pushes them out.
		Cache entityCache = new Cache("AccountEntityCache", cacheSize, false, true, 0, 0);
		Cache nameCache = new Cache("AccountNameCache", cacheSize, false, true, 0, 0);
		Cache pbCache = new Cache("PartitionBalanceCache", cacheSize, false, true, 0, 0);
		Cache platformAccountCache = new Cache("platfromAccountCache", cacheSize, false, true, 0, 0);
		// a manager of its own name, so that a gate started in the same JVM keeps the default one
		CacheManager cacheManager = new CacheManager(new net.sf.ehcache.config.Configuration().name("AccountServer"));
		cacheManager.addCache(entityCache);
		cacheManager.addCache(nameCache);
		cacheManager.addCache(pbCache);
		cacheManager.addCache(platformAccountCache);

		String dir = System.getProperty("user.dir");
		// The word lists are read from files in the working directory. Only the exact value "true"
		// for allow_foreign turns that option on; a missing key leaves it off.
		IStringValidator nameValidator = new StringValidator(1, 16, true, new File(dir + "/invalidname.txt"),
				new File(dir + "/keywords.xml"), "true".equals(configuration.getString("allow_foreign")), true);
		IStringValidator passwordValidator = new PasswordValidator(1, 16);
		// The pattern requires at least six leading digits.
		IStringValidator phoneValidator = new PatternStringValidator("^[0-9]{6}[0-9]*");
		new PropertyService(new File(dir + "/backdoor.txt"), true);

		PartitionBalanceManager pbManager = new PartitionBalanceManager(pbCache);
		accountService = new AccountService(new AccountDAO(), new LoginInfoDAO(), pbManager, entityCache, nameCache,
				nameValidator, passwordValidator, 100, configuration, platformAccountCache);
		// Only the exact string "false" turns name checks off; a missing key keeps them on.
		if ("false".equals(configuration.getString("check_name"))) {
			accountService.setCheckName(false);
		}

		// partition_mapping=prefix:balancePartition,...
		String[] mappings = configuration.getStringArray("partition_mapping");
		if (mappings.length > 0) {
			String[][] partitionMapping = new String[mappings.length][];
			for (int i = 0; i < mappings.length; i++) {
				partitionMapping[i] = mappings[i].split(":");
			}
			AccountServerStub.partitionMapping = partitionMapping;
		}
		if (configuration.getBoolean("login_record", false)) {
			LoginRecordDAO.enableLog();
		}

		// sources.properties is read relative to the working directory.
		SourceManager sourceManager = new SourceManager(new File("sources.properties"));
		stub = new AccountServerStub(sourceManager, accountService, configuration, phoneValidator, redisDB);

		shareCodeService = new ShareCodeService(new ShareCodeDAO(), new WxShareCodeDAO());
		// loadjson runs inside one transaction that is begun and committed here, on the session
		// factory's current session.
		Transaction tx = HibernateUtil.getSessionFactory().getCurrentSession().beginTransaction();
		shareCodeService.loadjson();
		tx.commit();

		// HTTP binds to the same serverip as the TCP side and uses 3 to 50 pooled threads.
		JettyServer httpServer = new JettyServer(configuration.getString("serverip"),
				configuration.getInt("http_port"), 3, 50);
		httpServer.addServlet("/billing_if", new BillingIfServlet(accountService, shareCodeService));
		httpServer.addServlet("/register_realname", new RegisterRealNameServlet(this, accountService));
		httpServer.addServlet("/verify_account", new VerifyAccount(this, accountService));
		// The HTTP server starts last, so its servlets get requests only after the services and
		// stub exist.
		httpServer.start();
		log.info("account server started");
	}

	public static void main(String[] args) throws Exception {
		// Logging is configured before anything else logs. Both property files are read relative
		// to the working directory.
		PropertyConfigurator.configure("account_log4j.properties");
		new AccountServer(new PropertiesConfiguration("account_config.properties")).launch();
	}
}
