/*
 * Receives Alipay payment notifications over HTTP and credits the paid amount to a game account.
 * service collects the request parameters into a map, and proceeds only for TRADE_SUCCESS
 * notifications whose RSA2 signature checks out against the embedded public key. It then unpacks
 * role data from the underscore-separated body and routing data from out_trade_no, and finds the
 * account through the shared Server. Under a class-wide lock it records an Order_CoopPay row,
 * charges through the Server and sends a ChargeNotifyManager notice. It writes "success" only
 * after a charge or for an already-recorded trade_no.
 */
package com.xy.server.billing.cooppay.ALiPay;

import com.xy.server.account.bean.Account;
import com.xy.server.account.util.RedisDatabase;
import com.xy.server.billing.ChargeResult;
import com.xy.server.billing.Server;
import com.xy.server.billing.cooppay.Order_CoopPay;
import com.xy.server.billing.cooppay.Order_CoopPayDAO;
import com.xy.server.billing.notify.ChargeNotifyManager;
import com.xy.util.WxpayUtils;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.PropertiesConfiguration;
import org.apache.log4j.Logger;

public class AliPayCall extends HttpServlet {
	static private Logger log = Logger.getLogger(AliPayCall.class);
	/**
	 * RSA public key that every notification signature is verified against before any field is
	 * trusted.
	 */
	public static final String publicKey = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAjCkbhZcy1joWAaj1HtirhJE/xZZkznmSIHnNMWacOJkA2XyFlECwpC3FNIRCb9+dRf+bJ0RBY51JHrZCTOkv9dKhuQVoTGJ4VEOhM8iRfweUuUqJUcpakWiMVhM6jekmVYq2Pehiu/Bwi3nBwK9OUQAyrppRfAn9hIec2zNPt3EXSa2RGp8sEvNnNUhnZ/5paAeC3ZfxkS3O6oNPZn9iRS8eHLIpnEQoGDEO4J201h+tJBwt5AflSZ4N3MBgNWJsduM5v+81H5q5kaLK0wlm5ztyWUroHP3iFFVAzgl9GPM8/OSvFoq6YAYmgkFj50TjJL7IjxWgKQWG+iAEcNbJWwIDAQAB";
	private static final long serialVersionUID = -6449415964609687171L;

	/**
	 * Supplies account lookup and the charge call, so each servlet instance must be built with a
	 * live Server.
	 */
	private Server server;

	public AliPayCall(Server server) {
		super();
		this.server = server;
	}

