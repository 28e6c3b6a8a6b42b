/*
 * Runs the account server's network front end: it binds a TCP Server, keeps every connected
 * session in a shared static Vector, and process routes each incoming invocation by its ID to a
 * handler method. A game server first sends ServerLogin, which attaches its Source to the session;
 * most handlers then check that Source through checkSource before doing any work. A typical
 * handler reads the request, runs AccountService calls inside a Hibernate transaction on the
 * factory's current session, commits or rolls back, and replies with invokeOk or a fail code.
 * AccountService calls back through the listener methods, which broadcast notifications to the
 * connected sessions. buy and addBalance cache their replies in Redis under the request's unique
 * ID, so a repeated request gets the first answer again.
 */
package com.xy.server.account;

import com.xy.account.protocol.AccountCheckOrCreate;
import com.xy.account.protocol.AccountLogin;
import com.xy.account.protocol.AccountLoginResult;
import com.xy.account.protocol.AccountLogout;
import com.xy.account.protocol.AccountRegister;
import com.xy.account.protocol.AccountRegisterResult;
import com.xy.account.protocol.AccountRename;
import com.xy.account.protocol.AccountRoleChange;
import com.xy.account.protocol.AccountRoleChangeResult;
import com.xy.account.protocol.AccountRoleExistServers;
import com.xy.account.protocol.AccountStatusNotify;
import com.xy.account.protocol.AccountVerify;
import com.xy.account.protocol.AddBalance;
import com.xy.account.protocol.AddBalanceResult;
import com.xy.account.protocol.AliasDeletedNotify;
import com.xy.account.protocol.BalanceChange;
import com.xy.account.protocol.Buy;
import com.xy.account.protocol.BuyResult;
import com.xy.account.protocol.ChangeAccountStatus;
import com.xy.account.protocol.CreateAccountAlias;
import com.xy.account.protocol.DeleteAccountAlias;
import com.xy.account.protocol.ForceRenameNotify;
import com.xy.account.protocol.Gmcharge;
import com.xy.account.protocol.ModifyPassword;
import com.xy.account.protocol.PhoneNotify;
import com.xy.account.protocol.PlatformAccountCheck;
import com.xy.account.protocol.QueryAccountAlias;
import com.xy.account.protocol.QueryAccountAliasResult;
import com.xy.account.protocol.QueryAliasName;
import com.xy.account.protocol.QueryAliasNameResult;
import com.xy.account.protocol.RemoveBalanceCacheNotify;
import com.xy.account.protocol.ServerIpInfoReq;
import com.xy.account.protocol.ServerIpinfoResult;
import com.xy.account.protocol.ServerLogin;
import com.xy.account.protocol.UnBindPhone;
import com.xy.account.protocol.UnBindPhoneResult;
import com.xy.account.protocol.UpdatePassword;
import com.xy.account.protocol.UpdatePasswordMobil;
import com.xy.db.hibernateDAO.HibernateUtil;
import com.xy.net.call.Async;
import com.xy.net.call.AsyncProcessor;
import com.xy.net.call.Callback;
import com.xy.net.call.DefaultSessionCmdHandler;
import com.xy.net.tcp.DefaultSession;
import com.xy.net.tcp.IServerMessage;
import com.xy.net.tcp.ISessionLifeCycle;
import com.xy.net.tcp.Server;
import com.xy.net.tcp.Session;
import com.xy.net.tcp.SessionCmd;
import com.xy.net.util.PasswordCipher;
import com.xy.server.account.bean.AccountAlias;
import com.xy.server.account.bean.Balance;
import com.xy.server.account.bean.BalanceDetail;
import com.xy.server.account.bean.Fee;
import com.xy.server.account.dao.LoginRecordDAO;
import com.xy.server.account.util.RedisDatabase;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.commons.configuration.Configuration;
import org.apache.log4j.Logger;
import org.hibernate.SessionFactory;
import org.hibernate.Transaction;

/**
 * Plays three roles: it listens for AccountService events, it is the Runnable behind the
 * session-update thread, and it is the AsyncProcessor that the command handler's thread pool calls
 * for each request, so handlers can run on several threads at once.
 */
public class AccountServerStub implements IAccountServiceListener,Runnable,AsyncProcessor
{
	/**
	 * Runs forever on the "SessionUpdator" thread started by the constructor. Every 20 ms it calls
	 * update on each session in turn.
	 */
	public void run(){
		while(true){
			try{
				Thread.sleep(20);
				// The loop reads sessions.size() again on each pass because the lifecycle
				// callbacks and serverLogin add and remove sessions from other threads while it
				// runs.
				for (int i=0;i<sessions.size();i++){
					sessions.get(i).update();
				}
			}catch(Exception e){
				// An exception is logged and the loop keeps going, so one failing update does not
				// stop the thread.
				log.error(e,e);
			}		
		}
	}

	/**
	 * Reloads the device-serial blacklist file, which login and register consult. It is
	 * synchronized on this stub and does the work only when three things hold: more than 10 000 ms
	 * have passed since the last reload, the file exists, and its modification time differs from
	 * the one recorded.
	 */
	private synchronized void checkLoadSerialBlackList()
	{// 最多每十秒检查一次
		long now = System.currentTimeMillis();
		if (now - serialBlackListCheckTime > 10000
				&& serialBlackListFile.exists()
				&& serialBlackListFile.lastModified() != serialBlackListModifyTime)
		{
			// The lines go into a new set, and the field is swapped only at the end, so a reader
			// never sees a set that is half filled.
			Set<String> newSet = new HashSet<String>();
			BufferedReader br = null;
			try
			{
				br = new BufferedReader(new FileReader(serialBlackListFile));
				String line;
				while ((line = br.readLine()) != null)
				{
					line = line.trim();
					// Lines are trimmed first. Blank lines and lines starting with '#' are
					// skipped, so the file can hold comments.
					if (line.length() > 0 && !line.startsWith("#"))
					{
						newSet.add(line);
					}
				}
			}
			catch (Exception e)
			{
				// If reading fails partway, the lines read so far still become the blacklist
				// below, and the check time and modification time are still recorded.
				log.error(e, e);
			}
			finally
			{
				if (br != null)
					try
					{
						br.close();
					}
					catch (Exception e)
					{
					}
			}
			serialBlackList = newSet;
			serialBlackListCheckTime = now;
			// The modification time is read again after reading, so a file left unchanged since
			// then is not reloaded on later calls.
			serialBlackListModifyTime = serialBlackListFile.lastModified();
		}
	}
	// 讲不可打印字符转换成空格
	protected static String filterString(String str)
	{
		// Keeps only printable ASCII, codes 32 through 126, and replaces every other character
		// with one space, so the result is as long as the input. For example, "a\tb" becomes "a
		// b".
		StringBuilder sb = new StringBuilder(str.length());
		for (int i = 0; i < str.length(); i++)
		{
			char ch = str.charAt(i);
			if ((ch >= 32) && (ch <= 126))
				sb.append(ch);
			else
				sb.append(" ");
		}
		return sb.toString();
	}

	/**
	 * Looks up registered game-server Sources by server ID and password during serverLogin.
	 */
	private final SourceManager manager;
	/**
	 * Performs the account operations. The constructor registers this stub as its listener, so
	 * service events come back here as broadcasts.
	 */
	private final AccountService service;
	
	/**
	 * Used together with phoneValidator by register and renameImpl. A name this validator accepts
	 * but phoneValidator rejects is refused.
	 */
	private final IStringValidator numberStringValidator = new NumberStringValidator();
	private final IStringValidator phoneValidator;

	/**
	 * Holds the replay cache for buy and addBalance, under keys of the form "account:reqcache:"
	 * plus the request's uniqueID.
	 */
	private RedisDatabase  redisDB ;
	
	private final Configuration configuration;
	private final Logger log = Logger.getLogger(AccountServerStub.class);

	/**
	 * Every handler opens its transaction on this factory's getCurrentSession().
	 */
	private final SessionFactory sf = HibernateUtil.getSessionFactory();

	/**
	 * Static and shared: the lifecycle callbacks add and remove sessions, while run, broadcast,
	 * findSession and getServerIpandProt read it. Vector synchronizes each single call.
	 */
	private static Vector<DefaultSession> sessions = new Vector<DefaultSession>();
	
	/**
	 * Static. The constructor replaces it with the "guestprefix" setting when that setting is
	 * present. Guest names begin with it, and register and renameImpl refuse user-chosen names
	 * that start with it.
	 */
	public static String QUICKREG_PREFIX = "游客";
	
