/*
 * Verifies an App Store receipt with Apple and credits the account once for each transaction in
 * it. The receipt is first sent to the production verify URL; if Apple answers status 21007, it is
 * re-sent to the test URL and the order is marked as a test. Each returned transaction is stored
 * as an ITUNES order, charged through the server and reported to the channel. Transaction ids are
 * echoed back one per line, so the client knows which purchases it can finish.
 */
package com.xy.server.billing.cooppay.appstore;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.xy.server.account.bean.Account;
import com.xy.server.account.util.Util;
import com.xy.server.billing.ChargeResult;
import com.xy.server.billing.Server;
import com.xy.server.billing.cooppay.Order_CoopPay;
import com.xy.server.billing.cooppay.Order_CoopPayDAO;
import com.xy.server.billing.notify.ChargeNotifyManager;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.StringRequestEntity;
import org.apache.log4j.Logger;

public class AppStoreVerifyReceiptServlet extends HttpServlet{
	private static Logger log = Logger.getLogger(AppStoreVerifyReceiptServlet.class);
	private Server server;
	
	public AppStoreVerifyReceiptServlet(Server server){
		this.server = server;
	}

	@Override
	public void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		String gamecode = request.getParameter("gamecode");
		String accountid = request.getParameter("accountid");
		String partition = request.getParameter("partition");
		String channel = request.getParameter("channel");
		String clientid = request.getParameter("clientid");
		if(clientid == null) clientid = "";
		String model = request.getParameter("model");
		if(model == null) model = "";
		String roleid = request.getParameter("roleid");
		String bid = request.getParameter("bid");
		String version = request.getParameter("version");
		String receipt = request.getParameter("receipt");
		
		response.setContentType("text/plain;charset=UTF-8");
		response.setCharacterEncoding("UTF-8");
		PrintWriter out = response.getWriter();
		
		log.info("[appstore_verify]gamecode["+gamecode+"]accountid["+accountid+"]partition["+partition+"]channel["+channel+"]bid["+bid+"]version["+version+"]receipt["+Util.makeSingleLine(receipt)+"]try");
		
		List<String[]> transList = new ArrayList<String[]>();
		boolean testOrder = false;
		
		//先尝试发往商店，若返回21007，则尝试测试商店
		int result = verifyReceipt(bid, receipt, false, transList);
		// 21007 is the status the first call gets back for a test receipt. transList is still
		// empty at this point, because verifyReceipt adds transactions only when the status is 0.
		if (result == 21007) {
			// Try the sandbox
			testOrder = true;
			result = verifyReceipt(bid, receipt, true, transList);
		}
		
