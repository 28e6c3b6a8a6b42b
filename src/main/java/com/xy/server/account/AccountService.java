package com.xy.server.account;

import com.xy.db.hibernateDAO.HibernateUtil;
import com.xy.net.util.PasswordCipher;
import com.xy.server.account.bean.Account;
import com.xy.server.account.bean.AccountAlias;
import com.xy.server.account.bean.AccountRoleChannel;
import com.xy.server.account.bean.Balance;
import com.xy.server.account.bean.BalanceDetail;
import com.xy.server.account.bean.Buy;
import com.xy.server.account.bean.ChannelAccount;
import com.xy.server.account.bean.Fee;
import com.xy.server.account.bean.GVChannelAccount;
import com.xy.server.account.bean.GameVersionAccount;
import com.xy.server.account.bean.LoginInfo;
import com.xy.server.account.bean.PartitionBalance;
import com.xy.server.account.bean.PlatfromAccount;
import com.xy.server.account.dao.AccountAliasDAO;
import com.xy.server.account.dao.AccountDAO;
import com.xy.server.account.dao.AccountRoleChannelDAO;
import com.xy.server.account.dao.ChannelAccountDAO;
import com.xy.server.account.dao.FeeDAO;
import com.xy.server.account.dao.GVChannelAccountDAO;
import com.xy.server.account.dao.GameVersionAccountDAO;
import com.xy.server.account.dao.LoginInfoDAO;
import com.xy.server.account.dao.PlatfromAccountDao;

import java.util.Date;
import java.util.List;
import java.util.Locale;

import net.sf.ehcache.Cache;
import net.sf.ehcache.Element;

import org.apache.commons.configuration.Configuration;
import org.apache.log4j.Logger;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.Transaction;

/**
 * Account logic: accounts, aliases, passwords, status, balances (held by PartitionBalanceManager,
 * A bought with money, B given), fees and role records. Entities are cached by id, names and alias
 * names by account id. Balance partitions are the game partitions mapped by
 * AccountServerStub.getBalancePartition.
 * Error codes: 1 generic, 2 not found, 3 wrong password, 4 banned, 5 balance too low,
 * 101 name exists, 103 name or password rejected.
 * checkLogin, verifyAccount and checkPlatfromLogin begin and commit their own transaction when none
 * is active; every other method runs in the caller's transaction.
 */
public class AccountService {

	public static final int ERR_GENERIC = 1, ERR_NOT_FOUND = 2, ERR_PASSWORD = 3, ERR_BANNED = 4, ERR_BALANCE = 5,
			ERR_EXISTS = 101, ERR_REJECTED = 103;

	private static Logger log = Logger.getLogger(AccountService.class);

	/**
	 * beginIfNone checks this factory's current session for an active transaction.
	 */
	private final SessionFactory sf = HibernateUtil.getSessionFactory();
	private final AccountDAO accountDAO;
	private final LoginInfoDAO loginInfoDAO;
	private final PartitionBalanceManager pbManager;
	private final Cache entityCache;
	private final Cache nameCache;
	private final IStringValidator nameValidator;
	private final IStringValidator passwordValidator;
	private final AccountAliasDAO aliasDAO = new AccountAliasDAO();
	private final AccountRoleChannelDAO roleDAO = new AccountRoleChannelDAO();
	private final ChannelAccountDAO channelAccountDAO = new ChannelAccountDAO();
	private final GameVersionAccountDAO gameVersionAccountDAO = new GameVersionAccountDAO();
	private final GVChannelAccountDAO gvChannelAccountDAO = new GVChannelAccountDAO();
	private final FeeDAO feeDAO = new FeeDAO();
	private final PlatfromAccountDao platfromAccountDAO = new PlatfromAccountDao();
	/**
	 * AccountServer sets this to false when check_name is "false". register and rename then skip
	 * the name validator.
	 */
	private boolean checkName = true;
	/**
	 * Null means no listener, and every notification is skipped.
	 */
	private IAccountServiceListener listener;