	//for ban serial number
	private File serialBlackListFile = new File("serialblacklist.txt");
	/**
	 * The blacklist file's modification time at the last reload. It starts at 0, so the first
	 * check after the file appears loads it.
	 */
	private long serialBlackListModifyTime = 0;
	/**
	 * The time of the last reload, in milliseconds. It is what limits reloads to one per ten
	 * seconds.
	 */
	private long serialBlackListCheckTime = 0;
	/**
	 * Replaced as a whole by checkLoadSerialBlackList and never changed in place. Until the first
	 * reload it is empty, so no serial is rejected.
	 */
	private Set<String> serialBlackList = new HashSet<String>();
	// partition prefix -> balance partition
	public static String[][] partitionMapping = null;

	public AccountServerStub(SourceManager manager, AccountService service,Configuration configuration, IStringValidator phoneValidator,
			RedisDatabase  redisDB) throws Exception
	{
		// Order matters here: the fields and the listener are set first, then the update thread
		// starts, then the handler and lifecycle are wired, and bind comes last, so no request can
		// arrive before the stub is ready.
		this.redisDB = redisDB ;
		this.manager = manager;
		this.configuration = configuration;
		this.service = service;
		this.phoneValidator = phoneValidator;
		this.service.setListener(this);
		if (configuration.getString("guestprefix") != null)
		{
			QUICKREG_PREFIX = configuration.getString("guestprefix");
		}
		new Thread(this,"SessionUpdator").start();
		
		DefaultSessionCmdHandler cmdHandler = new DefaultSessionCmdHandler();
		cmdHandler.setAsyncProcessor(this);
		// A fixed pool of 16 threads with an unbounded queue, so requests beyond 16 at a time wait
		// in the queue instead of being rejected. Because handlers run in parallel, buy and
		// addBalance are synchronized.
		cmdHandler.setExecutor(new ThreadPoolExecutor(16, 16, 60,TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>()));
		Server server = new Server(configuration.getString("serverip"),configuration.getInt("port"));
		server.setSessionCmdHandler(cmdHandler);
		// New sessions join the shared Vector here and leave it when removed. A session counts as
		// a logged-in game server only once serverLogin attaches a Source.
		server.setSessionLifeCycle(new ISessionLifeCycle() {
			public void sessionCreated(Session session) {
				sessions.add((DefaultSession) session);
			}
			public void sessionRemoved(Session session) {
				sessions.remove(session);
			}
		});
		server.bind();
	}
	/**
	 * Scans the sessions in order and returns the first one whose attached Source has this ID, or
	 * null. Sessions with no Source, meaning no completed serverLogin, are skipped.
	 */
	protected synchronized DefaultSession findSession(String serviceId)
	{
		for (int i = 0; i < sessions.size(); i++)
		{
			DefaultSession sess = sessions.get(i);
            Source source = (Source) sess.getAttachment();
			if (source != null)
			{
				if (serviceId.equals(source.getId()))
					return sess;
			}
		}
		return null;
	}
	public void accountBalanceChanged(AccountEntity entity, String partition,
			long balance, long bbalance, long adelta, long bdelta)
	{
		// apiVersion is 0 on every message this class builds. The notice carries both balance
		// values and their deltas for the balance partition.
		BalanceChange msg = new BalanceChange();
		msg.apiVersion = 0;
		msg.accountID = entity.getId();
		msg.balancePartition = partition;
		msg.balance = balance;
		msg.bBalance = bbalance;
		msg.adelta = adelta;
		msg.bdelta = bdelta;
		// A null exclude sends the notice to every connected session, including the one whose
		// request caused the change.
		broadcast(msg, null);
	}

	public void forceRenameOk(int id, String oldName, String newName)
	{
		ForceRenameNotify msg = new ForceRenameNotify();
		msg.apiVersion = 0;
		msg.accountID = id;
		msg.oldName = oldName;
		msg.newName = newName;
		broadcast(msg, null);
	}

	/**
	 * Builds the notify command once and sends the same command to each session. excludeSession is
	 * compared by reference, so passing the requesting session skips only that connection.
	 */
	public void broadcast(IServerMessage msg, DefaultSession excludeSession)
	{
		SessionCmd cmd = Async.notify(msg);
		for (DefaultSession sess : sessions)
		{
			if (sess != excludeSession)
				sess.send(cmd);
		}
	}

	public void accountStateChanged(AccountEntity entity) {
		AccountStatusNotify msg = new AccountStatusNotify();
		msg.apiVersion = 0;
		msg.accountID = entity.getId();
		msg.status = entity.getStatus();
		msg.name = entity.getName();
		// The notice carries the decrypted password along with the new status, so receivers can
		// update their cached account fully.
		msg.password = entity.getPasswordDec();
		broadcast(msg, null);
	}

	public void aliasDeleted(String name)
	{
		AliasDeletedNotify msg = new AliasDeletedNotify();
		msg.apiVersion = 0;
		msg.name = name;
		broadcast(msg, null);
	}

	/**
	 * Each handler gets the session cast to DefaultSession. An unknown invokeId falls through to
	 * default, and the caller gets no reply.
	 */
	public void process(int invokeId, int serial, Session session, SessionCmd cmd) {
		switch (invokeId) {
		case ServerLogin.ID:
			serverLogin(serial, (DefaultSession)session, cmd);
			break;
		case AccountLogin.ID:
			accountLogin(serial, (DefaultSession)session, cmd);
			break;
		case AccountRegister.ID:
			accountRegister(serial, (DefaultSession)session, cmd);
			break;
		case Buy.ID:
			buy(serial, (DefaultSession)session, cmd);
			break;
		case AccountLogout.ID:
			accountLogout(serial, (DefaultSession)session, cmd);
			break;
		case ModifyPassword.ID:
			modifyPassword(serial, (DefaultSession)session, cmd);
			break;
		case ChangeAccountStatus.ID:
			changeAccountStatus(serial, (DefaultSession)session, cmd);
			break;
		case AddBalance.ID:
			addBalance(serial, (DefaultSession)session, cmd);
			break;
		case PhoneNotify.ID:
			phoneNotify(serial, (DefaultSession)session, cmd);
			break;
		case AccountRename.ID:
			accountRename(serial, (DefaultSession)session, cmd);
			break;
		case CreateAccountAlias.ID:
			createAccountAlias(serial, (DefaultSession)session, cmd);
			break;
		case DeleteAccountAlias.ID:
			deleteAccountAlias(serial, (DefaultSession)session, cmd);
			break;
		case QueryAccountAlias.ID:
			queryAccountAlias(serial, (DefaultSession)session, cmd);
			break;
		case QueryAliasName.ID:
			queryAliasName(serial, (DefaultSession)session, cmd);
			break;
		case AccountCheckOrCreate.ID:
			accountCheckOrCreate(serial, (DefaultSession)session, cmd);
			break;
		case AccountRoleChange.ID:
			roleNumChange(serial, (DefaultSession)session, cmd);
			break;
		case PlatformAccountCheck.ID:
			platfromaccountCheckOrCreate(serial, (DefaultSession)session, cmd);
			break;
		case AccountRoleExistServers.ID:
			accountRoleExistServers(serial, (DefaultSession)session, cmd);
			break;
		case AccountVerify.ID:
			accountVerify(serial, (DefaultSession)session, cmd);
			break;
		case Gmcharge.ID:
			GmChargeFee(serial, (DefaultSession)session, cmd);
			break;
			// 修改密码
		case UpdatePassword.ID:
			updatePassword(serial, (DefaultSession)session, cmd);
			break;
		case UpdatePasswordMobil.ID:
			updatePasswordMobil(serial, (DefaultSession)session, cmd);
			break;
		case UnBindPhone.ID:
			unbindPhone(serial, (DefaultSession)session, cmd);
			break;
		default:
			break;
		}
	}