	public void service(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		// Every parameter except sign and sign_type goes into the map, and repeated values are
		// joined with commas, so a=["x","y"] becomes "x,y".
		Map<String, String> signMap = new HashMap<String, String>();
		Map requestParams = request.getParameterMap();
		for (Iterator iter = requestParams.keySet().iterator(); iter.hasNext();) {
			String name = (String) iter.next();
			if (name.equals("sign") || name.equals("sign_type")) {
				continue;
			}
			String[] values = (String[]) requestParams.get(name);
			String valueStr = "";
			for (int i = 0; i < values.length; i++) {
				valueStr = (i == values.length - 1) ? (valueStr + values[i])
						: (valueStr + values[i] + ",");
			}
			log.info(name + "=====>" + valueStr);

			signMap.put(name, valueStr);
		}
		String out_trade_no = request.getParameter("out_trade_no");
		log.info("out_trade_no==>" + out_trade_no);
		String trade_no = request.getParameter("trade_no");
		log.info("trade_no==>" + trade_no);
		String trade_status = request.getParameter("trade_status");
		log.info("trade_status==>" + trade_status);
		String body = request.getParameter("body");
		log.info("body==>" + body);
		String subject = request.getParameter("subject");
		log.info("subject==>" + subject);
		String passback_params = request.getParameter("passback_params");
		log.info("passback_params==>" + passback_params);
		String sign = request.getParameter("sign");
		log.info("sign==>" + sign);

		// Any status other than TRADE_SUCCESS ends the request without writing a body; a missing
		// trade_status parameter fails right here.
		if (!trade_status.equals("TRADE_SUCCESS")) {
			log.info("trade_status 失败==>" + trade_status);
			return;
		}
		String channelCode = "";
		// The signature is checked before body or out_trade_no are split, so unsigned data never
		// reaches the account or charge code.
		String singstr = WxpayUtils.createSign(signMap, false);
		if (!RSA.verifyRsa2(singstr, sign, publicKey, "UTF-8")) {
			log.info("sign==>fial" + sign);
			return;
		}
		// Body is read by underscore position: index 1 is the role name, 2 the level, 3 the job
		// and 4 the channel code; index 0 is ignored.
		String bodys[] = body.split("_");
		String name = bodys[1];
		String lv = bodys[2];
		String job = bodys[3];
		channelCode = bodys[4];
		// Positions in out_trade_no: 0 ip, 1 port, 2 partition, 3 game version, 4 account id, 5
		// role id, 6 product id; fewer than seven parts throws.
		String[] outTradeParts = out_trade_no.split("_");
		String ip = outTradeParts[0];
		String port = outTradeParts[1];
		String partition = outTradeParts[2];
		String gameversion = outTradeParts[3];
		String accountID = outTradeParts[4];
		String productId = outTradeParts[6];
		String roleid = outTradeParts[5];

		// An unknown account returns without any reply body, so nothing is charged.
		Account acc = server.findAccount(Integer.parseInt(accountID));
		if (acc == null) {
			log.info("[Aliplay_verify]orderid[" + out_trade_no + "],[accountID][" + accountID
					+ "]account not found");
			return;
		}
		boolean testOrder = false;
		try {
			// 检查重复订单
			synchronized (Order_CoopPay.class) {
				// Locking on the class serialises the duplicate check, insert and charge across
				// all threads of this JVM, so two copies of one notification cannot both pass the
				// check.
				Order_CoopPayDAO dao = new Order_CoopPayDAO();
				Order_CoopPay order = dao.getByOrderID("Ali", trade_no);
				// A trade_no already stored under partner "Ali" answers "success", the same as a
				// first delivery, without charging again.
				if (order != null) {
					log.info("[Aliplay_verify]orderid[" + trade_no + "]duplicated");
					response.getWriter().write("success");
					return;
				}

				// The row is inserted with status 0 and zero money, then filled in and set to
				// status 1 by the update after the charge.
				order = new Order_CoopPay();
				order.setPartner("Ali");
				order.setAccountID(acc.getId());
				order.setUserName(acc.getName());
				order.setCreateTime(new Date());
				order.setStatus(0);
				order.setMoney(0);
				order.setGameCode(0);
				order.setImoney(0);
				order.setChannel("Ali");
				order.setPartition(partition);
				order.setClientID("0");
				order.setModel(acc.getModel());
				order.setAppID("YOUR_ALI_APP_ID");
				order.setProductID(productId);
				dao.create(order);
				try {
					// 修改订单状态
					order.setStatus(1);
					order.setNotifyTime(new Date());
					order.setOrderID(trade_no);
					order.setCurrency("CNY");
					// Only the integer part of passback_params is used, times 100: "30.50" gives
					// 30, then 3000.
					order.setMoney(Integer.valueOf(passback_params.split("\\.")[0]) * 100);
					order.setImoney(0);// 金币数量
					// 通知加币
					ChargeResult cresult = server.charge(order.getGameCode(), order.getAccountID(),
							order.getImoney(), 0, testOrder ? 0 : order.getMoney(),
							order.getCurrency(), "Ali", order.getPartition(), channelCode,
							roleid, name, lv, job, gameversion);
					// The fee id returned by the charge is saved by the update on the next line.
					order.setFeeID(cresult.feeID);
					dao.update(order);
					log.info("[Aliplay_verify]gamecode[" + order.getGameCode() + "]accountid["
							+ order.getAccountID() + "]partition[" + order.getPartition()
							+ "]channel[" + order.getChannel() + "]tid[" + trade_no + "]product["
							+ productId + "]money[" + order.getMoney() + "]amount["
							+ order.getImoney() + "]ok");
					if (testOrder) {
						cresult.money = order.getMoney();
					}
					// The notice is keyed by "gameversion_partition" and repeats the amount
					// derivation used for the order money.
					ChargeNotifyManager.sendNotify(gameversion + "_" + partition,
							Integer.valueOf(accountID), true, "Ali", 0,
							Integer.valueOf(passback_params.split("\\.")[0]) * 100,
							0, out_trade_no, productId, "RMB", trade_no, roleid);
				} catch (Exception e) {
					log.error(e, e);
					log.info("[Aliplay_verify]orderid[" + trade_no + "]exception");
					// A failure in charge, update or notify answers HTTP 500; if it happens before
					// the update, the stored row keeps status 0.
					response.sendError(500);
					return;
				}
			}
		} catch (Exception e) {
			// Failures outside the inner block, such as in the lookup or insert, end the request
			// with no status set and no body written.
			e.printStackTrace();
			return;
		}
		PrintWriter pw = response.getWriter();
		pw.write("success");
	}

	/**
	 * Standalone routine that reads Redis settings from billing_config.properties and updates a
	 * recharge counter for fixed keys.
	 */
	public static void main(String[] args) {
		PropertiesConfiguration configuration = null;
		try {
			configuration = new PropertiesConfiguration("billing_config.properties");
		} catch (ConfigurationException e2) {
			e2.printStackTrace();
		}
		String jedisIP = configuration.getString("jedis_ip");
		int port = configuration.getInt("jedis_port");
		String password = configuration.getString("jedis_password");
		int db = configuration.getInt("jedis_db");
		RedisDatabase chargememDatabase = new RedisDatabase(jedisIP, port, password, db);
		int state = 0;
		// 判断是否存在区服,且到达充值预充值推送
		if (chargememDatabase != null) {
			// The sorted-set score is taken as state only when it is not negative; otherwise state
			// stays 0.
			if (chargememDatabase.zscore("server_type:" + 1, "26") >= 0) {
				state = (int) chargememDatabase.zscore("server_type:" + 1, "26");
			}
			// With state zero or below, field "1" of the hash is incremented, starting at "1" when
			// absent, and the whole map is written back.
			if (state <= 0) {
				Map<String, String> map = chargememDatabase
						.hgetall("rechargereinfo" + "122333" + "_" + "26");
				String oldnum = map.get("1");
				if (oldnum == null) {
					map.put("1", "1");
				} else {
					int um = Integer.valueOf(oldnum);
					map.put("1", String.valueOf((um + 1)));
				}
				chargememDatabase.hset("rechargereinfo", "122333" + "_" + "26", map);
			}
		}
	}
}