	/**
	 * The int (the gate passes 100), the configuration and the platform account cache are not used:
	 * platform accounts are read from the database at each check.
	 */
	public AccountService(AccountDAO accountDAO, LoginInfoDAO loginInfoDAO, PartitionBalanceManager pbManager, Cache entityCache,
			Cache nameCache, IStringValidator nameValidator, IStringValidator passwordValidator, int unused,
			Configuration configuration, Cache platformAccountCache) {
		this.accountDAO = accountDAO;
		this.loginInfoDAO = loginInfoDAO;
		this.pbManager = pbManager;
		this.entityCache = entityCache;
		this.nameCache = nameCache;
		this.nameValidator = nameValidator;
		this.passwordValidator = passwordValidator;
	}

	public void setCheckName(boolean checkName) {
		this.checkName = checkName;
	}

	public void setListener(IAccountServiceListener listener) {
		this.listener = listener;
	}

	public AccountEntity getAccountEntity(int id) {
		// A miss loads the row and fills both caches: the entity under its id and the lower-cased
		// name under the id. An unknown id is not cached, so each lookup of it goes to the
		// database.
		Element e = entityCache.get(id);
		if (e != null) {
			return (AccountEntity) e.getObjectValue();
		}
		Account acc = accountDAO.getAccountById(id);
		if (acc == null) {
			return null;
		}
		AccountEntity ae = new AccountEntity(acc);
		entityCache.put(new Element(id, ae));
		nameCache.put(new Element(nameKey(acc.getName()), id));
		return ae;
	}

	/**
	 * Finds the account by its name or by one of its alias names.
	 */
	public AccountEntity getAccountEntity(String name) {
		// A null name gives null without touching any cache.
		if (name == null) {
			return null;
		}
		Element e = nameCache.get(nameKey(name));
		if (e != null) {
			// The cached id goes through the entity cache, which reloads from the database if the
			// entity was evicted.
			return getAccountEntity(((Integer) e.getObjectValue()).intValue());
		}
		// An account name wins over an alias with the same text. The alias table is asked only
		// when no account has the name.
		Object[] info = accountDAO.getAccountInfoByName(name);
		Integer id = info == null ? null : (Integer) info[0];
		if (id == null) {
			AccountAlias alias = aliasDAO.getAccountAliasByName(name);
			if (alias == null) {
				return null;
			}
			id = alias.getAccountID();
		}
		// Caches the name as given, so an alias lookup is cached too. A name found nowhere is not
		// cached.
		nameCache.put(new Element(nameKey(name), id));
		return getAccountEntity(id.intValue());
	}

	/** The name cache's key: the database finds a name whatever its letter case, so one entry serves every spelling. */
	private static String nameKey(String name) {
		// Locale.ROOT keeps the key independent of the default locale, so "I" always becomes "i".
		return name.toLowerCase(Locale.ROOT);
	}

	private static AccountEntity checkPassword(AccountEntity ae, String password) {
		// Null for both a missing account and a wrong password, so callers test one value.
		return ae != null && PasswordCipher.verifyPassword(ae.getAccount().getPassword(), password) ? ae : null;
	}

	/**
	 * Type "0" or empty: the account of that name and password. Another type: the account owning
	 * the alias "type:name", registered as a guest owning that alias when there is none.
	 * Null on failure.
	 */
	public AccountEntity checkLogin(String loginType, String uname, String pwd, String token, String model, String version) {
		Transaction tx = beginIfNone();
		try {
			AccountEntity ae = null;
			if (uname == null) {
				// no account
			} else if (loginType == null || loginType.length() == 0 || "0".equals(loginType)) {
				ae = checkPassword(getAccountEntity(uname), pwd);
			} else {
				// Type "2" and name "abc" give the alias "2:abc".
				String alias = loginType + ":" + uname;
				ae = getAccountEntity(alias);
				if (ae == null) {
					// parseVersion gets "" rather than null. Its first element becomes the version
					// and its second the version patch.
					String[] versions = AccountServerStub.parseVersion(version == null ? "" : version);
					// A guest name skips the name check and may have an empty password. pwd is
					// stored on the alias, not on the new account.
					ae = register(AccountServerStub.getNextGuestName(), "", "", 0, "", "", "", versions[0], "", model, versions[1], "");
					createAccountAlias(alias, pwd, ae.getId(), uname);
				}
			}
			commit(tx);
			return ae;
		} catch (Exception e) {
			log.error(e, e);
			rollback(tx);
			return null;
		}
	}