	/**
	 * 账号服务器处理角色个数的变更
	 * @param serial
	 * @param session
	 * @param cmd
	 */
	protected void roleNumChange(int serial, DefaultSession session,SessionCmd cmd) {
		// Requires a valid Source. Without one the method returns and sends no reply, which is how
		// every handler guarded by checkSource behaves.
		Source source = checkSource(session);
		if (source == null)
			return;
		AccountRoleChange req = new AccountRoleChange();
		req.readFrom(cmd);
		log.info(new StringBuilder("[roleNumChange]")
				.append("channel[").append(req.channel).append("]")
				.append("gameVersion[").append(req.gameVersion).append("]")
				.append("accId[").append(req.accId).append("]")
				.append("roleId[").append(req.roleId).append("]")
				.append("serverId[").append(req.serverID).append("]")
				.append("type[").append(req.type).append("]")
				.append("try"));
		Transaction tx = sf.getCurrentSession().beginTransaction();
		try {
			AccountRoleChannelEntity arce=null;
			// Type 1 removes the role, passing flag 0, and type 2 creates it, passing flag 1. Any
			// other type leaves arce null.
			switch(req.type){
			case 1:
				arce=service.removeRole(req.roleId,
						req.accId,
						req.gameVersion,
						req.serverID,
						(byte)0,req.channel);
				break;
			case 2:
				arce = service.createRole(req.roleId,
						req.accId,
						req.gameVersion,
						req.serverID,
						(byte)1,req.channel);
				break;
			}
			// The account is loaded in the same transaction so that its name can go into the reply
			// after commit.
			AccountEntity ae = service.getAccountEntity(req.accId);
			tx.commit();
			AccountRoleChangeResult resp = new AccountRoleChangeResult();
			resp.apiVersion = 0;
			resp.accId =req.accId;
			resp.gameVersion = req.gameVersion;
			// The reply lists come from the channel entity's getServers(true) and
			// getGameVersions(true), while the check handlers below call them with false.
			resp.serverids = arce.getServers(true);
			resp.gameVersions = arce.getGameVersions(true);
			resp.uname = ae.getName();
			log.info(new StringBuilder("[roleNumChange]")
				.append("accId[").append(req.accId).append("]")
				.append("servers[").append(resp.serverids).append("]")
				.append("gameVersions[").append(resp.gameVersions).append("]")
				.append("ok"));
			session.send(Async.invokeOk(serial, resp));
		} catch (Exception e) {
			e.printStackTrace();
			// Any failure, from the service or while building the reply, rolls back and answers
			// ERR_GENERIC.
			tx.rollback();
			error(session, serial, AccountService.ERR_GENERIC);
		}
	}

	/**
	 * 断言账号存在否,不存在则创建
	 * 
	 * @param serial
	 * @param session
	 * @param cmd
	 */
	protected void accountCheckOrCreate(int serial, DefaultSession session,
			SessionCmd cmd) {
		AccountCheckOrCreate msg = new AccountCheckOrCreate();
		msg.readFrom(cmd);
		log.info("[ACCOUNT_CHECK]" + "IP[" + session.getClientIP()
				+ "]SERVERID[" + msg.serverID + "]UNAME[" + msg.uname + "]PWD["
				+ "***" + "]TOKEN[" + "***" + "]TRY");
		// Unlike the checkSource handlers, this one needs only an attached Source, whatever its
		// status. With no Source it replies fail and logs the server ID.
		Source source = (Source) session.getAttachment();
		if (source != null) {// check 账号的合理性
			// checkLogin validates the credentials by login type, token, model and version. A null
			// result becomes a bare fail reply.
			AccountEntity ae = service.checkLogin(msg.loginType, msg.uname,
					msg.pwd, msg.token,msg.model,msg.version);
			if (ae == null) {
				// check 失败
				session.send(Async.invokeFail(serial));
			} else {
				// The lookup gets its own short transaction. The reply reuses the request message
				// and overwrites its uname, pwd and accId with the stored account's values.
				Transaction tx = sf.getCurrentSession().beginTransaction();
				AccountRoleChannelEntity arce = service
						.getAccountRoleChannelEntity(msg.gameVersion, ae
								.getAccount().getId());
				tx.commit();
				msg.uname = ae.getName();
				msg.pwd = ae.getPasswordDec();
				msg.accId = ae.getId();
				String servers=arce == null ? null : arce.getServers(false);
				// When there is no channel entity, or it lists no servers, the server list is sent
				// as "-1".
				if(servers == null || servers.length() == 0){servers="-1";}
				msg.serverIds = servers;
				String gameVersions=arce == null? null : arce.getGameVersions(false);
				// gameVersions is replaced only when the entity has a non-empty value; otherwise
				// the value the client sent is echoed back.
				if(gameVersions!=null&&gameVersions.length()>0){
					msg.gameVersions = gameVersions;
				}
				session.send(Async.invokeOk(serial, msg));
			}
		} else {
			session.send(Async.invokeFail(serial));
			log.error(new Exception("Not found severID=" + msg.serverID));
		}
	}

	/**
	 * 获取指定游戏中存在角色的服务器Id列表
	 * @param serial
	 * @param session
	 * @param cmd
	 */
	protected void accountRoleExistServers(int serial, 
			DefaultSession session,
			SessionCmd cmd) {
		AccountRoleExistServers msg = new AccountRoleExistServers();
		msg.readFrom(cmd);
		log.info(new StringBuilder("[ACC_ROLE_EXIST_SERVERS]")
				.append("ACC[").append(msg.accId).append("]")
				.append("GAMEVERSION[").append(msg.gameVersion).append("]")
				.append("TRY"));
		// Needs only an attached Source. It echoes the request with serverIds filled in, using
		// "-1" when the account has no servers for that game version.
		final Source source = (Source)session.getAttachment();
		if(source!=null){
			Transaction tx = sf.getCurrentSession().beginTransaction();
			AccountRoleChannelEntity arce = 
				service.getAccountRoleChannelEntity(msg.gameVersion,msg.accId);
			tx.commit();
			String servers= arce==null?null:arce.getServers(false);
			if(servers==null||servers.length()==0){servers="-1";}
			msg.serverIds=servers;
			session.send(Async.invokeOk(serial, msg));
			log.info(new StringBuilder("[ACC_ROLE_EXIST_SERVERS]")
					.append("ACC[").append(msg.accId).append("]")
					.append("GAMEVERSION[").append(msg.gameVersion).append("]")
					.append("SERVERIDLIST[").append(servers).append("]")
					.append("OK"));
		}else{
			session.send(Async.invokeFail(serial));
			log.error(new Exception("Not found source"));
		}
	}

	protected void accountVerify(int serial, DefaultSession session,
			SessionCmd cmd) {
		Source source = checkSource(session);
		if (source == null)
			return;
		AccountVerify msg = new AccountVerify();
		msg.readFrom(cmd);
		log.info(new StringBuilder("[ACC_VERIFY]").append("ACC[")
				.append(msg.accName).append("]")
				.append("pass[").append("***").append("]").append("TRY"));
		// verifyAccount checks the name and password. On success the request message is echoed
		// unchanged; on failure the reply is a bare fail.
		AccountEntity ae = service.verifyAccount(msg.accName, msg.accPass);
		if (ae == null) {
			session.send(Async.invokeFail(serial));
		} else {
			session.send(Async.invokeOk(serial, msg));
		}
	}

	/**
	 * 断言账号存在否,不存在则创建
	 * 
	 * @param serial
	 * @param session
	 * @param cmd
	 */
	protected void platfromaccountCheckOrCreate(int serial,
			DefaultSession session, SessionCmd cmd) {
		PlatformAccountCheck msg = new PlatformAccountCheck();
		msg.readFrom(cmd);
		log.info("[ACCOUNT_CHECK]" + "IP[" + session.getClientIP()
				+ "]SERVERID[" + msg.serverID + "]UNAME[" + msg.uname + "]PWD["
				+ "***" + "]TOKEN[" + "***" + "]TRY");
		Source source = (Source) session.getAttachment();
		if (source != null) {// check 账号的合理性
			// Works like accountCheckOrCreate but against platform accounts, with no game-version
			// lookup.
			PlatfromAccountEntity ae = service.checkPlatfromLogin(msg.uname,
					msg.pwd, msg.token);
			if (ae == null) {
				// check 失败
				session.send(Async.invokeFail(serial));
			} else {
				// The returned uname is the account's numeric ID written as a string, not the name
				// the client supplied.
				msg.uname = ae.getId() + "";
				msg.pwd = ae.getPasswordDec();
				msg.accId = ae.getId();
				session.send(Async.invokeOk(serial, msg));
			}
		} else {
			session.send(Async.invokeFail(serial));
			log.error(new Exception("Not found severID=" + msg.serverID));
		}
	}

	protected void serverLogin(int serial, DefaultSession session,
			SessionCmd cmd)
	{
		ServerLogin msg = new ServerLogin();
		msg.readFrom(cmd);
		log.info("[SERVER_LOGIN]" + "IP[" + session.getClientIP()
				+ "]SERVERID[" + msg.serverID + "]PASSWORD[" + "***"
				+ "]TRY");
		// A session that already has a Source gets ok at once; the password is not checked a
		// second time on that connection.
		Source source = (Source) session.getAttachment();
		if (source != null)
		{
			session.send(Async.invokeOk(serial));
		}
		else
		{
			source = manager.getSource(msg.serverID);
			if (source == null)
			{
				log.info("[SERVER_LOGIN]unknown source");
				SessionCmd retcmd = Async.invokeFail(serial);
				retcmd.writeString("unknown source");
				session.send(retcmd);
				return;
			}
			else if (!source.getPassWord().equals(msg.password))
			{
				log.info("[SERVER_LOGIN]incorrect password");
				SessionCmd retcmd = Async.invokeFail(serial);
				retcmd.writeString("incorrect password");
				session.send(retcmd);
				return;
			}
			else
			{
				// A Source that is already valid is held by another connection. That connection is
				// removed from the Vector and closed first, so that only one session per server ID
				// stays logged in.
				if (source.getStatus() == Source.Status.valid)
				{// close old connection
					DefaultSession oldSession = findSession(msg.serverID);
					if (oldSession != null)
					{
						log.info("[SERVER_LOGIN]close old connection from "
								+ oldSession.getClientIP());
						sessions.remove(oldSession);
						oldSession.close();
					}
					source.setStatus(Source.Status.disconnected);
				}
				// The Source is set valid and attached only after both checks pass. That
				// attachment is what checkSource looks for later.
				source.setStatus(Source.Status.valid);
				session.setAttachment(source);
				log.info("[SERVER_LOGIN]IP[" + session.getClientIP()
						+ "]SERVERID[" + msg.serverID + "]PASSWORD["
						+ "***" + "]OK");
				session.send(Async.invokeOk(serial));
			}
		}
	}

