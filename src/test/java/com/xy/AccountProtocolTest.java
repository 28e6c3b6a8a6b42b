/*
 * Exercises the account server's text protocol end to end. Each test sends one command line
 * through the shared game-server stub and checks the one-line answer with exact strings or regular
 * expressions. A second raw connection, opened once in start, appends each pushed notification to
 * heard. Tests build fresh accounts with name() and register(), so each works on its own data. has
 * asserts a pattern and hands the answer back for chaining, and field extracts one name=value
 * token.
 */
package com.xy;

import static com.xy.BillingServerTest.PW;
import static com.xy.BillingServerTest.await;
import static com.xy.BillingServerTest.name;
import static com.xy.BillingServerTest.register;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.xy.account.protocol.AccountStatusNotify;
import com.xy.account.protocol.BalanceChange;
import com.xy.account.protocol.ForceRenameNotify;
import com.xy.db.hibernateDAO.HibernateUtil;
import com.xy.net.call.DefaultSessionCmdHandler;
import com.xy.net.tcp.DefaultSession;
import com.xy.net.tcp.Session;
import com.xy.net.tcp.SessionCmd;
import com.xy.server.account.bean.LoginInfo;
import com.xy.server.account.dao.LoginInfoDAO;
import com.xy.stubs.GameServerStub;

import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.hibernate.Transaction;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The account server's TCP jobs, sent by the game-server stand-in logged in as game1 (TestServers);
 * a second connection hears the broadcasts.
 */
public class AccountProtocolTest {

	/** Broadcasts heard on the second connection, as "messageId accountID=N". */
	private static final List<String> heard = new CopyOnWriteArrayList<String>();

	@BeforeClass
	public static void start() throws Exception {
		TestServers.gameServer();
		// not logged in: the account server broadcasts to every connection
		new DefaultSession(new Socket("127.0.0.1", 7001), new DefaultSessionCmdHandler() {
			// The first int of each notification is skipped and the second recorded as the account
			// id, giving entries like "<message id> accountID=42" that the tests match with await.
			protected void notified(Session s, int messageId, SessionCmd cmd) {
				cmd.readInt();
				heard.add(messageId + " accountID=" + cmd.readInt());
			}
		}).start(null);
	}

	private static String send(String line) {
		return TestServers.gameServer().send(line);
	}

	/** Asserts that regex is found in answer; returns the answer. */
	private static String has(String answer, String regex) {
		assertTrue(answer, Pattern.compile(regex).matcher(answer).find());
		return answer;
	}

	private static String field(String answer, String name) {
		// The leading space keeps the first token of the answer from matching, and \S* takes the
		// value up to the next space, possibly empty: field("ok R accountID=7 name=a",
		// "accountID") gives "7".
		Matcher m = Pattern.compile(" " + name + "=(\\S*)").matcher(answer);
		assertTrue(answer, m.find());
		return m.group(1);
	}

	@Test
	public void serverLoginRightAndWrongPassword() {
		has(send("AccountVerify accName=nobody accPass=x"), "^fail$"); // answered: game1 is logged in
		try {
			// Logging in with a wrong password must throw from the constructor; reaching fail()
			// means the stub was accepted.
			new GameServerStub("127.0.0.1", 7001, "game1", "wrong", 7101);
			fail();
		} catch (Exception e) {
			assertEquals("server login failed: fail incorrect password", e.getMessage());
		}
	}

	@Test
	public void accountLoginGuestAndBannedSerial() {
		String name = name();
		int id = register(name);
		has(send("AccountLogin name=" + name + " password=" + PW + " partition=mix_1"),
				"^ok AccountLoginResult apiVersion=0 accountID=" + id + " name=" + name + " .* balancePartition=mix ");
		assertEquals("fail 3", send("AccountLogin name=" + name + " password=wrong"));
		// A name with the qq: prefix and no password logs in as a guest account, and the repeat
		// below must come back with the same account id.
		String guest = send("AccountLogin name=qq:" + name);
		has(guest, "^ok .* name=\u6e38\u5ba2");
		assertEquals(field(guest, "accountID"), field(send("AccountLogin name=qq:" + name), "accountID"));
		// This version string carries a serial the server is expected to refuse with code 206.
		assertEquals("fail 206", send("AccountLogin name=" + name + " password=" + PW + " version=1.0-1-BANNED-SERIAL-0001"));
	}

	@Test
	public void registerAndRefusedName() {
		String name = name();
		has(send("AccountRegister name=" + name + " password=" + PW), "^ok AccountRegisterResult .* name=" + name + " password=" + PW);
		assertEquals("fail 103", send("AccountRegister name=12345 password=" + PW));
	}