	/**
	 * The account of that name (or alias) if the password is its own, else null.
	 */
	public AccountEntity verifyAccount(String name, String pass) {
		Transaction tx = beginIfNone();
		try {
			AccountEntity ae = checkPassword(getAccountEntity(name), pass);
			commit(tx);
			return ae;
		} catch (Exception e) {
			log.error(e, e);
			rollback(tx);
			return null;
		}
	}

	/**
	 * The platform account of that name if the password matches; an unknown name is created with
	 * that password. Null on failure.
	 */
	public PlatfromAccountEntity checkPlatfromLogin(String uname, String pwd, String token) {
		Transaction tx = beginIfNone();
		try {
			PlatfromAccount pa = uname == null ? null : platfromAccountDAO.getAccountByName(uname);
			// An unknown name becomes a new platform account only if the password passes the
			// validator. Otherwise the result is null.
			if (pa == null && uname != null && passwordValidator.valid(pwd) == IStringValidator.OK) {
				pa = new PlatfromAccount(uname, PasswordCipher.encrypt(pwd));
				platfromAccountDAO.create(pa);
			}
			commit(tx);
			// Compares the decrypted stored password with the given one, even for an account
			// created just above.
			return pa != null && pa.getPasswordDec().equals(pwd) ? new PlatfromAccountEntity(pa) : null;
		} catch (Exception e) {
			log.error(e, e);
			rollback(tx);
			return null;
		}
	}

	private Transaction beginIfNone() {
		Session session = sf.getCurrentSession();
		// Null means the caller owns the transaction, and commit and rollback then do nothing.
		return session.getTransaction().isActive() ? null : session.beginTransaction();
	}

	private static void commit(Transaction tx) {
		if (tx != null) {
			tx.commit();
		}
	}

	private static void rollback(Transaction tx) {
		if (tx != null && tx.isActive()) {
			tx.rollback();
		}
	}

	/**
	 * Slots s3, i4, s7 and s9 are not used. A guest name (guest prefix) skips the name check and may
	 * have an empty password. The phone is phone, or phone2 when phone is empty.
	 */
	public AccountEntity register(String name, String password, String s3, int i4, String gameCode, String phone, String s7,
			String version, String s9, String model, String versionPatch, String phone2) throws CreateAccountException {
		// A null password is stored as the encryption of the empty string.
		if (password == null) {
			password = "";
		}
		boolean guest = name.startsWith(AccountServerStub.QUICKREG_PREFIX);
		if (!guest && checkName && nameValidator.valid(name) != IStringValidator.OK) {
			throw new CreateAccountException(ERR_REJECTED);
		}
		// A guest with an empty password skips the password check. Any other password must pass
		// the validator.
		if ((!guest || password.length() > 0) && passwordValidator.valid(password) != IStringValidator.OK) {
			throw new CreateAccountException(ERR_REJECTED);
		}
		// This checks the name against both account names and alias names.
		if (getAccountEntity(name) != null) {
			throw new CreateAccountException(ERR_EXISTS);
		}
		Account acc = new Account();
		acc.setName(name);
		acc.setPassword(PasswordCipher.encrypt(password));
		acc.setCreateTime(new Date());
		acc.setCreateGameCode(gameCode);
		acc.setPhone(phone != null && phone.length() > 0 ? phone : phone2);
		acc.setVersion(version);
		acc.setVersionPatch(versionPatch);
		acc.setModel(model);
		accountDAO.create(acc);
		// Reads the row back by the id that create assigned, which also fills both caches.
		return getAccountEntity(acc.getId());
	}

	public void createAccountAlias(String aliasName, String password, int accountID, String nickName) throws CreateAccountException {
		// The alias name must be free both as an account name and as an alias.
		if (getAccountEntity(aliasName) != null) {
			throw new CreateAccountException(ERR_EXISTS);
		}
		if (getAccountEntity(accountID) == null) {
			throw new CreateAccountException(ERR_NOT_FOUND);
		}
		aliasDAO.create(new AccountAlias(aliasName, PasswordCipher.encrypt(password), accountID, nickName));
	}