	/**
	 * Returns null unless the session has a Source and its status is valid. Callers treat null as
	 * a reason to return without replying.
	 */
	private Source checkSource(DefaultSession session)
	{
		Source source = (Source) session.getAttachment();
		if (source == null || source.getStatus() != Source.Status.valid)
		{
			return null;
		}
		return source;
	}

	/**
	 * The fail command carries only the int code after the fail marker.
	 */
	private void error(DefaultSession session, int serial, int code)
	{
		SessionCmd cmd = Async.invokeFail(serial);
		cmd.writeInt(code);
		session.send(cmd);
	}
	
	/**
	 * Uses the failMsg form, writing the int code and then the text. accountLogin uses it when a
	 * LoginException has a message.
	 */
	private void errorMsg(DefaultSession session, int serial, int code, String msg)
	{
		SessionCmd cmd = Async.invokeFailMsg(serial);
		cmd.writeInt(code);
		cmd.writeString(msg);
		session.send(cmd);
	}

	/**
	 * The name is the current guest prefix followed by the next value from
	 * SequenceGenerator.getAccountName().
	 */
	public static String getNextGuestName() throws Exception
    {
		return QUICKREG_PREFIX + SequenceGenerator.getAccountName();
    }
	
	protected void accountLogin(int serial, DefaultSession  session,
			SessionCmd cmd)
	{
		Source source = checkSource(session);
		if (source == null)
			return;
		String clientIP = null;
		System.out.println("ACCServer accountLogin1="+System.currentTimeMillis());
		AccountLogin req = new AccountLogin();
		req.readFrom(cmd);
		// parseVersion splits the version at its second '-'. For "1.2-3-SER/HOST", versions[0] is
		// "1.2-3" and versionPatch is "SER/HOST".
		String[] versions = parseVersion(req.version);
		String versionPatch = versions[1];
		if (versionPatch != null && versionPatch.length() > 0)
		{
			String deviceSerial = versionPatch;
			// The part before '/' is the device serial and the part after it is the client IP.
			// With "SER/HOST" the serial is "SER" and clientIP is "HOST". Without '/', the whole
			// patch is the serial and clientIP stays null.
			if (deviceSerial.contains("/"))
			{
				deviceSerial = deviceSerial.substring(0, deviceSerial
						.indexOf("/"));
				clientIP = versionPatch.substring(
						versionPatch.indexOf("/") + 1, versionPatch.length());
			}
			checkLoadSerialBlackList();
			// A blacklisted serial is refused with code 206 before any account lookup.
			if (serialBlackList.contains(deviceSerial))
			{
				log.info("Version[" + req.version + "]" + "LoginReject");
				this.error(session, serial, 206);
				return;
			}
		}
		
		//1, 判断是否游客登录
		if(req.name.contains(":"))
		{
			Transaction tx = sf.getCurrentSession().beginTransaction();
			try {
				AccountEntity ae = service.getAccountEntity(req.name);
				if(ae == null)
				{
					//直接注册
					String guestName = getNextGuestName();
					// The transaction is committed right after the guest name is taken, and a new
					// one is opened before register.
					tx.commit();// commit
					tx = sf.getCurrentSession().beginTransaction();

					String regVersion = versions[0];
					String regGameCode = req.partition;
					// 注册
					log.info("Name[" + guestName + "]" + "GameCode["
							+ regGameCode+ "]Version[" + req.version + "]"
							+ "REGTRY");
					ae = service.register(guestName, "", "", 0, regGameCode,
							"", "", regVersion, "", req.model, versionPatch,"");
					log.info("ID[" + ae.getId() + "]Name[" + ae.getName()
							+ "]" + "GameCode["+ ae.getAccount().getCreateGameCode() +"]REGOK");
					// An alias equal to the incoming name is created for the new account, so the
					// same ':' name resolves to this account on later logins.
					service.createAccountAlias(req.name, "<guest-alias-password>", ae.getId(), req.name);
				}
				tx.commit();
				//替换游戏名称
				req.name = ae.getName();
			} catch (Exception e) {
				// If the guest lookup or registration fails, the error is logged and rolled back,
				// and login goes on with the original ':' name.
				log.error(e, e);
				tx.rollback();
			} 
		}
		
		log.info("Name[" + req.name + "]" + "Password["
				+ "***" + "]Partition[" + req.partition + "]Version[" + req.version
				+ "]Model[" + req.model +"]Channel[" + req.channel
				+ "]GameVersion[" + req.gameVersion + "]" + "IP[" + clientIP
				+ "]" + "TryLogin");
		
		sf.getCurrentSession().getTransaction();
		Transaction tx = 	sf.getCurrentSession().beginTransaction();
		try {
			// service.login, the login record and the three channel and version checks all share
			// one transaction. If any of them throws, all of it is rolled back, login record
			// included.
			LoginResult r = service.login(req.name, req.password,
					source.getId(), req.partition);
			LoginRecordDAO.addRecord(r.getAccountEntity().getId(), r.getAccountEntity().getName(), req.partition);
			service.channelLoginCheck(req.name, r.getAccountEntity()
					.getId(), req.channel, clientIP);// 渠道登入验证
			service.gameVersionLoginCheck(req.name, 
							r.getAccountEntity().getId(),
							req.gameVersion,
							clientIP);// 客户端版本验证
			service.gvChannelLoginCheck(req.name, 
							r.getAccountEntity().getId(),
							req.gameVersion, 
							req.channel,
							clientIP);// 版本渠道验证

			tx.commit();
			long balance = r.getPartitionBalance().getBalance().getValue();
			long bbalance = r.getPartitionBalance().getBalance().getBBalance();
			log.info("ID[" + r.getAccountEntity().getId() + "]" + "Name["
					+ r.getAccountEntity().getName() + "]Service["
					+ r.getLoginInfo().getServiceId() + "]Balance[" + balance
					+ "]Partition[" + req.partition + "]Version["
					+ req.version + "]Model[" + req.model + "]" + "LastLogin["
					+ r.getLastLoginTime() + "]CreateTime["
					+ r.getAccountEntity().getCreateTime().getTime()
					+ "]Channel[" + req.channel + "]GameVersion["
					+req.gameVersion + "]" + "IP[" + clientIP + "]" + "Logined");
			AccountLoginResult resp = new AccountLoginResult();
			resp.apiVersion = 0;
			resp.accountID = r.getAccountEntity().getId();
			resp.name = r.getAccountEntity().getName();
			resp.password = r.getAccountEntity().getPasswordDec();
			resp.key = "";
			resp.balancePartition = r.getPartitionBalance().getKey()
					.getPartition();
			resp.balance = balance;
			resp.bBalance = bbalance;
			resp.lastLoginTime = r.getLastLoginTime() == null ? 0 : r
					.getLastLoginTime().getTime();
			resp.createTime = r.getAccountEntity().getCreateTime().getTime();
			resp.channel = req.channel;
			resp.gameVersion = req.gameVersion;
			resp.phone = r.getPhone();
			// The reply is sent only after the commit, so the client never sees a login whose
			// changes were then undone.
			session.send(Async.invokeOk(serial, resp));
			System.out.println("ACCServer accountLogin2="+System.currentTimeMillis());
			RemoveBalanceCacheNotify rbcn = new RemoveBalanceCacheNotify();
			rbcn.apiVersion = 0;
			rbcn.accountID = r.getAccountEntity().getId();
			rbcn.balancePartition = r.getPartitionBalance().getKey()
					.getPartition();
			// The other game servers are told to drop their cached balance for this account and
			// partition. The session that asked is excluded.
			broadcast(rbcn, session);
			System.out.println("ACCServer accountLogin3="+System.currentTimeMillis());
			return;
		} catch (LoginException ex) {
			log.info("Name[" + req.name + "]" + "Password["
					+ "***" + "]Partition[" + req.partition + "]" + "LoginFail:"
					+ ex.getCode());
			tx.rollback();
			// A LoginException with a message goes out through errorMsg, so the text reaches the
			// client; otherwise only the code is sent.
			if(ex.getMessage() != null)
			{
				errorMsg(session, serial, ex.getCode(), ex.getMessage());
			}
			else
			{
				error(session, serial, ex.getCode());
			}
		} catch (Exception e) {
			log.error(e, e);
			tx.rollback();
			error(session, serial, AccountService.ERR_GENERIC);
		}
	}
	