		if(result == -1){
			// -1 covers transport failures, non-200 replies and three failed attempts.
			response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);;
			return;
		}
		
		// Any other non-zero Apple status ends the request with an empty body.
		if(result != 0) return;
		
		Account acc = server.findAccount(Integer.parseInt(accountid));
		if(acc == null){
			log.info("[appstore_verify]account not found");
			// The ids are still echoed when the account is missing, even though nothing is
			// credited.
			for(String[] trans : transList){
				out.println(trans[2]);
			}
			return;
		}
		
		try {
			for(String[] trans : transList){
				handleTransaction(gamecode, channel, partition, clientid, model, roleid, acc, bid, version, trans, testOrder);
				
				// Ids are echoed even when handleTransaction skipped them as duplicates or unknown
				// products, because those paths return normally. If a later transaction throws,
				// the ids written before it are already in the body.
				out.println(trans[2]);
			}
		} catch (Exception e) {
			log.error(e,e);
			log.info("[appstore_verify]exception");
			response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		}
	}
	
	protected void handleTransaction(String gamecode, String channel, String partition, String clientid, String model, String roleid, 
			Account acc, String bid, String version, String[] trans, boolean testOrder) throws Exception{
		String productID = trans[0];
		int quantity = Integer.parseInt(trans[1]);
		String tid = trans[2];
		ConstAppStore.Application application = ConstAppStore.findApplication(bid, version);
		ConstAppStore.Purchase product = ConstAppStore.findPurchase(bid, version, productID);
		if(application == null || product == null){
			log.info("[appstore_verify]orderid["+tid+"]invalid product");
			return;
		}
		// The lock on this class object makes the duplicate lookup and the order creation a single
		// step for every thread in this JVM, so the same transaction id is not charged twice by
		// concurrent requests.
		synchronized(Order_CoopPay.class){
			Order_CoopPayDAO dao = new Order_CoopPayDAO();
			Order_CoopPay order = dao.getByOrderID("ITUNES", tid);
			if(order != null){
				log.info("[appstore_verify]orderid["+tid+"]duplicated");
				return;
			}else{
				order = new Order_CoopPay();
				order.setPartner("ITUNES");
				order.setAccountID(acc.getId());
				order.setUserName(acc.getName());
				order.setCreateTime(new Date());
				order.setStatus(0);
				order.setMoney(0);
				order.setGameCode(Integer.parseInt(gamecode));
				order.setImoney(0);
				order.setChannel(channel);
				order.setPartition(partition);
				order.setClientID(clientid);
				order.setModel(model);
				order.setAppID(bid);
				order.setProductID(productID);
				// The order is first stored in a pending state (status 0, money 0) and is
				// completed by the update below once the charge has returned.
				dao.create(order);
				
				order.setStatus(1);
				order.setNotifyTime(new Date());
				order.setOrderID(tid);
				order.setCurrency(application.currency);
				order.setMoney(product.price * quantity);
				// Example: price 6, imoney 60, quantity 2 gives money 12 and imoney 12000.
				order.setImoney(product.imoney * quantity * 100);
				ChargeResult cresult = server.charge(order.getGameCode(), order.getAccountID(), order.getImoney(), 0, 
						testOrder ? 0 : order.getMoney(), order.getCurrency(), "ITUNES", order.getPartition(), 
						"", "", "", "", "", "");
				order.setFeeID(cresult.feeID);
				dao.update(order);
				
				log.info("[appstore_verify]gamecode["+gamecode+"]accountid["+acc.getId()+"]partition["+partition+"]channel["+channel+"]bid["+bid+"]version["+version+"]tid["+tid+"]product["+productID+"]quantity["+quantity+"]money["+order.getMoney()+"]amount["+order.getImoney()+"]ok");
				
				// The real amount is restored on the result after charging, so the channel
				// notification still reports the product's price for test orders.
				if(testOrder) cresult.money = order.getMoney();
				
				//通知渠道
				ChargeNotifyManager.onChargeOK(cresult, cresult.channel, productID, order.getOrderID(), roleid);
			}
		}
		
	}
	
	/**
	 * 发往appstore收据检验
	 * @param test true表示发往测试服务器
	 * @param result 每项String[0]是productID, String[1]是quantity，String[2]是transactionID
	 * @return appstore返回的status，出错时为-1
	 */
	protected static int verifyReceipt(String bid, String receipt, boolean test, List<String[]> result){
		String appStoreURL = test ? ConstAppStore.VERIFY_URL_TEST : ConstAppStore.VERIFY_URL;
		
		for(int i=0; i<3; i++){
			log.info("[appstore_verify]url["+appStoreURL+"]");
	
			PostMethod method = new PostMethod(appStoreURL);
			try{
				JsonObject json = new JsonObject();
				json.addProperty("receipt-data", receipt);
				String submitData = json.toString();
				StringRequestEntity entity = new StringRequestEntity(submitData, "application/json", "utf-8");
				method.setRequestEntity(entity);
		    
		        HttpClient httpclient = new HttpClient();
		        httpclient.getHttpConnectionManager().getParams().setConnectionTimeout(30000);
		        httpclient.getParams().setSoTimeout(30000);
		        int code = httpclient.executeMethod(method);
			
		        // Only 301 to 399 carry a redirect. A 3xx reply without a location header falls
		        // through to the non-200 branch and returns -1.
		        if (code > 300 && code < 400) {
		            Header locationHeader = method.getResponseHeader("location");
		            if (locationHeader != null) {
		            	appStoreURL = locationHeader.getValue();
		            	log.info("[appstore_verify] redirect to ="+appStoreURL);
		            	continue;
		            }
		        }
		        
			    if (code == 200) {
			    	String res = method.getResponseBodyAsString();
			    	log.info("[appstore_verify]result="+Util.makeSingleLine(res));
			    	json = new JsonParser().parse(res).getAsJsonObject();
			    	
			    	long status = json.get("status").getAsLong();
			    	if(status == 0){
			    		JsonObject receiptMap = json.get("receipt").getAsJsonObject();
			    		String retbid = receiptMap.get("bundle_id").getAsString();
			    		// A receipt for another bundle id still returns 0, but with nothing added,
			    		// so the caller credits nothing.
			    		if(bid.equals(retbid)){
			    			JsonArray transactions = receiptMap.get("in_app").getAsJsonArray();
			    			for(int idx=0; idx<transactions.size(); ++idx){
			    				JsonObject transaction = transactions.get(idx).getAsJsonObject();
			    				String pid = transaction.get("product_id").getAsString();
			    				String quantity = transaction.get("quantity").getAsString();
			    				String tid = transaction.get("transaction_id").getAsString();
			    				
			    				// All values are kept as strings; quantity is parsed later by
			    				// handleTransaction.
			    				result.add(new String[]{pid, quantity, tid});
			    			}
			    		}
			    		return 0;
			    	}else{
			    		return (int)status;
			    	}
			    }else {
			    	log.info("[appstore_verify] code="+code);
			    	return -1;
			    }
		    } catch (IOException e) {
		      log.error(e,e);
		    } catch (Throwable e) {
		    	log.error(e,e);
		    } finally {
		    	// Runs on every path, including continue and return, so the connection is released
		    	// before the next attempt.
		    	method.releaseConnection();
		    }
		}
	    
	    return -1;
	}
}
