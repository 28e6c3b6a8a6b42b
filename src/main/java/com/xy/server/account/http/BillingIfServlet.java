/*
 * Answers the billing server. doGet opens a transaction on the current Hibernate session, except
 * for the login check. answer dispatches on cmd to AccountService, ShareCodeService, FeeDAO,
 * BuyDAO or AccountServerStub. The text is written only after the commit succeeds. Helpers parse
 * integer and millisecond parameters and format results. Any exception (a missing or unknown cmd,
 * a bad number, a service failure) rolls back and answers 500 with no body.
 */
package com.xy.server.account.http;

import com.xy.db.hibernateDAO.HibernateUtil;
import com.xy.server.account.AccountEntity;
import com.xy.server.account.AccountServerStub;
import com.xy.server.account.AccountService;
import com.xy.server.account.ShareCodeService;
import com.xy.server.account.bean.Balance;
import com.xy.server.account.bean.Buy;
import com.xy.server.account.dao.BuyDAO;
import com.xy.server.account.dao.FeeDAO;
import com.xy.server.account.util.Const;

import java.io.IOException;
import java.util.Date;
import java.util.List;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.hibernate.SessionFactory;
import org.hibernate.Transaction;

/**
 * /billing_if: the billing server's calls on the account server, one cmd per request
 * (billing Server.requestBilling). The answer is one line: "1" for success, figures separated by
 * "," (or rows by "|" and fields by tab), an Account or Fee through Const.objectToString, an empty
 * line where nothing is found. A failure answers HTTP 500, which the caller takes as failure.
 */