	public AccountEntity register(String name, String password, String gamecode, String version, String model, String phone) throws BaseAccountException
   {
		// The name is trimmed, and filterString replaces non-printable characters in version and
		// model with spaces before they are parsed or stored.
		name = name.trim();
		version = filterString(version);
		model = filterString(model);
		log.info("Name[" + name + "]Password["
				+ "***" + "]GameCode["
				+ gamecode + "]Version[" + version
				+ "]Model[" + model + "]REGTRY");
		String[] versions = parseVersion(version);
		String rawVersion = versions[0];
		String versionPatch = versions[1];
		// Blacklist check as in accountLogin. The serial is the text before any '/' in the version
		// patch, and a listed serial makes register throw ERR_REJECTED.
		if (versionPatch != null && versionPatch.length() > 0)
		{
			String clientSerial = versionPatch;
			if (clientSerial.contains("/"))
			{
				clientSerial = clientSerial.substring(0, clientSerial
						.indexOf("/"));
			}
			checkLoadSerialBlackList();
			if (serialBlackList.contains(clientSerial))
			{
				log.info("Name[" + name + "]" + "GameCode["
						+ gamecode + "]Version[" + version + "]" + "REJECT");
				throw new BaseAccountException(AccountService.ERR_REJECTED);
			}
		}
		// 名字像手机号的不让注册
		if (name.length() > 0)
		{
	       if (name.startsWith(QUICKREG_PREFIX))
	       {
	          throw new BaseAccountException(AccountService.ERR_REJECTED);
	       }
			if (numberStringValidator.valid(name) == IStringValidator.OK
					&& phoneValidator.valid(name) != IStringValidator.OK)
			{
				throw new BaseAccountException(AccountService.ERR_REJECTED);
			}
		}
		Transaction tx = sf.getCurrentSession().beginTransaction();
		try
		{
			// An empty name gets a generated guest name. The transaction is committed and reopened
			// right after, as in the guest login path.
			if (name.length() == 0)
			{
				name = getNextGuestName();
				tx.commit();

				tx = sf.getCurrentSession().beginTransaction();
			}
			// The phone value is passed twice, once in the sixth argument and again as the last
			// one.
			AccountEntity ae = service.register(name, password,
					"", 0, gamecode, phone, "",
					rawVersion, "", model, versionPatch, phone);
			tx.commit();
			log.info("ID[" + ae.getId() + "]Name["
					+ ae.getName() + "]" + "GameCode["
					+ ae.getAccount().getCreateGameCode() + "]REGOK");
			return ae;
		}
		catch (CreateAccountException e)
		{
			tx.rollback();
			throw e;
		}
		catch (Exception e)
		{
			log.error(e, e);
			tx.rollback();
			throw new BaseAccountException(AccountService.ERR_GENERIC);
		}
	}
	
	protected void accountRegister(int serial, DefaultSession session,
			SessionCmd cmd)
	{
		Source source = checkSource(session);
		if (source == null)
			return;
		AccountRegister req = new AccountRegister();
		req.readFrom(cmd);
		
		try
		{
			// register does the validation and the transaction work. This handler maps any
			// BaseAccountException to an error reply carrying its code.
			AccountEntity ae = register(req.name, req.password,
					req.gamecode, req.version, req.model, req.phoneNumber);
			AccountRegisterResult resp = new AccountRegisterResult();
			resp.apiVersion = 0;
			resp.accountID = ae.getId();
			resp.name = ae.getName();
			resp.password = ae.getPasswordDec();
			session.send(Async.invokeOk(serial, resp));
		} catch (BaseAccountException e)
		{
			error(session, serial, e.getCode());
		}
	}

	/**
	 * Synchronized on this stub, the same lock as addBalance, so balance changes run one at a time
	 * on this instance even though the pool has 16 threads.
	 */
	protected synchronized void buy(int serial, DefaultSession session, SessionCmd cmd)
	{
		Source source = checkSource(session);
		if (source == null)
		{
			return;
		}
		Buy req = new Buy();
		req.readFrom(cmd);
		// The replay cache key is built from uniqueID alone, and addBalance uses the same prefix.
		// A cached value is either "error:<code>" or
		// "accountID,partition,amount,balance,bBalance", for example "7,p1,100,900,0".
		String reqKey = "account:reqcache:"+req.uniqueID;
		String oldInfo = redisDB.get(reqKey);
		// A repeated uniqueID gets the cached result again and changes no balance, for as long as
		// the 24-hour key lives.
		if(oldInfo != null)
		{
			if(oldInfo.startsWith("error:"))
			{
				int errorCode = Integer.parseInt(oldInfo.substring("error:".length()));
				error(session, serial, errorCode);
			}
			else
			{
				String [] secs = oldInfo.split(",");
				BuyResult resp = new BuyResult();
				resp.apiVersion = 0;
				resp.accountID = Integer.parseInt(secs[0]);
				resp.balancePartition = secs[1];
				resp.amount = Long.parseLong(secs[2]);
				resp.balance = Long.parseLong(secs[3]);
				resp.bBalance = Long.parseLong(secs[4]);
				session.send(Async.invokeOk(serial, resp));
			}
			return;
		}
		
		log.info("ID[" + req.accountID + "]Partition[" + req.partition + "]"
				+ "Value[" + req.amount + "]BuyTry");
		Transaction tx = sf.getCurrentSession().beginTransaction();
		try
		{
			AccountEntity ae = service.getAccountEntity(req.accountID);
			if (ae == null)
			{
				throw new BalanceException(AccountService.ERR_NOT_FOUND);
			}
			
			//bab balance
			BalanceDetail consumeDetail = new BalanceDetail();
			// The partition in the reply goes through getBalancePartition, while decBalance and
			// the log use the raw req.partition.
			String balancePartition = getBalancePartition(req.partition);
			Balance [] bs;
			// decBalance receives mode 2 normally and mode 1 when trustOnly is set. The amount is
			// cast from long to int.
			if(!req.trustOnly)
			{
				bs = service.decBalance(ae.getId(), req.partition,
						(int) req.amount, 2, consumeDetail);
			}
			else
			{
				bs = service.decBalance(ae.getId(), req.partition, (int) req.amount,
						1, consumeDetail);
			}
			
			// bs[0] is the balance before the deduction and bs[1] the balance after it. Only bs[1]
			// goes into the reply and the cache.
			tx.commit();
			log.info("ID[" + ae.getId() + "]"
					+ "Name[" + ae.getName() + "]Partition["
					+ req.partition + "]Value[" + req.amount
					+ "]OldBalance[" + bs[0] + "]"
					+ "CurrentBalance[" + bs[1] + "]" + "BuyOk");
			BuyResult resp = new BuyResult();
			resp.apiVersion = 0;
			resp.accountID = ae.getId();
			resp.balancePartition = balancePartition;
			resp.amount = req.amount;
			resp.balance = bs[1].getValue();
			resp.bBalance = bs[1].getBBalance();
			// The result is cached only after a successful commit, with fields in the order the
			// cache branch above reads them back.
			redisDB.set(reqKey, 
					ae.getId() + 
					"," + balancePartition +
					"," + resp.amount + 
					"," + resp.balance + 
					"," + resp.bBalance);
			// 60*60*24 = 86 400 seconds, so each cached result, success or error, lasts one day.
			redisDB.expire(reqKey, 60*60*24);
			session.send(Async.invokeOk(serial, resp));
			// The purchase record is written after the reply has been sent, using the detail that
			// decBalance filled in.
			logBuy(ae.getId(), req.partition, (int)req.amount, req.playerID, req.playerName, req.playerLevel, req.itemID, req.itemName, req.extraInfo, req.itemCount, consumeDetail);
		}
		catch (BalanceException e)
		{
			log.info("ID[" + req.accountID + "]Partition["
					+ req.partition + "]Value[" + req.amount+ "]BuyFail[" + e.getCode() + "]");
			// Failures are cached too, so a retry with the same uniqueID gets the same error code
			// without trying the deduction again.
			tx.rollback();
			error(session, serial, e.getCode());
			redisDB.set(reqKey, "error:"+e.getCode());
			redisDB.expire(reqKey, 60*60*24);
		}
		catch (Exception e)
		{
			log.info("ID[" + req.accountID + "]Partition["
					+ req.partition + "]Value[" + req.amount + "]BuyFail[" + 1+ "]");
			log.error(e, e);
			tx.rollback();
			error(session, serial, AccountService.ERR_GENERIC);
			redisDB.set(reqKey, "error:" + AccountService.ERR_GENERIC);
			redisDB.expire(reqKey, 60*60*24);
		}
	}