	/**
	 * Checks name (or alias), password and ban, records the login in LoginInfo and returns the
	 * balance of the partition, created when missing.
	 */
	public LoginResult login(String name, String password, String sourceId, String partition) throws LoginException {
		AccountEntity ae = getAccountEntity(name);
		if (ae == null) {
			throw new LoginException(ERR_NOT_FOUND);
		}
		Account acc = ae.getAccount();
		if (checkPassword(ae, password) == null) {
			throw new LoginException(ERR_PASSWORD);
		}
		// Any non-zero status blocks login until the ban time has passed. A null ban time never
		// ends.
		if (acc.getStatus() != 0 && (acc.getBanTime() == null || acc.getBanTime().after(new Date()))) {
			throw new LoginException(ERR_BANNED, acc.getBanReason());
		}
		LoginInfo info = loginInfoDAO.findById(ae.getId(), false);
		if (info == null) {
			info = loginInfoDAO.newEntity(new LoginInfo(ae.getId()));
		}
		// The previous login time is kept before it is overwritten, for the result.
		Date lastLoginTime = info.getLoginTime();
		info.setServiceId(sourceId);
		info.setPartition(partition);
		info.setLoginTime(new Date());
		// The true flag creates the partition's balance row when it is missing.
		PartitionBalance pb = pbManager.getPartitionBalance(ae, AccountServerStub.getBalancePartition(partition), true);
		return new LoginResult(ae, info, pb, lastLoginTime);
	}

	/**
	 * A logout from the source of the last login saves and releases the account's balances.
	 */
	public AccountEntity logout(int accountID, String sourceId) throws LogoutException {
		AccountEntity ae = getAccountEntity(accountID);
		if (ae == null) {
			throw new LogoutException(ERR_NOT_FOUND);
		}
		LoginInfo info = loginInfoDAO.findById(accountID, false);
		// A logout from another source, or with no login recorded, changes nothing. The balances
		// stay held for the source of the last login.
		if (info != null && sourceId != null && sourceId.equals(info.getServiceId())) {
			info.setServiceId(null);
			pbManager.release(accountID);
		}
		return ae;
	}

	public void channelLoginCheck(String name, int accId, String channel, String clientIP) {
		// The record id is the channel, "_" and the account id, e.g. "ch_42". Only the first login
		// per channel writes a row.
		if (channel != null && channel.length() > 0 && channelAccountDAO.getChannelAccountById(channel + "_" + accId) == null) {
			channelAccountDAO.create(new ChannelAccount(channel + "_" + accId, accId, name, channel, clientIP));
		}
	}

	public void gameVersionLoginCheck(String name, int accId, String gameVersion, String clientIP) {
		if (gameVersion != null && gameVersion.length() > 0
				&& gameVersionAccountDAO.getGameVersionAccountById(gameVersion + "_" + accId) == null) {
			gameVersionAccountDAO.create(new GameVersionAccount(gameVersion + "_" + accId, accId, name, gameVersion, clientIP));
		}
	}

	public void gvChannelLoginCheck(String name, int accId, String gameVersion, String channel, String clientIP) {
		if (gameVersion == null || gameVersion.length() == 0 || channel == null || channel.length() == 0) {
			return;
		}
		// Version "v1", channel "ch" and account 42 give "v1_ch_42".
		String id = gameVersion + "_" + channel + "_" + accId;
		if (gvChannelAccountDAO.getGVChannelAccountById(id) == null) {
			gvChannelAccountDAO.create(new GVChannelAccount(id, accId, name, gameVersion, channel, clientIP));
		}
	}

	/**
	 * Takes amount from the partition balance, B first then A (mode 1, trust only: A only). The
	 * charges the A part came from are put into consumeDetailOut. Returns {old, new}.
	 */
	public Balance[] decBalance(int accId, String partition, int amount, int mode, BalanceDetail consumeDetailOut) throws BalanceException {
		AccountEntity ae = getAccountEntity(accId);
		if (ae == null) {
			throw new BalanceException(ERR_NOT_FOUND);
		}
		// An amount of zero is allowed. It changes nothing but still saves and notifies.
		if (amount < 0) {
			throw new BalanceException(ERR_GENERIC);
		}
		PartitionBalance pb = pbManager.getPartitionBalance(ae, AccountServerStub.getBalancePartition(partition), true);
		// Changes to one partition balance lock the same object, so they run one at a time.
		synchronized (pb) {
			Balance bal = pb.getBalance();
			Balance old = new Balance(bal.getABalance(), bal.getBBalance());
			// Amount 100 with B 30 and A 80 takes b 30 and a 70, leaving A 10 and B 0. In mode 1,
			// b is 0 and all 100 must come from A, so the same call fails.
			long b = mode == 1 ? 0 : Math.max(0, Math.min(amount, bal.getBBalance()));
			long a = amount - b;
			// The check comes before any change, so a failed take leaves the balance as it was.
			if (a > bal.getABalance()) {
				throw new BalanceException(ERR_BALANCE);
			}
			bal.add(-a, -b);
			if (pb.getDetail() != null && consumeDetailOut != null) {
				// Only the A part is drawn from the charge detail. A partition without a detail
				// records nothing.
				consumeDetailOut.setInfo(pb.getDetail().consume(a));
			}
			balanceChanged(ae, pb, old);
			return new Balance[] { old, new Balance(bal.getABalance(), bal.getBBalance()) };
		}
	}

