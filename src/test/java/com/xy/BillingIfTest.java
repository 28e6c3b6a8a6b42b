package com.xy;

import static com.xy.BillingServerTest.PW;
import static com.xy.BillingServerTest.name;
import static com.xy.BillingServerTest.register;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.xy.server.account.bean.Account;
import com.xy.server.account.bean.Fee;
import com.xy.server.account.util.Const;

import org.junit.BeforeClass;
import org.junit.Test;

/** The account server's /billing_if, called as the billing server does, one test per family of commands. */
public class BillingIfTest {

	@BeforeClass
	public static void start() throws Exception {
		TestServers.startAccountServer();
	}

	/** The answer line to cmd=query. */
	private static String call(String query) throws Exception {
		return TestServers.httpGet(TestServers.ACCOUNT_HTTP + "/billing_if?cmd=" + query);
	}

	private static Account account(String query) throws Exception {
		return (Account) Const.stringToObject(call(query));
	}

	@Test
	public void findAndCheckAccounts() throws Exception {
		String name = name();
		int id = register(name);
		assertEquals(name, account("findAccount&id=" + id).getName());
		assertEquals(id, account("findAccountByName&name=" + name).getId());
		assertEquals("", call("findAccountByName&name=no" + name));
		assertEquals(id, account("cqCheckAccLogin&type=0&uname=" + name + "&pwd=" + PW).getId());
		assertEquals("", call("cqCheckAccLogin&type=0&uname=" + name + "&pwd=wrong"));
	}

	@Test
	public void feesAndBalances() throws Exception {
		int id = register(name());
		Fee fee = (Fee) Const.stringToObject(call("newFeeByID&accountID=" + id
				+ "&amount=500&channel=BI&partition=mix_1&money=5&currency=CNY&roleId=1&name=r&lv=1&job=1&gameversion=1"));
		assertFalse(fee.isCharged());
		assertEquals("1", call("fulfillOrder&feeID=" + fee.getId()));
		assertEquals("0", call("fulfillOrder&feeID=" + fee.getId()));
		assertTrue(((Fee) Const.stringToObject(call("findFee&id=" + fee.getId()))).isCharged());
		Fee feeB = (Fee) Const.stringToObject(call("newFeeByID&accountID=" + id + "&amount=70&channel=BI&partition=mix_2&money=0"));
		assertEquals("1", call("fulfillOrderB&feeID=" + feeB.getId()));
		assertEquals("500,70", call("getPartitionBalance&accountID=" + id + "&partition=mix_3"));
		assertEquals("1", call("transferABalance&accountID=" + id + "&fromPartition=mix_1&toPartition=p2&amount=200"));
		assertEquals("200,0", call("getPartitionBalance&accountID=" + id + "&partition=p2"));
		assertEquals("HTTP 500", call("transferABalance&accountID=" + id + "&fromPartition=mix_1&toPartition=p2&amount=999"));
	}

	@Test
	public void passwordAndStatus() throws Exception {
		String name = name();
		int id = register(name);
		assertEquals("1", call("modifyPassword&id=" + id + "&password=gm1234"));
		assertEquals(id, account("cqCheckAccLogin&uname=" + name + "&pwd=gm1234").getId());
		assertEquals("1", call("changeAccountStatus&accountID=" + id + "&status=1&cause=gm&bantime=60"));
		assertEquals(1, account("findAccount&id=" + id).getStatus());
		assertEquals("HTTP 500", call("changeAccountStatus&accountID=0&status=1&cause=gm&bantime=60"));
	}

	@Test
	public void deleteAndTransferAliases() throws Exception {
		String uname = name();
		// an unknown type:uid login makes a guest account owning that alias
		int guest = account("cqCheckAccLogin&type=qq&uname=" + uname + "&pwd=" + PW).getId();
		int other = register(name());
		assertEquals("1", call("transferAccountAlias&accountID=" + guest + "&aliasName=qq:" + uname + "&newAccountID=" + other));
		assertEquals(other, account("findAccountByName&name=qq:" + uname).getId());
		assertEquals("1", call("deleteAccountAlias&accountID=" + other + "&aliasName=qq:" + uname));
		assertEquals("HTTP 500", call("deleteAccountAlias&accountID=" + other + "&aliasName=qq:" + uname));
	}
}