	/**
	 * No reply is sent on any path. Failures are only rolled back, and LogoutException is not even
	 * logged.
	 */
	protected void accountLogout(int serial, DefaultSession session,
			SessionCmd cmd)
	{
		Source source = checkSource(session);
		if (source == null)
		{
			return;
		}
		AccountLogout req = new AccountLogout();
		req.readFrom(cmd);
		Transaction tx = 	sf.getCurrentSession().beginTransaction();
		try
		{
			AccountEntity ae = service.logout(req.accountID, source.getId());
			
			log.info("ID[" + ae.getId() + "]Name[" + ae.getName()
					+ "]Balance[" + ae.getBalance().getValue() + "]" + "Logouted");
			tx.commit();
		}
		catch(LogoutException ex)
		{
			tx.rollback();
		}
		catch (Exception e)
		{
			log.error(e, e);
			tx.rollback();
		}
	}

	protected void modifyPassword(int serial, DefaultSession session,
			SessionCmd cmd)
	{
		Source source = checkSource(session);
		if (source == null)
			return;
		ModifyPassword req = new ModifyPassword();
		req.readFrom(cmd);
		Transaction tx = sf.getCurrentSession().beginTransaction();
		try
		{
			// The service checks the old password. A ModifyException carries the code sent back to
			// the client, and other errors become ERR_GENERIC.
			AccountEntity ae = service.modifyPassword(req.accountID,
					req.oldPassword, req.newPassword);
			tx.commit();
			log.info("ID[" + ae.getId() + "]Name[" + ae.getName()
					+ "]"
					+ "OldPassword[" + "***" + "]"
					+ "CurrentPassword[" + "***" + "]"
					+ "ModifyPasswordOK");
			session.send(Async.invokeOk(serial));
		}
		catch (ModifyException e)
		{
			log.info("ID[" + req.accountID+ "]OldPassword[" + "***" + "]" + "CurrentPassword["
					+ "***" + "]" + "ModifyPasswordFail");
			tx.rollback();
			error(session, serial, e.getCode());
		}
		catch (Exception e)
		{
			log.error(e, e);
			tx.rollback();
			error(session, serial, AccountService.ERR_GENERIC);
		}
	}
	
	 /**
	  * The request is parsed and logged before the Source check, so a session without a valid
	  * Source still leaves a log line but gets no reply.
	  */
	 protected void updatePassword(int serial, DefaultSession session, SessionCmd cmd) {
		 UpdatePassword req = new UpdatePassword();
		 req.readFrom(cmd);
		 log.info(String.format("收到修改密码的请求, accountName=%s, oldPass=***, newPas=***", 
				 req.accountName));
		 Source source = checkSource(session);
		 if (source == null) return;
		 Transaction tx = sf.getCurrentSession().beginTransaction();
		 try {
			 service.updatePassword(req.accountName, req.oldPassword, req.newPassword);
			 log.info(String.format("update password success! accountName=%s, oldPass=***, newPass=***", 
					 req.accountName));
			 tx.commit();
			 session.send(Async.invokeOk(serial));
		 } catch(ModifyException e) {
			 log.info(String.format("update password faild! accountName=%s, oldPass=***, newPass=***,"
					 + " errorCode=%s", req.accountName, e.getCode()));
			 tx.rollback();
			 error(session, serial, e.getCode());
		 } catch (Exception e) {
				log.error(e, e);
				tx.rollback();
				error(session, serial, AccountService.ERR_GENERIC);
		 }
	 }
	 
	 /**
	  * The same flow as updatePassword, except the account is found by phone number and authorized
	  * by a validation code instead of the old password.
	  */
	 protected void updatePasswordMobil(int serial, DefaultSession session, SessionCmd cmd) {
		 UpdatePasswordMobil req = new UpdatePasswordMobil();
		 req.readFrom(cmd);
		 log.info(String.format("收到手机号修改密码的请求, accountName=%s, oldPass=***, newPas=***", 
				 req.phoneNo));
		 Source source = checkSource(session);
		 if (source == null) return;
		 Transaction tx = sf.getCurrentSession().beginTransaction();
		 try {
			 service.updatePasswordMobil(req.phoneNo,req.validCode, req.newPassword);
			 log.info(String.format("update password success! accountName=%s, oldPass=***, newPass=***", 
					 req.phoneNo));
			 tx.commit();
			 session.send(Async.invokeOk(serial));
		 } catch(ModifyException e) {
			 log.info(String.format("update password faild! accountName=%s, oldPass=***, newPass=***,"
					 + " errorCode=%s", req.phoneNo, e.getCode()));
			 tx.rollback();
			 error(session, serial, e.getCode());
		 } catch (Exception e) {
				log.error(e, e);
				tx.rollback();
				error(session, serial, AccountService.ERR_GENERIC);
		 }
	 }
	
	

	protected void changeAccountStatus(int serial, DefaultSession session,
			SessionCmd cmd)
	{
		Source source = checkSource(session);
		if (source == null)
			return;
		ChangeAccountStatus req = new ChangeAccountStatus();
		req.readFrom(cmd);
		Transaction tx = sf.getCurrentSession().beginTransaction();
		try
		{
			// A missing account is turned into a ChangeStatusException with ERR_NOT_FOUND, so it
			// takes the same rollback and error path as the service's own failures.
			AccountEntity ae = service.getAccountEntity(req.accountID);
			if (ae == null)
			{
				throw new ChangeStatusException(AccountService.ERR_NOT_FOUND);
			}
			ae = service.changeStatus(ae.getId(), req.status, req.reason,
					req.bantime);
			tx.commit();
			
			log.info("ID[" + ae.getId() + "]Name[" + ae.getName()
					+ "]" + "status[" + ae.getStatus() + "]Changed");
			session.send(Async.invokeOk(serial));
		}
		catch (ChangeStatusException e)
		{
			tx.rollback();
			error(session, serial, e.getCode());
		}
		catch (Exception e)
		{
			log.error(e, e);
			tx.rollback();
			error(session, serial, AccountService.ERR_GENERIC);
		}
	}
	
	protected synchronized void addBalance(int serial, DefaultSession session, SessionCmd cmd)
	{
		Source source = checkSource(session);
		if (source == null)
			return;
		AddBalance req = new AddBalance();
		req.readFrom(cmd);
		
		// Shares the key scheme and the one-day expiry with buy, but the cached field order here
		// is "accountID,amount,partition,balance,bBalance".
		String reqKey = "account:reqcache:"+req.uniqueID;
		String oldInfo = redisDB.get(reqKey);
		if(oldInfo != null)
		{
			if(oldInfo.startsWith("error:"))
			{
				int errorCode = Integer.parseInt(oldInfo.substring("error:".length()));
				error(session, serial, errorCode);
			}
			else
			{
				String [] secs = oldInfo.split(",");
				AddBalanceResult resp = new AddBalanceResult();
				resp.apiVersion = 0;
				resp.accountID = Integer.parseInt(secs[0]);
				resp.amount = Long.parseLong(secs[1]);
				resp.balancePartition = secs[2];
				resp.balance = Long.parseLong(secs[3]);
				resp.bBalance = Long.parseLong(secs[4]);
				session.send(Async.invokeOk(serial, resp));
			}
			return;
		}
		log.info("ID[" + req.accountID + "]"
				+ "Value[" + req.amount + "]Reason[" + req.reason + "]"
				+ "Partition[" + req.partition + "]AddBalanceTry");
		Transaction tx = sf.getCurrentSession().beginTransaction();
		try
		{
			AccountEntity ae = service.getAccountEntity(req.accountID);
			if (ae == null)
			{
				throw new BalanceException(AccountService.ERR_NOT_FOUND);
			}
			String balancePartition = getBalancePartition(req.partition);
			// req.money > 0 is passed as a flag, together with the currency and money values. The
			// amount is cast to int.
			Balance balance = service.forceAddBalance(ae, (int) req.amount,
					req.partition, req.money > 0, req.reason, req.currency , req.money);
			tx.commit();
			
			AddBalanceResult resp = new AddBalanceResult();
			resp.apiVersion = 0;
			// The reply echoes req.accountID rather than reading the ID from the loaded entity.
			resp.accountID = req.accountID;
			resp.amount = req.amount;
			resp.balancePartition = balancePartition;
			resp.balance = balance.getValue();
			resp.bBalance = balance.getBBalance();
			redisDB.set(reqKey, req.accountID + "," + req.amount + "," + balancePartition +
					"," + balance.getValue() + "," +balance.getBBalance());
			redisDB.expire(reqKey, 60*60*24);
			session.send(Async.invokeOk(serial, resp));
			
			log.info("ID[" + req.accountID + "]"
					+ "Value[" + req.amount + "]Balance[" + balance + "]"
					+ "Reason[" + req.reason + "]Partition[" + req.partition + "]"
					+ "AddBalanceOK");
		}
		catch (BalanceException e)
		{
			tx.rollback();
			log.info("ID[" + req.accountID + "]Value["
					+ req.amount + "]Reason[" + req.reason + "]Partition["
					+ req.partition + "]AddBalanceFail");
			error(session, serial, e.getCode());
			redisDB.set(reqKey, "error:"+e.getCode());
			redisDB.expire(reqKey, 60*60*24);
		}
		catch (Exception e)
		{
			log.error(e, e);
			tx.rollback();
			log.info("ID[" + req.accountID + "]Value["
					+ req.amount + "]Reason[" + req.reason + "]Partition["
					+ req.partition + "]AddBalanceFail");
			error(session, serial, AccountService.ERR_GENERIC);
			redisDB.set(reqKey, "error:" + AccountService.ERR_GENERIC);
			redisDB.expire(reqKey, 60*60*24);
		}
	}
	
