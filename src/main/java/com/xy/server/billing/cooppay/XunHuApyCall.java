/*
 * Handles a payment callback whose body is JSON. The request is dropped unless return_code is
 * SUCCESS, result_code is absent or SUCCESS, and the signature recomputed with WxpayUtils.Sign and
 * the static key equals the sign field. The attach field carries underscore-separated game context
 * that selects the Account and routes the charge. Under a lock on Order_CoopPay.class, an existing
 * WX order with the same order_id is acknowledged as a duplicate. Otherwise the callback creates
 * an order at status 0, calls Server.charge, updates the order to status 1 with the amount and fee
 * ID, sends a charge notice through ChargeNotifyManager and writes success.
 */
package com.xy.server.billing.cooppay;

import com.xy.server.account.bean.Account;
import com.xy.server.billing.ChargeResult;
import com.xy.server.billing.Server;
import com.xy.server.billing.notify.ChargeNotifyManager;
import com.xy.util.WxpayUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.mortbay.util.ajax.JSON;

public class XunHuApyCall extends HttpServlet {

	private static Logger log = Logger.getLogger(XunHuApyCall.class);
	private Server server;
	/**
	 * Key handed to WxpayUtils.Sign; any callback signed with another key fails the comparison and
	 * is dropped.
	 */
	private static String signTemp = "YOUR_XUNHU_SIGN_KEY";//密钥签名用于验签的签名因子
	private static final long serialVersionUID = 1295120755628988320L;
	
	/**
	 * With no no-argument constructor, the container cannot create this servlet itself; it must be
	 * registered as an instance carrying the Server used for account lookup and charging.
	 */
	public XunHuApyCall(Server server)
	{
		this.server = server;
	}
	