	/**
	 * A money charge goes into A and its detail, anything else into B. Returns the new balance.
	 */
	public Balance forceAddBalance(AccountEntity ae, int amount, String partition, boolean isMoneyCharge, String reason, String currency,
			double money) {
		// For a money charge, reason is recorded as the charge's channel.
		return isMoneyCharge ? addBalance(ae, partition, amount, 0, reason, currency, money) : addBalance(ae, partition, 0, amount, null, null, 0);
	}

	private Balance addBalance(AccountEntity ae, String partition, long a, long b, String channel, String currency, double money) {
		PartitionBalance pb = pbManager.getPartitionBalance(ae, AccountServerStub.getBalancePartition(partition), true);
		synchronized (pb) {
			Balance bal = pb.getBalance();
			Balance old = new Balance(bal.getABalance(), bal.getBBalance());
			bal.add(a, b);
			// Only A additions go into the detail and set the last pay time.
			if (a != 0) {
				if (pb.getDetail() == null) {
					pb.setDetail(new BalanceDetail());
				}
				pb.getDetail().addCharge(channel, currency, money, a);
				pb.setLastPayTime(new Date());
			}
			balanceChanged(ae, pb, old);
			return new Balance(bal.getABalance(), bal.getBBalance());
		}
	}

	/**
	 * Queues the balance for saving, copies the default partition's balance into the account and
	 * tells the listener (old values and deltas).
	 */
	private void balanceChanged(AccountEntity ae, PartitionBalance pb, Balance old) {
		Balance bal = pb.getBalance();
		pbManager.savePartitionBalance(pb);
		// The default partition's balance is also copied onto the account row.
		if (PartitionBalance.DEFAULT_PARTITION.equals(pb.getKey().getPartition())) {
			ae.getAccount().setBalance(new Balance(bal.getABalance(), bal.getBBalance()));
			pbManager.saveAccount(ae);
		}
		if (listener != null) {
			listener.accountBalanceChanged(ae, pb.getKey().getPartition(), old.getABalance(), old.getBBalance(),
					bal.getABalance() - old.getABalance(), bal.getBBalance() - old.getBBalance());
		}
	}

	/**
	 * The balance of the partition (zero when it has none), or null when the account is unknown.
	 */
	public Balance getPartitionBalance(int accountID, String partition) {
		AccountEntity ae = getAccountEntity(accountID);
		if (ae == null) {
			return null;
		}
		PartitionBalance pb = pbManager.getPartitionBalance(ae, AccountServerStub.getBalancePartition(partition), false);
		// A partition with no row gives a zero Balance, and no row is created for it.
		return pb == null ? new Balance() : pb.getBalance();
	}

	/**
	 * Moves amount of A balance, with the charges it came from, between two partitions.
	 */
	public void transferABalance(int accountID, String fromPartition, String toPartition, int amount) throws BalanceException {
		BalanceDetail moved = new BalanceDetail();
		// Mode 1 takes from A only, so B never moves between partitions. The charges taken are
		// collected in moved.
		decBalance(accountID, fromPartition, amount, 1, moved);
		AccountEntity ae = getAccountEntity(accountID);
		PartitionBalance pb = pbManager.getPartitionBalance(ae, AccountServerStub.getBalancePartition(toPartition), true);
		synchronized (pb) {
			Balance old = new Balance(pb.getBalance().getABalance(), pb.getBalance().getBBalance());
			// The full amount goes into A; decBalance has already thrown if A was short.
			pb.getBalance().add(amount, 0);
			if (pb.getDetail() == null) {
				pb.setDetail(new BalanceDetail());
			}
			// The moved charges follow the amount into the target partition's detail.
			pb.getDetail().merge(moved);
			balanceChanged(ae, pb, old);
		}
	}