	protected void phoneNotify(int serial, DefaultSession session,
			SessionCmd cmd)
	{
		Source source = checkSource(session);
		if (source == null)
			return;
		PhoneNotify req = new PhoneNotify();
		req.readFrom(cmd);
		log.info("ID[" + req.accountID + "]"
				+ "PHONE[" + req.phone + "]");
		Transaction tx = 	sf.getCurrentSession().beginTransaction();
		try
		{
			// Binding the phone is committed before ok is sent. Each failure returns early with an
			// error, so ok goes out only on success.
			service.bindPhone(req.accountID, req.phone);
			tx.commit();
		}
		catch (BalanceException e)
		{
			tx.rollback();
			error(session, serial, e.getCode());
			return;
		}
		catch (Exception e)
		{
			log.error(e, e);
			tx.rollback();
			error(session, serial, AccountService.ERR_GENERIC);
			return;
		}
		session.send(Async.invokeOk(serial));
	}
	
	
	/**
	 * Trims both names and checks the new name against the same rules register uses, inside the
	 * transaction so a refusal rolls it back.
	 */
	public  AccountEntity renameImpl (DefaultSession session, String oldName, String newName) throws BaseAccountException
   {
		oldName = oldName.trim();
		newName = newName.trim();
		
		log.info("Name[" + oldName + "]" + "NewName["+ newName + "]"+ "TryRename");
		Transaction tx = sf.getCurrentSession().beginTransaction();
		try
		{
			if (newName.startsWith(QUICKREG_PREFIX))
			{
				throw new CreateAccountException(
						AccountService.ERR_REJECTED);
			}
			// 看看是否不是手机号，就是判断是不是数字开头，如果新名称是一串数字，一定认为是一个手机号
			// 部分短号有字母有有数字，应该容许
			if (numberStringValidator.valid(newName) == IStringValidator.OK
					&& phoneValidator.valid(newName) != IStringValidator.OK)
			{
				throw new CreateAccountException(
						AccountService.ERR_REJECTED);
			}                        
			AccountEntity ae = service.rename(oldName, newName);
			tx.commit();
			
			log.info("ID[" + ae.getId() + "]"
					+ "Name[" + oldName  + "]NewName["
					+ newName + "]RenameOk");
			
			ForceRenameNotify notify = new ForceRenameNotify();
			notify.apiVersion = 0;
			notify.accountID = ae.getId();
			notify.oldName = oldName;
			notify.newName = newName;
			// The rename notice skips the requesting session, unlike forceRenameOk, which
			// broadcasts to every session.
			broadcast(notify, session);
			return ae;
		}
		catch (CreateAccountException ex)
		{
			log.info("Name[" + oldName + "]"
					+ "NewName[" + newName + "]RenameFail:"
					+ ex.getCode());
			tx.rollback();
			throw ex;
		}
		catch (Exception e)
		{
			log.error(e, e);
			tx.rollback();
			throw new BaseAccountException(AccountService.ERR_GENERIC);
		}
	}

	/**
	 * 给指定账号改名，推送通知
	 */
	protected void accountRename(int serial, DefaultSession session,
			SessionCmd cmd)
	{
		Source source = checkSource(session);
		if (source == null)
		{
			return;
		}
		AccountRename req = new AccountRename();
		req.readFrom(cmd);
		try
		{
			// renameImpl handles the transaction and the broadcast. This handler only maps its
			// outcome to ok or to the error code.
			renameImpl(session, req.oldName, req.newName);
			session.send(Async.invokeOk(serial));
		}
		catch (BaseAccountException e)
		{
			error(session, serial, e.getCode());
		}
	}
	

	/**
	 * 创建账户别名
	 */
	protected void createAccountAlias(int serial, DefaultSession session,
			SessionCmd cmd)
	{
		Source source = checkSource(session);
		if (source == null)
		{
			return;
		}
		CreateAccountAlias req = new CreateAccountAlias();
		req.readFrom(cmd);
		log.info("ID[" + req.accountID + "]"
				+ "Name[" + req.aliasName + "]Password["
				+ "***" + "]NickName[" + req.nickName + "]"
				+ "CreateAliasTry");
		Transaction tx = sf.getCurrentSession().beginTransaction();
		try
		{
			// The alias name is refused with ERR_EXISTS if it already resolves to an account,
			// whether as a name or as an alias.
			AccountEntity ae = service.getAccountEntity(req.aliasName);
			if (ae != null)
			{
				throw new CreateAccountException(
						AccountService.ERR_EXISTS);
			}
			service.createAccountAlias(req.aliasName, req.password,
					req.accountID, req.nickName);
			tx.commit();
			session.send(Async.invokeOk(serial));
			
			log.info("ID[" + req.accountID + "]"
					+ "Name[" + req.aliasName + "]Password["
					+ "***" + "]NickName[" + req.nickName + "]"
					+ "CreateAliasOK");
		}
		catch (CreateAccountException ex)
		{
			log.info("ID[" + req.accountID + "]"
					+ "Name[" + req.aliasName + "]Password["
					+ "***" + "]NickName[" + req.nickName + "]"
					+ "CreateAliasFail:"+ ex.getCode());
			tx.rollback();
			error(session, serial, ex.getCode());
		}
		catch (Exception e)
		{
			log.error(e, e);
			tx.rollback();
			error(session, serial, AccountService.ERR_GENERIC);
		}
	}

