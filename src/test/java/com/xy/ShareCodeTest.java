package com.xy;

import static com.xy.BillingServerTest.call;
import static com.xy.BillingServerTest.get;
import static com.xy.BillingServerTest.name;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.xy.db.hibernateDAO.HibernateUtil;
import com.xy.server.account.dao.ShareCodeDAO;
import com.xy.server.billing.cooppay.wxpay.XmlUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.hibernate.Session;
import org.hibernate.Transaction;
import org.junit.Test;

/**
 * A gift code of giftCode.json handed out by /wxShareCode (one per openid) and redeemed by
 * /ChenckShareCode; once every code is handed out, /wxShareCode answers that they are gone.
 */
public class ShareCodeTest {

	@Test
	public void giftCodeHandedOutAndRedeemedOnce() throws Exception {
		// This class has no @BeforeClass, so the servers are started here.
		BillingServers.start();
		String openid = "openid" + name();
		String code = wxCode(openid);
		List<String> codes = new ArrayList<String>(Arrays.asList(code));
		try {
			assertTrue(code, code.matches("A1GIFT\\d+"));
			// The same openid gets the same code back.
			assertEquals(code, wxCode(openid));
			// A fresh number used as the user id; "bt" is cut off.
			int userid = Integer.parseInt(name().substring(2));
			String check = "/ChenckShareCode?userid=" + userid + "&code=";
			// 1 means an unknown code, 0 a redemption, 2 a code already redeemed.
			assertEquals("1", get(check + "NOSUCHCODE"));
			assertEquals("0", get(check + code));
			assertEquals("2", get(check + code));
			// the redeemed code's first two characters are the user's ptid
			Transaction tx = HibernateUtil.getSessionFactory().getCurrentSession().beginTransaction();
			try {
				assertArrayEquals(new String[] { "A1" }, new ShareCodeDAO().getShareCodeByUserid(userid));
			} finally {
				tx.commit();
			}
			// Each new openid draws a code until the answer changes to the "gone" text; every code
			// is kept for the cleanup below.
			for (String next; !(next = wxCode(openid + "_" + codes.size())).equals("已经兑换完了"); codes.add(next))
				assertTrue(next, next.matches("A1GIFT\\d+"));
		} finally {
			// giftCode.json holds ten codes: give these back for later runs
			Session s = HibernateUtil.getSessionFactory().getCurrentSession();
			Transaction tx = s.beginTransaction();
			for (String entity : new String[] { "ShareCode", "WxShareCode" })
				s.createQuery("delete from " + entity + " where code in (:codes)").setParameterList("codes", codes).executeUpdate();
			tx.commit();
		}
	}

	private static String wxCode(String openid) throws Exception {
		String xml = call(BillingServers.BILLING + "/wxShareCode", null, "<xml><FromUserName><![CDATA[" + openid + "]]></FromUserName></xml>");
		return XmlUtil.xmlToMap(xml).get("Content");
	}
}