	public AccountEntity modifyPassword(int accountID, String oldPwd, String newPwd) throws ModifyException {
		AccountEntity ae = getAccountEntity(accountID);
		if (ae == null) {
			throw new ModifyException(ERR_NOT_FOUND);
		}
		if (checkPassword(ae, oldPwd) == null) {
			throw new ModifyException(ERR_PASSWORD);
		}
		setPassword(ae, newPwd);
		return ae;
	}

	public void updatePassword(String accountName, String oldPwd, String newPwd) throws ModifyException {
		AccountEntity ae = getAccountEntity(accountName);
		if (ae == null) {
			throw new ModifyException(ERR_NOT_FOUND);
		}
		if (checkPassword(ae, oldPwd) == null) {
			throw new ModifyException(ERR_PASSWORD);
		}
		setPassword(ae, newPwd);
	}

	/**
	 * Sets the password of the account named (or aliased) phoneNo. The valid code is checked by
	 * the game server that sends the request; this service keeps no codes.
	 */
	public void updatePasswordMobil(String phoneNo, String validCode, String newPwd) throws ModifyException {
		AccountEntity ae = getAccountEntity(phoneNo);
		if (ae == null) {
			throw new ModifyException(ERR_NOT_FOUND);
		}
		setPassword(ae, newPwd);
	}

	/**
	 * GM password change: no old password.
	 */
	public void setPassword(int accountID, String newPassword) throws ModifyException {
		AccountEntity ae = getAccountEntity(accountID);
		if (ae == null) {
			throw new ModifyException(ERR_NOT_FOUND);
		}
		setPassword(ae, newPassword);
	}

	private void setPassword(AccountEntity ae, String password) throws ModifyException {
		// All four public password changes end here, and each new password must pass the
		// validator.
		if (passwordValidator.valid(password) != IStringValidator.OK) {
			throw new ModifyException(ERR_REJECTED);
		}
		ae.getAccount().setPassword(PasswordCipher.encrypt(password));
		// Only the account's password changes. Aliases keep their own stored passwords.
		accountDAO.update(ae.getAccount());
	}

	/**
	 * Status 0 lifts a ban; another status bans the account for bantime seconds (0 or less: with
	 * no end).
	 */
	public AccountEntity changeStatus(int id, int status, String reason, int bantime) throws ChangeStatusException {
		AccountEntity ae = getAccountEntity(id);
		if (ae == null) {
			throw new ChangeStatusException(ERR_NOT_FOUND);
		}
		Account acc = ae.getAccount();
		acc.setStatus(status);
		acc.setBanReason(reason);
		// bantime is in seconds, and the 1000L keeps the product in long. For example, 259200 s (3
		// days) becomes 259200000 ms, and large values do not overflow int.
		acc.setBanTime(bantime > 0 ? new Date(System.currentTimeMillis() + bantime * 1000L) : null);
		accountDAO.update(acc);
		if (listener != null) {
			listener.accountStateChanged(ae);
		}
		return ae;
	}

	/**
	 * Sets the account's phone and makes the phone an alias of the account (with its password).
	 */
	public void bindPhone(int accountID, String phone) throws BalanceException {
		AccountEntity ae = getAccountEntity(accountID);
		if (ae == null) {
			throw new BalanceException(ERR_NOT_FOUND);
		}
		AccountEntity owner = getAccountEntity(phone);
		if (owner == null) {
			// The alias gets the account's stored password as it is, already encrypted.
			aliasDAO.create(new AccountAlias(phone, ae.getAccount().getPassword(), accountID, phone));
		} else if (owner.getId() != accountID) {
			throw new BalanceException(ERR_EXISTS);
		}
		ae.getAccount().setPhone(phone);
		accountDAO.update(ae.getAccount());
	}

	public void clearAccountPhone(int accountID) throws ModifyException {
		AccountEntity ae = getAccountEntity(accountID);
		if (ae == null) {
			throw new ModifyException(ERR_NOT_FOUND);
		}
		ae.getAccount().setPhone(null);
		accountDAO.update(ae.getAccount());
	}