public class BillingIfServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;
	private static final Logger log = Logger.getLogger(BillingIfServlet.class);

	/**
	 * Obtained once per servlet; doGet begins and commits each request's transaction on its
	 * current session.
	 */
	private final SessionFactory sf = HibernateUtil.getSessionFactory();
	private final AccountService service;
	private final ShareCodeService shareCodeService;

	/**
	 * There is no no-arg constructor, so the servlet is registered as a built instance rather than
	 * created by the container.
	 */
	public BillingIfServlet(AccountService service, ShareCodeService shareCodeService) {
		this.service = service;
		this.shareCodeService = shareCodeService;
	}

	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		String cmd = req.getParameter("cmd");
		// checkLogin begins its own transaction
		Transaction tx = "cqCheckAccLogin".equals(cmd) ? null : sf.getCurrentSession().beginTransaction();
		String answer;
		try {
			// The commit happens before anything is written. A failing commit lands in the catch,
			// so the caller never sees a success line for work that was not committed.
			answer = answer(cmd, req);
			if (tx != null)
				tx.commit();
		} catch (Exception e) {
			log.error("[BILLING_IF]cmd[" + cmd + "]fail", e);
			// isActive guards against a transaction that the failed commit already ended.
			if (tx != null && tx.isActive())
				tx.rollback();
			resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			return;
		}
		resp.setContentType("text/plain;charset=UTF-8");
		// Every answer gets a trailing newline, so an empty answer is a lone "\n".
		resp.getWriter().write(answer + "\n");
	}

	private String answer(String cmd, HttpServletRequest req) throws Exception {
		// A missing cmd makes this switch on a null String throw NullPointerException, which doGet
		// turns into 500.
		switch (cmd) {
		case "cqCheckAccLogin":
			// A null AccountEntity answers an empty line; otherwise only its Account is
			// serialized.
			return account(service.checkLogin(req.getParameter("type"), req.getParameter("uname"), req.getParameter("pwd"),
					req.getParameter("token"), req.getParameter("model"), req.getParameter("version")));
		case "cqChenckcode":
			return String.valueOf(shareCodeService.checkCode(num(req, "userid"), req.getParameter("code")));
		case "wxgetcode":
			return shareCodeService.getWxCode(req.getParameter("openid"));
		case "fulfillOrder":
			// A boolean result becomes "1" or "0", while a failure inside the call becomes 500.
			return ok(service.fulfillOrder(num(req, "feeID")));
		case "fulfillOrderB":
			return ok(service.fulfillOrderB(num(req, "feeID")));
		case "findAccount":
			return account(service.getAccountEntity(num(req, "id")));
		case "findAccountByName":
			return account(service.getAccountEntity(req.getParameter("name")));
		case "modifyPassword":
			service.setPassword(num(req, "id"), req.getParameter("password"));
			return "1";
		case "findFee":
			// A null Fee serializes to an empty line, since objectToString returns "" for null.
			return Const.objectToString(service.findFee(num(req, "id")));
		case "newFeeByID":
			return Const.objectToString(service.newFee(num(req, "accountID"), num(req, "amount"), req.getParameter("channel"),
					req.getParameter("partition"), num(req, "money"), req.getParameter("currency"), req.getParameter("channelCode"),
					req.getParameter("name"), req.getParameter("lv"), req.getParameter("job"), req.getParameter("roleId"),
					req.getParameter("gameversion")));
		case "newFinishedFee":
			return Const.objectToString(service.newFinishedFee(num(req, "accountID"), num(req, "amount"), req.getParameter("channel"),
					req.getParameter("partition"), num(req, "money"), req.getParameter("currency")));
		case "logBuy":
			// The Buy is built here from request parameters; detail is never set, so it is saved
			// as null.
			Buy buy = new Buy();
			buy.setAccountId(num(req, "accountID"));
			buy.setPartition(req.getParameter("partition"));
			buy.setPrice(num(req, "price"));
			buy.setPlayerId(num(req, "playerId"));
			buy.setPlayerName(req.getParameter("playerName"));
			buy.setPlayerLevel(num(req, "playerLevel"));
			buy.setItemId(num(req, "itemId"));
			buy.setItemname(req.getParameter("itemName"));
			buy.setExraInfo(req.getParameter("extraInfo"));
			buy.setItemCount(num(req, "itemCount"));
			// An integer parameter is widened to the double field, e.g. "30" gives 30.0.
			buy.setMoney(num(req, "money"));
			buy.setBuyTime(new Date());
			service.saveBuy(buy);
			return "1";
		case "getAccountChargeInfo":
			// Dates arrive as epoch milliseconds; the three ints come back comma-separated, e.g.
			// {2, 600, 41} gives "2,600,41".
			int[] info = new FeeDAO().getAccountChargeInfo(num(req, "accountID"), date(req, "from"), date(req, "to"),
					num(req, "maxFeeID"), req.getParameter("partition"));
			return info[0] + "," + info[1] + "," + info[2];
		case "forceRename":
			service.forceRename(req.getParameter("oldName"), req.getParameter("newName"), req.getParameter("newPass"));
			return "1";
		case "getPartitionChargeSum":
			// Each String[] row becomes tab-joined fields, and rows are joined with "|".
			return rows(new FeeDAO().getPartitionChargeSum(num(req, "id"), date(req, "startTime"), date(req, "endTime"),
					req.getParameter("partitionPrefix")));
		case "getChargeStatistics":
			return rows(new FeeDAO().getChargeStatistics(date(req, "startTime"), date(req, "endTime"),
					req.getParameter("partitionPrefix"), num(req, "maxCount")));
		case "getConsumeStatistics":
			return rows(new BuyDAO().getConsumeStatistics(date(req, "startTime"), date(req, "endTime"),
					req.getParameter("partitionPrefix"), num(req, "maxCount")));
		case "transferABalance":
			service.transferABalance(num(req, "accountID"), req.getParameter("fromPartition"), req.getParameter("toPartition"),
					num(req, "amount"));
			return "1";
		case "modifyChannel":
			service.modifyChannel(num(req, "accountID"), req.getParameter("channel"));
			return "1";
		case "changeAccountStatus":
			service.changeStatus(num(req, "accountID"), num(req, "status"), req.getParameter("cause"), num(req, "bantime"));
			return "1";
		case "getPartitionBalance":
			Balance b = service.getPartitionBalance(num(req, "accountID"), req.getParameter("partition"));
			// Two figures, e.g. value 100 and B balance 20 give "100,20"; no balance row gives an
			// empty line.
			return b == null ? "" : b.getValue() + "," + b.getBBalance();
		case "deleteAccountAlias":
			service.deleteAccountAlias(num(req, "accountID"), req.getParameter("aliasName"));
			return "1";
		case "transferAccountAlias":
			service.transferAccountAlias(num(req, "accountID"), req.getParameter("aliasName"), num(req, "newAccountID"));
			return "1";
		case "requestServeriPPort":
			String ipPort = AccountServerStub.getServerIpandProt(req.getParameter("ServerId_GameVersion"));
			// No known address for that id answers an empty line rather than "null".
			return ipPort == null ? "" : ipPort;
		default:
			// Reaches doGet's catch, so an unknown cmd answers 500.
			throw new IllegalArgumentException("unknown cmd");
		}
	}

	private static String ok(boolean done) {
		return done ? "1" : "0";
	}

	private static String account(AccountEntity ae) throws IOException {
		return ae == null ? "" : Const.objectToString(ae.getAccount());
	}

	/**
	 * A missing parameter makes parseInt(null) throw NumberFormatException, and so a 500.
	 */
	private static int num(HttpServletRequest req, String name) {
		return Integer.parseInt(req.getParameter(name));
	}

	/**
	 * Milliseconds since the epoch, e.g. "0" is 1970-01-01T00:00Z.
	 */
	private static Date date(HttpServletRequest req, String name) {
		return new Date(Long.parseLong(req.getParameter(name)));
	}

	/**
	 * For rows {"a","1"} and {"b","2"} the result is "a\t1|b\t2"; an empty list gives "".
	 */
	private static String rows(List<String[]> list) {
		StringBuilder sb = new StringBuilder();
		for (String[] row : list) {
			if (sb.length() > 0)
				sb.append('|');
			sb.append(String.join("\t", row));
		}
		return sb.toString();
	}
}