	@Test
	public void addBalanceThenBuy() throws Exception {
		String name = name();
		int id = register(name);
		has(send("AddBalance uniqueID=a" + name + " accountID=" + id + " amount=1000 partition=mix_1 money=10 reason=PAY currency=CNY"),
				"^ok AddBalanceResult .* amount=1000 balancePartition=mix balance=1000 ");
		// The AddBalance must also push a BalanceChange for this account to the listening
		// connection.
		await(heard, "^" + BalanceChange.ID + " accountID=" + id + "$");
		String buy = "Buy uniqueID=b" + name + " accountID=" + id + " partition=mix_1 amount=300 playerID=1 itemID=2 itemCount=1";
		String first = has(send(buy), "^ok BuyResult .* balancePartition=mix amount=300 balance=700 ");
		// Repeating the same uniqueID must return the identical answer, still balance=700, so the
		// purchase is not charged twice. The 5000 buy below exceeds the 700 left and fails with 5.
		assertEquals(first, send(buy));
		assertEquals("fail 5", send("Buy uniqueID=c" + name + " accountID=" + id + " partition=mix_1 amount=5000"));
	}

	@Test
	public void gmChargeFee() {
		int id = register(name());
		has(send("Gmcharge accountID=" + id + " amount=100 channel=GM partition=mix_1 money=1 currency=CNY roleId=7"),
				"^ok Gmcharge accountID=" + id + " amount=100 ");
		assertEquals("fail", send("Gmcharge accountID=0 amount=100"));
	}

	@Test
	public void logoutReleasesTheLogin() {
		String name = name();
		int id = register(name);
		has(send("AccountLogin name=" + name + " password=" + PW), "^ok ");
		assertEquals("game1", loginInfo(id).getServiceId());
		assertEquals("timeout", send("AccountLogout accountID=" + id)); // no answer either way
		// After the logout the login record still exists but no longer names a serving game
		// server.
		assertEquals(null, loginInfo(id).getServiceId());
	}

	/**
	 * Reads through the current session inside its own transaction, committing in finally so the
	 * transaction is closed even if the lookup throws.
	 */
	private static LoginInfo loginInfo(int id) {
		Transaction tx = HibernateUtil.getSessionFactory().getCurrentSession().beginTransaction();
		try {
			return new LoginInfoDAO().findById(id, false);
		} finally {
			tx.commit();
		}
	}

	@Test
	public void serverAddressQueryAnswersOnTheFirstCall() throws Exception {
		assertEquals("127.0.0.1:7100", TestServers.httpGet(TestServers.ACCOUNT_HTTP + "/billing_if?cmd=requestServeriPPort&ServerId_GameVersion=game1"));
	}

	@Test
	public void passwords() {
		String name = name();
		int id = register(name);
		// After pw2 replaces PW, the next change that still quotes PW fails with code 3.
		// UpdatePassword then works by account name, and only the newest password, pw4, verifies.
		assertEquals("ok", send("ModifyPassword accountID=" + id + " oldPassword=" + PW + " newPassword=pw2"));
		assertEquals("fail 3", send("ModifyPassword accountID=" + id + " oldPassword=" + PW + " newPassword=pw3"));
		assertEquals("ok", send("UpdatePassword accountName=" + name + " oldPassword=pw2 newPassword=pw4"));
		has(send("AccountVerify accName=" + name + " accPass=pw4"), "^ok ");
		assertEquals("fail", send("AccountVerify accName=" + name + " accPass=pw2"));
	}

	@Test
	public void bindPhoneUpdatePasswordByPhoneAndUnbind() throws Exception {
		int id = register(name());
		// Swapping the first two characters of a fresh name for 13 gives a phone number that no
		// other test uses.
		String phone = "13" + name().substring(2);
		assertEquals("ok", send("PhoneNotify accountID=" + id + " phone=" + phone));
		// The test expects validCode 1234 to be accepted for this phone.
		assertEquals("ok", send("UpdatePasswordMobil phoneNo=" + phone + " validCode=1234 newPassword=pw5"));
		has(send("AccountVerify accName=" + phone + " accPass=pw5"), "^ok ");
		assertEquals("ok UnBindPhoneResult apiVersion=0 phone=" + phone + " accId=" + id, send("UnBindPhone phone=" + phone));
		assertEquals("fail", send("AccountVerify accName=" + phone + " accPass=pw5"));
		// the phone is now unknown: answered, and every worker thread answers after it
		assertEquals("ok UnBindPhoneResult apiVersion=0 phone=" + phone + " accId=0", send("UnBindPhone phone=" + phone));
		for (int i = 0; i < 20; i++)
			has(send("QueryAccountAlias accountID=" + id), "^ok ");
		// a third-party login without a password keeps its alias without one: the unbind fails and says so
		String uname = name();
		// This HTTP login with only type and uname creates the passwordless qq: alias used next.
		TestServers.httpGet(TestServers.ACCOUNT_HTTP + "/billing_if?cmd=cqCheckAccLogin&type=qq&uname=" + uname);
		assertEquals("fail 3", send("UnBindPhone phone=qq:" + uname));
	}

