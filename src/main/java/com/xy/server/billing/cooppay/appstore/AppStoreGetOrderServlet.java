/*
 * Decides whether an account may start an App Store purchase and, if so, returns the URL the
 * client must post its receipt to. Each request is checked in order: caller IP, account,
 * application, product, device ban, per-device and per-account purchase limits, and a rolling
 * one-day spending cap. The reply is always two plain-text lines: a status code ("0" on success,
 * "-1" to "-5" on rejection) and then either a localized message or the verify URL. Accounts on
 * the white list skip the limit checks entirely.
 */
package com.xy.server.billing.cooppay.appstore;

import com.xy.server.account.bean.Account;
import com.xy.server.billing.BillingUtils;
import com.xy.server.billing.Resources;
import com.xy.server.billing.Server;
import com.xy.server.billing.cooppay.Order_CoopPayDAO;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.URLEncoder;
import java.util.Date;
import java.util.Set;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public class AppStoreGetOrderServlet extends HttpServlet{
	private static Logger log = Logger.getLogger(AppStoreGetOrderServlet.class);
	private Server server;
	
	public AppStoreGetOrderServlet(Server server){
		this.server = server;
	}

	@Override
	public void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		String addr = BillingUtils.getRemoteAddr(request);
		// A rejected IP gets no body at all, not even a status line.
		if (!server.checkIP(addr)){
			log.warn("Possible attack from ["+addr+"] is rejected.");
			return;
		}
		// A missing or non-numeric id or gamecode makes parseInt throw before the response writer
		// is opened.
		int id = Integer.parseInt(request.getParameter("id"));
		int gameCode = Integer.parseInt(request.getParameter("gamecode"));
		String bid = request.getParameter("bid");
		String version = request.getParameter("version");
		String channel = request.getParameter("channel");
		String clientID = request.getParameter("clientid");
		if(clientID == null) clientID = "";
		String partition = request.getParameter("partition");
		if(partition == null) partition = "";
		String product = request.getParameter("product");
		String model = request.getParameter("model");
		String roleid = request.getParameter("roleid");
		
		log.info("[appstore_order]accountid["+id+"]gamecode["+gameCode+"]bid["+bid+"]version["+version+"]channel["+channel+"]clientid["+clientID+"]partition["+partition+"]product["+product+"]model["+model+"]roleid["+roleid+"]try");
		
		response.setContentType("text/plain;charset=UTF-8");
		response.setCharacterEncoding("UTF-8");
		PrintWriter out = response.getWriter();
		
		Account acc = server.findAccount(id);
		if(acc == null){
			log.info("[appstore_order]account not found");
			out.println("-1");
			out.println(Resources.getMessage("appstore.invalid_account"));
			return;
		}
		
		if(!ConstAppStore.isAppValid(bid, version)){
			log.info("[appstore_order] invalid application");
			out.println("-2");
			out.println(Resources.getMessage("appstore.forbidden"));
			return;
		}
		
		// No null check is needed here because isAppValid has already passed for the same bid and
		// version.
		ConstAppStore.Application appInfo = ConstAppStore.findApplication(bid, version);
		
		ConstAppStore.Purchase productInfo = ConstAppStore.findPurchase(bid, version, product);
		if(productInfo == null){
			log.info("[appstore_order] invalid purchase");
			out.println("-3");
			out.println(Resources.getMessage("appstore.forbidden"));
			return;
		}
		
		// Uses the same "-4" code as the purchase-limit rejection below, so the client cannot tell
		// a banned device from an exceeded limit.
		if(ConstAppStore.isForbid(clientID)){
			log.info("[appstore_order] not allow");
			out.println("-4");
			out.println(Resources.getMessage("appstore.forbidden"));
			return;
		}
		
		Order_CoopPayDAO dao = new Order_CoopPayDAO();
		
		if (!ConstAppStore.isInWhiteList(acc.getName())){
			//检查帐号和设备是否满足限制
			if(!isPurchaseAllowed(dao, clientID, acc.getId())){
				log.info("[appstore_order] not allow");
				out.println("-4");
				out.println(Resources.getMessage("appstore.forbidden"));
				return;
			}
			
			//检查此次交易后，是否达到天数限额
			if(appInfo.defaultDayLimit != -1){			
				// Start of a rolling 24-hour window; the L suffix keeps the millisecond product in
				// long arithmetic.
				Date valve = new Date(System.currentTimeMillis() - 86400*1000L);
				int chargeMoney = dao.getRecentChargeMoney("ITUNES", acc.getId(), clientID, valve);
				// The new price is added before comparing, so a purchase that would cross the cap
				// is refused. Example: limit 100, already charged 80, price 30 gives 110 > 100, so
				// "-5".
				if(chargeMoney + productInfo.price > appInfo.defaultDayLimit){
					log.info("[appstore_order] reach limit");
					out.println("-5");
					out.println(Resources.getMessage("appstore.forbidden"));
					return;
				}
			}
		}
		
		// Success returns the verify URL carrying the order context, which
		// AppStoreVerifyReceiptServlet reads back as request parameters; clientid and model are
		// URL-encoded, the other values are appended raw.
		out.println("0");
		out.println(server.getServerURL() + "/appstore_verify_receipt?gamecode="+gameCode+"&accountid="+id+"&partition="+partition+"&channel="+channel+"&clientid="+URLEncoder.encode(clientID,"UTF-8")+"&model="+URLEncoder.encode(model,"UTF-8")+"&roleid="+roleid+"&bid="+bid+"&version="+version);
		
		log.info("[appstore_order]accountid["+id+"]gamecode["+gameCode+"]bid["+bid+"]version["+version+"]channel["+channel+"]clientid["+clientID+"]partition["+partition+"]product["+product+"]model["+model+"]roleid["+roleid+"]ok");
	}

	/**
	 * 判断准供该用户/设备进行此次购买
	 */
	protected static boolean isPurchaseAllowed(Order_CoopPayDAO dao, String clientID, int accountID){
		if(ConstAppStore.accountOfDeviceLimit7d != -1){
			Set<Integer> accs = dao.getRecentChargedAccount("ITUNES", clientID, 7);
			if(!accs.contains(accountID) && accs.size() >= ConstAppStore.accountOfDeviceLimit7d) return false;
		}
		if(ConstAppStore.deviceOfAccountLimit7d != -1){
			Set<String> clients = dao.getRecentChargedClientID("ITUNES", accountID, 7);
			if(!clients.contains(clientID) && clients.size() >= ConstAppStore.deviceOfAccountLimit7d) return false;
		}
		if(ConstAppStore.accountOfDeviceLimit90d != -1){
			Set<Integer> accs = dao.getRecentChargedAccount("ITUNES", clientID, 90);
			if(!accs.contains(accountID) && accs.size() >= ConstAppStore.accountOfDeviceLimit90d) return false;
		}
		if(ConstAppStore.deviceOfAccountLimit90d != -1){
			Set<String> clients = dao.getRecentChargedClientID("ITUNES", accountID, 90);
			if(!clients.contains(clientID) && clients.size() >= ConstAppStore.deviceOfAccountLimit90d) return false;
		}
		return true;
	}
}