	public void modifyChannel(int accountID, String channel) throws ModifyException {
		AccountEntity ae = getAccountEntity(accountID);
		if (ae == null) {
			throw new ModifyException(ERR_NOT_FOUND);
		}
		ae.getAccount().setChannel(channel);
		accountDAO.update(ae.getAccount());
	}

	/**
	 * Renames an account; the caller tells the game servers.
	 */
	public AccountEntity rename(String oldName, String newName) throws CreateAccountException {
		AccountEntity ae = getAccountEntity(oldName);
		if (ae == null) {
			throw new CreateAccountException(ERR_NOT_FOUND);
		}
		// forceRename skips this check.
		if (checkName && nameValidator.valid(newName) != IStringValidator.OK) {
			throw new CreateAccountException(ERR_REJECTED);
		}
		if (getAccountEntity(newName) != null) {
			throw new CreateAccountException(ERR_EXISTS);
		}
		setName(ae, newName);
		return ae;
	}

	/**
	 * GM rename with no name check; the password is set too unless newPass is empty.
	 */
	public void forceRename(String oldName, String newName, String newPass) throws ModifyException {
		AccountEntity ae = getAccountEntity(oldName);
		if (ae == null) {
			throw new ModifyException(ERR_NOT_FOUND);
		}
		if (getAccountEntity(newName) != null) {
			throw new ModifyException(ERR_EXISTS);
		}
		// The old name is read before setName replaces it, so the listener gets the old name.
		String realOldName = ae.getName();
		if (newPass != null && newPass.length() > 0) {
			ae.getAccount().setPassword(PasswordCipher.encrypt(newPass));
		}
		setName(ae, newName);
		if (listener != null) {
			listener.forceRenameOk(ae.getId(), realOldName, newName);
		}
	}

	private void setName(AccountEntity ae, String newName) {
		// The old key is dropped first. The new key is cached after the update, so a lookup of the
		// new name finds the id at once.
		nameCache.remove(nameKey(ae.getName()));
		ae.getAccount().setName(newName);
		accountDAO.update(ae.getAccount());
		nameCache.put(new Element(nameKey(newName), ae.getId()));
	}

	public AccountAlias getAccountAliasByName(String name) {
		return aliasDAO.getAccountAliasByName(name);
	}

	public void updateAccountAlias(AccountAlias alias) {
		aliasDAO.update(alias);
	}

	public List<AccountAlias> queryAccountAlias(int accountID) {
		return aliasDAO.queryAccountAlias(accountID);
	}

	/**
	 * Deletes an alias of the account, given the alias password.
	 */
	public void deleteAccountAlias(String aliasName, String password, int accountID) throws BaseAccountException {
		AccountAlias alias = findAlias(accountID, aliasName);
		if (!PasswordCipher.verifyPassword(alias.getPassword(), password)) {
			throw new ModifyException(ERR_PASSWORD);
		}
		deleteAlias(alias);
	}

	/**
	 * GM form: no password.
	 */
	public void deleteAccountAlias(int accountID, String aliasName) throws BaseAccountException {
		deleteAlias(findAlias(accountID, aliasName));
	}

	/**
	 * Moves an alias to another account; the game servers are told the old binding is gone.
	 */
	public void transferAccountAlias(int accountID, String aliasName, int newAccountID) throws BaseAccountException {
		AccountAlias alias = findAlias(accountID, aliasName);
		if (getAccountEntity(newAccountID) == null) {
			throw new ModifyException(ERR_NOT_FOUND);
		}
		alias.setAccountID(newAccountID);
		aliasDAO.update(alias);
		// Drops the cache entry so the next lookup of the alias finds the new owner.
		nameCache.remove(nameKey(aliasName));
		if (listener != null) {
			// Game servers hear of a transfer as a deletion.
			listener.aliasDeleted(aliasName);
		}
	}

	private AccountAlias findAlias(int accountID, String aliasName) throws ModifyException {
		AccountAlias alias = aliasDAO.getAccountAliasByName(aliasName);
		// An alias owned by another account is reported as not found.
		if (alias == null || alias.getAccountID() != accountID) {
			throw new ModifyException(ERR_NOT_FOUND);
		}
		return alias;
	}