	@Test
	public void changeStatusNotifies() throws Exception {
		String name = name();
		int id = register(name);
		assertEquals("ok", send("ChangeAccountStatus accountID=" + id + " status=1 reason=cheat bantime=0"));
		await(TestServers.gameServer().notifications(), "^AccountStatusNotify apiVersion=0 accountID=" + id + " status=1 ");
		// With status 1 the login answer carries code 4 and the ban reason given above.
		assertEquals("failmsg 4 cheat", send("AccountLogin name=" + name + " password=" + PW));
	}

	@Test
	public void renameNotifiesTheOtherServers() throws Exception {
		String name = name();
		int id = register(name);
		String newName = name();
		// The upper-cased name must verify too, so names are matched regardless of case.
		String upper = "AccountVerify accName=" + name.toUpperCase() + " accPass=";
		has(send(upper + PW), "^ok ");
		assertEquals("ok", send("AccountRename oldName=" + name + " newName=" + newName));
		await(heard, "^" + ForceRenameNotify.ID + " accountID=" + id + "$");
		has(send("AccountVerify accName=" + newName + " accPass=" + PW), "^ok ");
		// the old name in any spelling is free, then another account's
		assertEquals("fail", send(upper + PW));
		// Registering the old name again yields a different account, and the upper-cased login
		// resolves to it.
		int other = register(name);
		has(send("AccountLogin name=" + name.toUpperCase() + " password=" + PW), " accountID=" + other + " ");
	}

	@Test
	public void aliasCreateQueryDelete() {
		int id = register(name());
		String alias = "al" + name();
		String create = "CreateAccountAlias accountID=" + id + " aliasName=" + alias + " password=apw nickName=nick";
		assertEquals("ok", send(create));
		assertEquals("fail 101", send(create));
		has(send("QueryAccountAlias accountID=" + id), " aliasNames=" + alias + " aliasPass=apw aliasNickNames=nick$");
		has(send("QueryAliasName aliasName=" + alias + " nickName=nick2 password=apw"), " binded=true accountID=" + id + " ");
		// The alias verifies with the account's password PW, not the alias password apw, in any
		// letter case.
		String upper = "AccountVerify accName=" + alias.toUpperCase() + " accPass=" + PW;
		has(send(upper), "^ok ");
		assertEquals("ok", send("DeleteAccountAlias accountID=" + id + " aliasName=" + alias + " password=apw"));
		assertEquals("fail", send(upper));
		has(send("QueryAccountAlias accountID=" + id), " aliasNames= ");
		has(send("QueryAliasName aliasName=" + alias + " password=apw"), " binded=false ");
	}

	@Test
	public void checkOrCreatePlatformAccountAndRoles() {
		String name = name();
		int id = register(name);
		String gv = "gv" + name;
		has(send("AccountCheckOrCreate loginType=0 uname=" + name + " pwd=" + PW + " gameVersion=" + gv),
				" uname=" + name + " pwd=" + PW + " .* accId=" + id + " serverIds=-1 ");
		assertEquals("fail", send("AccountCheckOrCreate loginType=0 uname=" + name + " pwd=wrong"));
		String platform = name();
		String pa = has(send("PlatformAccountCheck uname=" + platform + " pwd=" + PW), "^ok PlatformAccountCheck .* pwd=" + PW + " ");
		// For a new platform account the test expects the uname field to equal the account id.
		assertEquals(field(pa, "uname"), field(pa, "accId"));
		assertEquals("fail", send("PlatformAccountCheck uname=" + platform + " pwd=wrong"));
		String role = " gameVersion=" + gv + " accId=" + id + " roleId=" + name.substring(2) + " serverID=5 type=";
		// Role change type 2 adds server 5 to the list and type 1 removes it, taking the list back
		// to -1.
		has(send("AccountRoleChange channel=ch" + role + "2"), "^ok AccountRoleChangeResult .* serverids=5 .* uname=" + name);
		has(send("AccountRoleExistServers accId=" + id + " gameVersion=" + gv), " serverIds=5$");
		has(send("AccountRoleChange channel=ch" + role + "1"), " serverids= ");
		has(send("AccountRoleExistServers accId=" + id + " gameVersion=" + gv), " serverIds=-1$");
	}
}