	/**
	 * 删除账户别名
	 */
	protected void deleteAccountAlias(int serial, DefaultSession session,
			SessionCmd cmd)
	{
		Source source = checkSource(session);
		if (source == null)
		{
			return;
		}
		DeleteAccountAlias req = new DeleteAccountAlias();
		req.readFrom(cmd);

		log.info("ID[" + req.accountID + "]"
				+ "Name[" + req.aliasName + "]Password["
				+ "***" + "]DeleteAliasTry");
		Transaction tx = sf.getCurrentSession().beginTransaction();
		try
		{
			// The service checks the alias password against the account. Any BaseAccountException
			// code is passed back to the caller.
			service.deleteAccountAlias(req.aliasName, req.password,
					req.accountID);
			tx.commit();
			session.send(Async.invokeOk(serial));
			
			log.info("ID[" + req.accountID + "]"
					+ "Name[" + req.aliasName + "]Password["
					+ "***" + "]DeleteAliasOK");
		}
		catch (BaseAccountException ex)
		{
			log.info("ID[" + req.accountID + "]"
					+ "Name[" + req.aliasName + "]Password["
					+ "***" + "]DeleteAliasFail:"+ex.getCode());
			tx.rollback();
			error(session, serial, ex.getCode());
		}
		catch (Exception e)
		{
			log.error(e, e);
			tx.rollback();
			error(session, serial, AccountService.ERR_GENERIC);
		}
	}
	//获得ip和端口
	public static String getServerIpandProt(String serverid)
	{
		// The request goes to the first session in the Vector. With no sessions, or a null first
		// entry, the method returns "".
		if(sessions.size()==0)return "";
		DefaultSession session = sessions.get(0);
		if(session==null)return "";
		ServerIpInfoReq req = new ServerIpInfoReq();
		req.info = serverid;
		// answer is a one-element array so that the anonymous Callback can write to it. The method
		// returns answer[0] as it stands when call returns; fail, failMsg and timeout all set it
		// to "".
		final String[] answer = { "" };
		session.call(Async.invoker(req), new Callback(){
			public void ok(Session asession, SessionCmd cmd) {
				ServerIpinfoResult result = new ServerIpinfoResult();
				result.readFrom(cmd);
				answer[0] = result.info;
			}
			public void fail(Session asession, SessionCmd cmd) {
				answer[0] = "";
			}
			public void timeout(Session asession, int serial) {
				answer[0] = "";
			}
			public void failMsg(Session asession, SessionCmd cmd) {
				answer[0] = "";
			}
		});
		return answer[0];
	}
	/**
	 * 查询账户别名
	 */
	protected void queryAccountAlias(int serial, DefaultSession session,
			SessionCmd cmd)
	{
		Source source = checkSource(session);
		if (source == null)
		{
			return;
		}
		QueryAccountAlias req = new QueryAccountAlias();
		req.readFrom(cmd);

		log.info("ID[" + req.accountID + "]"+ "QueryAliasTry");
		Transaction tx = sf.getCurrentSession().beginTransaction();
		try
		{
			List<AccountAlias> list = service.queryAccountAlias(req.accountID);
			tx.commit();
			
			QueryAccountAliasResult resp = new QueryAccountAliasResult();
			resp.apiVersion = 0;
			resp.accountID = req.accountID;
			// The three arrays run in parallel: index i in each holds the name, decrypted password
			// and nickname of the same alias.
			resp.aliasNames = new String[list.size()];
			resp.aliasPass = new String[list.size()];
			resp.aliasNickNames = new String[list.size()];
			StringBuilder names = new StringBuilder();
			for (int i = 0; i < list.size(); i++)
			{
				resp.aliasNames[i] = list.get(i).getName();
				resp.aliasPass[i] = list.get(i).getPasswordDec();
				resp.aliasNickNames[i] = list.get(i).getNickName();
				if(names.length() > 0)
					names.append(",");
				names.append(resp.aliasNames[i]);
			}
			session.send(Async.invokeOk(serial, resp));
			
			log.info("ID[" + req.accountID + "]"+ "NAMES["+ names.toString() + "]"+ "QueryAliasOK");
		}
		catch (Exception e)
		{
			log.info("ID[" + req.accountID + "]"+ "QueryAliasFail");
			log.error(e, e);
			tx.rollback();
			error(session, serial, AccountService.ERR_GENERIC);
		}
	}
	
	/**
	 * 通过账户别名名称进行查询
	 */
	protected void queryAliasName(int serial, DefaultSession session,
			SessionCmd cmd)
	{
		Source source = checkSource(session);
		if (source == null)
		{
			return;
		}
		QueryAliasName req = new QueryAliasName();
		req.readFrom(cmd);

		Transaction tx = sf.getCurrentSession().beginTransaction();
		try
		{
			QueryAliasNameResult resp = new QueryAliasNameResult();
			resp.apiVersion = 0;
			resp.aliasName = req.aliasName;
			AccountAlias alias = service.getAccountAliasByName(req.aliasName);
			AccountEntity ae = null;
			if (alias != null)
			{
				// When the stored nickname differs from the one in the request, the stored one is
				// updated inside the same transaction before the account lookup.
				if (!alias.getNickName().equals(req.nickName))
				{
					alias.setNickName(req.nickName);
					service.updateAccountAlias(alias);
				}
				ae = service.getAccountEntity(req.aliasName);
			}
			tx.commit();
			
			// binded is true only when the alias exists, it resolves to an account, and the
			// request password matches the alias's stored password under PasswordCipher. Otherwise
			// only aliasName and binded=false are returned.
			if (ae != null && PasswordCipher.verifyPassword(alias.getPassword(), req.password))
			{
				resp.binded =  true;
				resp.accountID = ae.getId();
				resp.accountName = ae.getName();
				resp.accountPass = ae.getPasswordDec();
			}
			else
			{
				resp.binded =  false;
			}
			session.send(Async.invokeOk(serial, resp));
		}
		catch (Exception e)
		{
			log.error(e, e);
			tx.rollback();
			error(session, serial, AccountService.ERR_GENERIC);
		}
	}

	protected void unbindPhone(int serial, DefaultSession session,SessionCmd cmd){
		Source source = checkSource(session);
		if (source == null)
			return;
		UnBindPhone req = new UnBindPhone();
		req.readFrom(cmd);
		// The phone number itself is the alias name. The alias is deleted using its own stored
		// decrypted password, and then the account's phone is cleared.
		String name = req.phone;
		Transaction tx = 	sf.getCurrentSession().beginTransaction();
		AccountAlias alias = service.getAccountAliasByName(name);
		UnBindPhoneResult resp = new UnBindPhoneResult();
		resp.apiVersion = 0;
		resp.phone = req.phone;
		log.info(new StringBuilder("[unbindPhone]")
				.append("phone[").append(req.phone).append("]")
				.append("Try"));
				if(alias!=null){
					try{
						service.deleteAccountAlias(
								alias.getName(), 
								alias.getPasswordDec(), 
								alias.getAccountID());
						service.clearAccountPhone(alias.getAccountID());
						resp.accId = alias.getAccountID();
						tx.commit();
						log.info(new StringBuilder("[unbindPhone]")
								.append("phone[").append(req.phone).append("]")
								.append("accId[").append(alias.getAccountID()).append("]")
								.append("Ok"));
					}catch(BaseAccountException e){
						e.printStackTrace();
						tx.rollback();
						error(session, serial, e.getCode());
						return;
					}
				}else{
					// A phone with no alias still commits and answers ok, with accId left at its
					// default.
					tx.commit();
					log.info("[unbindPhone]alias is null!");
				}
				session.send(Async.invokeOk(serial,resp));
	}
	
	/**
	 * Builds and saves one purchase record. Its money field is the total taken from the
	 * BalanceDetail that decBalance filled in.
	 */
	private void logBuy(int accountId, String partition, int price, int playerId, String playerName, int playerLevel, int itemId, String itemName, String extraInfo, int itemCount, BalanceDetail consumeDetail)
	{
		com.xy.server.account.bean.Buy buy = new com.xy.server.account.bean.Buy();
		buy.setAccountId(accountId);
		buy.setPartition(partition);
		buy.setPrice(price);
		buy.setPlayerId(playerId);
		buy.setPlayerName(playerName);
		buy.setPlayerLevel(playerLevel);
		buy.setItemId(itemId);
		buy.setItemname(itemName);
		buy.setExraInfo(extraInfo);
		buy.setBuyTime(new Date());
		buy.setItemCount(itemCount);
		buy.setMoney(consumeDetail.getTotalMoney());
		buy.setDetail(consumeDetail);
		service.saveBuy(buy);
	}
	
	/**
	 * Splits at the second '-'. "1.0" gives ["1.0", ""], "1.0-2" gives ["1.0-2", ""], and
	 * "1.0-2-abc" gives ["1.0-2", "abc"].
	 */
	public static String[] parseVersion(String version) {
		int pos1 = version.indexOf('-');
		if (pos1 == -1) {
			return new String[] { version, "" };
		}
		int pos2 = version.indexOf('-', pos1 + 1);
		if (pos2 == -1) {
			return new String[] { version, "" };
		}
		return new String[] { version.substring(0, pos2),
				version.substring(pos2 + 1) };
	}

	
	protected void GmChargeFee(int serial, DefaultSession  session,SessionCmd cmd){
		Source source = checkSource(session);
		if (source == null)
			return;
		Gmcharge msg = new Gmcharge();
		msg.readFrom(cmd);
		Transaction tx = 	sf.getCurrentSession().beginTransaction();
		log.info("GmChargeNewFee");
		Fee fee = null;
		// Any exception from newFee is rolled back without logging. fee then stays null, and the
		// reply is a bare fail.
		try{
			fee =service.newFee(msg.accountID,msg.amount,msg.channel,msg.partition,msg.money,msg.currency,msg.channelCode,msg.name,msg.lv,msg.job,msg.roleId, msg.gameversion);
			tx.commit();
		}catch(Exception e){
			tx.rollback();
		}
		if(fee == null){
			session.send(Async.invokeFail(serial));
		}else{
			// On success the request message is echoed back unchanged.
			session.send(Async.invokeOk(serial,msg));
		}
	}
	
	public static String getBalancePartition(String partition)
	{
		// Null or empty maps to "". Otherwise the first mapping row whose prefix starts the
		// partition wins, so row order matters: with {"s1","A"} first, "s12" maps to "A". A
		// partition with no match, or a null mapping, is returned unchanged.
		if(partition == null || "".equals(partition))
		{
			return "";
		}
		if(partitionMapping != null)
		{
			for(int i = 0; i < partitionMapping.length; i++)
			{
				if(partition.startsWith(partitionMapping[i][0]))
					return partitionMapping[i][1];
			}
		}
		return partition;
	}
}