	public void service(HttpServletRequest request,HttpServletResponse response)
			throws ServletException, IOException {
		
		//读取回调请求体
		BufferedReader buffreader = new BufferedReader(new InputStreamReader(request.getInputStream(),"UTF-8"));
		// Lines are joined without separators, which is harmless for JSON since line breaks there
		// are only whitespace.
		StringBuffer strxml = new StringBuffer();
		String line = null;
		while((line = buffreader.readLine())!=null){
		   strxml.append(line);
		}
		log.info("strxml===>"+strxml);
		
		//解析回调的json数据
		HashMap<String,Object> json = (HashMap<String, Object>) JSON.parse(strxml.toString());
		String return_code = (String) json.get("return_code");//返回状态码	
	    // Early returns write no body, so the caller never receives success for rejected
	    // callbacks.
	    if(return_code == null){
			log.info("return_code is  null");
	    	return ;
	    }else{
	    	if(!return_code.equals("SUCCESS")){
	    		log.info("return_code is  fail");
	    		return ;
	    	}
	    }
	    
	    // Converted copy of the whole body; this map, not singmap, is what gets signed below.
	    Map<String, String> zz =  WxpayUtils.obejtToMap(json);
		
	    Map<String,String> singmap = new HashMap<String, String>();
		singmap.put("return_code", return_code);
		String return_msg = (String) json.get("return_msg");//返回的信息
		if(return_msg!=null){
			singmap.put("return_msg", return_msg);
		}
		String err_code = (String) json.get("err_code");//错误码
		if(err_code!=null){
			singmap.put("err_code", err_code);
		}
		String err_msg = (String) json.get("err_msg");//错误描述
		if(err_msg!=null){
			singmap.put("err_msg", err_msg);
		}
		String sign = (String) json.get("sign"); //获取签名数据
	
		String result_code = (String) json.get("result_code");
		// Only an explicit non-SUCCESS result_code stops processing; an absent one passes.
		if((result_code!=null)&&(!result_code.equals("SUCCESS"))){
			log.info("result_code is null or fail");
			return ;
		}
		
		String nonce_str = (String) json.get("nonce_str");//随机字符串
		singmap.put("nonce_str", nonce_str);
		
		String out_trade_no = (String) json.get("out_trade_no");//商户订单号
		singmap.put("out_trade_no", out_trade_no);
		
		String goods_detail = (String) json.get("goods_detail");//商品详情
		if(goods_detail != null){
			singmap.put("goods_detail", goods_detail);
		}
		String mchid = (String) json.get("mchid");//商户号
		singmap.put("mchid", mchid);
		
		String order_id = (String) json.get("order_id");//支付成功的订单的id
		singmap.put("order_id", order_id);
		
		singmap.put("out_trade_no", out_trade_no);
		// The Jetty parser yields Long for integer numbers, hence the cast; the string form later
		// becomes the order money and the notified amount.
		long fee = (long) json.get("total_fee");//支付总额
		String total_fee = String.valueOf(fee);
		singmap.put("total_fee", total_fee);
		
		String status = (String) json.get("status");//支付状态
		singmap.put("status", status);
		String time_end = (String) json.get("time_end");//支付成功时间
		singmap.put("time_end", time_end);
		
		String attach = (String) json.get("attach");//附加数据
		
		String transaction_id = (String) json.get("transaction_id");//微信生成的业务信息的订单
		singmap.put("transaction_id", transaction_id);
		
		String partition = null;
		String accountID = null;
		String roleid = null;
		String productId = null;
		String name = null;
		String lv = null;
		String job = null;
		String gameversion = null;
		String ip = null;
		String port = null;
		
		String version = "";
		if(attach != null){
			singmap.put("attach", attach);
			String[] attach1 = attach.split("_");
			ip = attach1[0];
			port = attach1[1];
			partition = attach1[2];
			gameversion = attach1[3];
			accountID = attach1[4];
			roleid = attach1[5];
			productId = attach1[6];
			name = attach1[7];
			lv = attach1[8];
			job = attach1[9];
			
			version = attach1[10];
		}
		
		boolean testOrder = false;
		// The account is looked up before the signature check, from the accountID carried in
		// attach.
		Account acc = server.findAccount(Integer.parseInt(accountID));
		if(acc == null)
		{
			log.info("[Xunhulay_verify]order_id[" + order_id + "],[out_trade_no]["+out_trade_no+"]account not found");
			return ;
		}
		String singcurr = null;
		try {
			singcurr = WxpayUtils.Sign(zz,signTemp);//签名因子
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
		if(!singcurr.equals(sign))
		{
			log.info("[Xunhulay_verify]sign["+ order_id+"],[out_trade_no]["+out_trade_no+"]"+"  sign equals fail ");
			return;//sign equals fail
		}
		try {
			
			//业务处理
			synchronized (Order_CoopPay.class)
			{
		    	//检查是否已发货，注意回调有可能重复
		    	Order_CoopPayDAO dao = new Order_CoopPayDAO();
		    	Order_CoopPay order = dao.getByOrderID("WX", order_id);
		    	// A repeated order_id is answered success like a processed one, with no second
		    	// charge.
		    	if(order != null)
		    	{
					log.info("[Xunhulay_verify]orderid["+order_id+"]duplicated");
					response.getWriter().write("success");
		    		return ;
		    		
		    	}
		    	
		    	// The row is stored first at status 0 with money 0; its orderID is set only after
		    	// charging, so a row left at status 0 by a failure does not match a later
		    	// duplicate check.
		    	order = new Order_CoopPay();
		       	order.setPartner("WX"); //渠道
		       	order.setAccountID(acc.getId());
		       	order.setUserName(acc.getName());
		       	order.setCreateTime(new Date());
		       	order.setStatus(0);
		       	order.setMoney(0);	//价格
		       	order.setGameCode(0);
		       	order.setImoney(0);		//支付个数				
				order.setChannel("WX"); //渠道
				order.setPartition(partition); //服务器
				order.setClientID("0");
				order.setModel(acc.getModel());
				order.setAppID("xunHu");	
				order.setProductID(productId);
			   	
		    	dao.create(order);
		    	
		    	try
				{	
		    		order.setStatus(1);
		    		order.setNotifyTime(new Date());
		    		order.setOrderID(order_id); //order id 以支付平台为准
					order.setCurrency("CNY");
					order.setMoney(Integer.valueOf(total_fee));
					order.setImoney(0);				
					
					// testOrder is false here, so the full money goes to charge; the cresult.feeID
					// it returns is stored on the order before the update.
					ChargeResult cresult = server.charge(order.getGameCode(), order.getAccountID(), 
							order.getImoney(), 0, testOrder ? 0 : order.getMoney(), 
							order.getCurrency(), "XH", order.getPartition(),version,roleid,name,lv,job,gameversion); //测试使用0原价充值
					
					order.setFeeID(cresult.feeID);
					dao.update(order);
					
					log.info("[Xunhulay_verify]gamecode["+order.getGameCode()+"]accountid["+order.getAccountID()+"]partition["+order.getPartition()+"]channel["+order.getChannel()+"]tid["+order_id+"]product["+productId+"]money["+order.getMoney()
							+"]amount["+order.getImoney()+"]ok");
					if(testOrder)
						cresult.money = order.getMoney();
					
				
					//通知各登录服有人充值
					ChargeNotifyManager.sendNotify(gameversion+"_"+partition, Integer.valueOf(accountID), true, "xh", 0,Integer.valueOf(total_fee) , 0, out_trade_no, productId, "RNB",order_id,roleid);
				}
				catch(Exception e)
				{
					log.error(e, e);
					log.info("[Xunhulay_verify]orderid["+order_id+"]exception");
					// A failed charge answers 500 and never writes success.
					response.sendError(500);
					return;
				}				
		    	PrintWriter pw  = response.getWriter();
		    	pw.write("success");
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
}