	private void deleteAlias(AccountAlias alias) {
		aliasDAO.makeTransient(alias);
		nameCache.remove(nameKey(alias.getName()));
		if (listener != null) {
			listener.aliasDeleted(alias.getName());
		}
	}

	/**
	 * Queued; PartitionBalanceManager's thread saves it.
	 */
	public void saveBuy(Buy buy) {
		pbManager.saveBuy(buy);
	}

	/**
	 * A new, not yet charged fee; null when the account is unknown.
	 */
	public Fee newFee(int accountID, int amount, String channel, String partition, int money, String currency, String channelCode,
			String name, String lv, String job, String roleId, String gameversion) {
		if (getAccountEntity(accountID) == null) {
			return null;
		}
		Fee fee = new Fee(accountID, amount, channel, partition, money, currency, channelCode, roleId, name, lv, job, gameversion);
		feeDAO.add(fee);
		return fee;
	}

	/**
	 * A fee already charged: its amount is in the A balance.
	 */
	public Fee newFinishedFee(int accountID, int amount, String channel, String partition, int money, String currency) {
		Fee fee = newFee(accountID, amount, channel, partition, money, currency, null, null, null, null, null, null);
		// Null when the account is unknown or the fee could not be charged.
		return fee != null && fulfillOrder(fee.getId()) ? fee : null;
	}

	public Fee findFee(int id) {
		return feeDAO.getFee(id);
	}

	/**
	 * Charges the fee into the A balance as money; false when the fee is unknown or charged.
	 */
	public boolean fulfillOrder(int feeID) {
		return fulfill(feeID, true);
	}

	/**
	 * Charges the fee into the B balance; false when the fee is unknown or charged.
	 */
	public boolean fulfillOrderB(int feeID) {
		return fulfill(feeID, false);
	}

	private boolean fulfill(int feeID, boolean a) {
		Fee fee = feeDAO.findById(feeID, true);
		// A fee already charged gives false, so the same fee cannot be added twice through here.
		AccountEntity ae = fee == null || fee.isCharged() ? null : getAccountEntity(fee.getAccountId());
		if (ae == null) {
			return false;
		}
		if (a) {
			addBalance(ae, fee.getPartition(), fee.getAmount(), 0, fee.getChannel(), fee.getCurrency(), fee.getMoney());
		} else {
			addBalance(ae, fee.getPartition(), 0, fee.getAmount(), null, null, 0);
		}
		// The fee is marked after the balance changes, and both run in the caller's transaction.
		fee.finish();
		return true;
	}

	public AccountRoleChannelEntity createRole(int roleId, int accId, String gameVersion, int serverId, byte exist, String channel) {
		// This does the same as removeRole: the exist value decides whether the role exists.
		return setRole(roleId, accId, gameVersion, serverId, exist, channel);
	}

	public AccountRoleChannelEntity removeRole(int roleId, int accId, String gameVersion, int serverId, byte exist, String channel) {
		return setRole(roleId, accId, gameVersion, serverId, exist, channel);
	}

	/**
	 * Writes the role's row (exist 1: the role exists) and returns the account's existing roles
	 * in that game version.
	 */
	private AccountRoleChannelEntity setRole(int roleId, int accId, String gameVersion, int serverId, byte exist, String channel) {
		AccountRoleChannel arc = roleDAO.findById(roleId, false);
		// An existing row is changed in place; only a new row is passed to create.
		boolean isNew = arc == null;
		if (isNew) {
			arc = new AccountRoleChannel();
			arc.setRoleId(roleId);
		}
		arc.setAccountId(accId);
		arc.setGameVersion(gameVersion);
		arc.setServerId(serverId);
		arc.setExist(exist);
		arc.setChannel(channel);
		if (isNew) {
			roleDAO.create(arc);
		}
		return new AccountRoleChannelEntity(roleDAO.getAccountRoleChannelByCGA(gameVersion, accId));
	}

	/**
	 * Null when the account has no role in that game version.
	 */
	public AccountRoleChannelEntity getAccountRoleChannelEntity(String gameVersion, int accId) {
		List<AccountRoleChannel> list = roleDAO.getAccountRoleChannelByCGA(gameVersion, accId);
		// An empty list becomes null here, unlike the list that setRole returns.
		return list.isEmpty() ? null : new AccountRoleChannelEntity(list);
	}
}
