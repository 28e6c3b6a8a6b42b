/*
 * Processes a WX payment result posted as XML. The body is parsed, the fields that take part in
 * the signature are copied into singmap, attach is split into routing and role values, and a
 * signature recomputed from singmap and key must equal the received sign. Under a lock on
 * Order_CoopPay.class, a repeated transaction_id is answered with SUCCESS. Otherwise the servlet
 * stores a new order, charges the account through Server, records the fee ID, sends a charge
 * notification and replies SUCCESS. Early rejections log and return without a reply body, and a
 * failed charge returns HTTP 500.
 */
package com.xy.server.billing.cooppay.wxpay;

import com.xy.server.account.bean.Account;
import com.xy.server.billing.ChargeResult;
import com.xy.server.billing.Server;
import com.xy.server.billing.cooppay.Order_CoopPay;
import com.xy.server.billing.cooppay.Order_CoopPayDAO;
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

import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.PropertiesConfiguration;
import org.apache.log4j.Logger;

public class Wxpaycallback  extends HttpServlet {
 
	private static Logger log = Logger.getLogger(Wxpaycallback.class);

	private Server server;
	private static final long serialVersionUID = 1141263247630104183L;
	
	
	 /**
	  * Signing key, loaded once at class initialization from the wxpay_key entry of
	  * billing_config.properties; a load failure surfaces as IllegalStateException during
	  * initialization, so neither service nor main can run without it.
	  */
	 private static String key;
	static {
		try {
			key = new PropertiesConfiguration("billing_config.properties").getString("wxpay_key");
		} catch (ConfigurationException e) {
			throw new IllegalStateException(e);
		}
	}
	/**
	 * Server supplies account lookup and charging for every request.
	 */
	public Wxpaycallback(Server server) {
		this.server = server;
	}

	public void service(HttpServletRequest request,
						HttpServletResponse response) throws ServletException, IOException {

        // Lines are appended without separators, so line breaks in the body are dropped before
        // parsing.
        StringBuffer strxml = new StringBuffer();
        BufferedReader buffreader = new BufferedReader(new InputStreamReader(request.getInputStream(),"UTF-8"));
        String line = null;
        while ((line = buffreader.readLine()) != null) 
        {
        	strxml.append(line);
        }
        
        
        
        // singmap holds the inputs to the signature; sign itself is kept out of it because it is
        // the value being checked.
        Map<String,String> singmap=new HashMap<String,String>();
        Map<String, String> map=XmlUtil.xmlToMap(strxml.toString());
        // A null parse result ends the request without writing a reply.
        if(map==null)
        {
        	return;
        }
        log.info("[Wxplay_verify]palxml["+strxml.toString()+"]");
        
       
      
        String return_code=map.get("return_code");
        if(return_code==null)
        {
        	log.info("return_code is  null");
        	return;
        }
        // Anything other than exactly SUCCESS is rejected here, before any other field is read.
        if(!return_code.equals("SUCCESS"))
        {
        	log.info("return_code is  fail");
        	return;
        }
        singmap.put("return_code", return_code);
        
        String appid=map.get("appid");
        singmap.put("appid", appid);
        String mch_id=map.get("mch_id");
        singmap.put("mch_id", mch_id);
        
        String device_info=map.get("device_info");
        // Optional fields enter singmap only when present, so an absent field is not part of the
        // signed set.
        if(device_info!=null)
        {
        	singmap.put("device_info", device_info);
        }
        
        String nonce_str=map.get("nonce_str");
        singmap.put("nonce_str", nonce_str);
        
        String sign=map.get("sign");
        
        String result_code=map.get("result_code");
        // A missing result_code is allowed through; only a present value other than SUCCESS stops
        // processing.
        if(result_code!=null&&!result_code.equals("SUCCESS"))
        {
        	log.info("result_code is null or fail");
        	return;
        }
        singmap.put("result_code", result_code);
        
      
        String err_code=map.get("err_code");
        if(err_code!=null)
        {
        	singmap.put("err_code", err_code);
        }
        
        String err_code_des=map.get("err_code_des");
        if(err_code_des!=null)
        {
        	singmap.put("err_code_des", err_code_des);
        }
        
        
        
        String openid=map.get("openid");
        singmap.put("openid", openid);
        
        String is_subscribe=map.get("is_subscribe");
        singmap.put("is_subscribe", is_subscribe);
        
        String trade_type=map.get("trade_type");
        singmap.put("trade_type", trade_type);
        
        String bank_type=map.get("bank_type");
        singmap.put("bank_type", bank_type);
        
        String total_fee=map.get("total_fee");
        singmap.put("total_fee", total_fee);
        

        String fee_type=map.get("fee_type");
        if(fee_type!=null)
        {
        	singmap.put("fee_type", fee_type);
        }
        
        
        String cash_fee=map.get("cash_fee");
        singmap.put("cash_fee", cash_fee);
        
        String cash_fee_type=map.get("cash_fee_type");
        if(cash_fee_type!=null)
        {
        	singmap.put("cash_fee_type", cash_fee_type);
        }
        
        String coupon_fee=map.get("coupon_fee");
        if(coupon_fee!=null)
        {
        	singmap.put("coupon_fee",coupon_fee);
        }
        
        String coupon_count=map.get("coupon_count");
        if(coupon_count!=null)
        {
        	singmap.put("coupon_count",coupon_count);
        }
        
        // coupon_type_$n, coupon_id_$n and coupon_fee_$n, numbered from 0, one set per coupon
        for(String field : map.keySet())
        {
        	// matches needs the whole key to fit, so coupon_fee and coupon_count, handled above,
        	// are not picked up again, while coupon_fee_0 and coupon_id_12 are.
        	if(field.matches("coupon_(type|id|fee)_\\d+"))
        	{
        		singmap.put(field,map.get(field));
        	}
        }
        
        
        String transaction_id=map.get("transaction_id");
        singmap.put("transaction_id",transaction_id);
        
        String out_trade_no=map.get("out_trade_no");
        singmap.put("out_trade_no",out_trade_no);
        
        String attach=map.get("attach");
        
        String partition=null;
        String accountID=null;
    	String roleid=null;
    	String productId=null;
    	String name=null;
    	String lv=null;
    	String job=null;
    	String gameversion=null;
    	String  ip=null;
    	String  port=null;
    	String version="";

        if(attach!=null)
        {
        	 singmap.put("attach",attach);
        	 
        	 // attach is split on '_' into eleven positions in the order ip, port, partition,
        	 // gameversion, accountID, roleid, productId, name, lv, job, version; fewer parts
        	 // throw ArrayIndexOutOfBoundsException out of service.
        	 String[] attach1=attach.split("_");
        	 ip=attach1[0];
        	 port=attach1[1];
        	 partition=attach1[2]; 
        	 gameversion=attach1[3];
        	 accountID=attach1[4]; 
        	 roleid=attach1[5];
        	 productId=attach1[6];
        	 name=attach1[7];
        	 lv=attach1[8];
        	 job=attach1[9];
        	 version=attach1[10];
        	
        }
      
    	
       
        boolean testOrder=false;
     
        // The account is looked up by the numeric accountID from attach before the signature is
        // checked; an unknown account is logged and dropped with no reply.
        Account acc = server.findAccount(Integer.parseInt(accountID));
		if (acc == null) {
			log.info("[Wxplay_verify]wxorderid[" + transaction_id + "],[out_trade_no]["+out_trade_no+ "]account not found");
			return;
		} 
		
		
        // time_end has to be in singmap before Sign runs below.
        String time_end=map.get("time_end");
        singmap.put("time_end", time_end);
        
        
        
        
        String singcurr=null;
		try {
			
			singcurr = WxpayUtils.Sign(singmap, key);
		} catch (UnsupportedEncodingException e) {
			
			e.printStackTrace();
		}
		 
		// The comparison is exact and case-sensitive; a mismatch is logged and returns without a
		// reply or any order being written.
		if(!singcurr.equals(sign))
		{
			
			log.info("[Wxplay_verify]sign[" + transaction_id + "],[out_trade_no]["+out_trade_no+ "]  sign equals fail ");
			
			 return;
		}
		
		 
       
		
			try {
				
				
			
				// The class-wide lock makes the duplicate check and the order creation one step
				// for all callbacks in this JVM, so two deliveries of the same transaction_id
				// cannot both pass the check and charge twice.
				synchronized (Order_CoopPay.class) {
				
				
				Order_CoopPayDAO dao = new Order_CoopPayDAO();
				// Orders are keyed by partner "WX" plus transaction_id; a hit is answered with the
				// same SUCCESS XML and nothing is charged again.
				Order_CoopPay order = dao.getByOrderID("WX", transaction_id);
				if (order != null) {
					log.info("[Wxplay_verify]orderid[" + transaction_id + "]duplicated");
					response.setContentType("text/xml;charset=UTF-8");
					response.getWriter().write("<xml><return_code><![CDATA[SUCCESS]]></return_code><return_msg><![CDATA[OK]]></return_msg></xml>");
					  return;
				}

				// The order is first saved with status 0 and zero amounts, then updated to status
				// 1 with the money after charging; if anything in between throws, the saved row
				// stays at status 0.
				order = new Order_CoopPay();
				order.setPartner("WX");
				order.setAccountID(acc.getId());
				order.setUserName(acc.getName());
				order.setCreateTime(new Date());
				order.setStatus(0);
				order.setMoney(0);
				order.setGameCode(0);
				order.setImoney(0);
				order.setChannel("WX");
				// Partition, product ID and app ID come from the notification, while the user
				// name, model and account ID come from the stored account.
				order.setPartition(partition);
				order.setClientID("0");
				order.setModel(acc.getModel());
				order.setAppID(appid);
				order.setProductID(productId);
				dao.create(order);

				try {
					order.setStatus(1);
					order.setNotifyTime(new Date());
					order.setOrderID(transaction_id); // 供应商交易号
					order.setCurrency("CNY");
					// total_fee is an integer amount parsed from its string, so "900" gives 900; a
					// non-numeric value throws into the 500 branch below.
					order.setMoney(Integer.valueOf(total_fee));
				
					order.setImoney(0);

					// With testOrder false the full money is charged; imoney and the fourth
					// argument are both 0, and the currency is fixed to CNY.
					ChargeResult cresult = server.charge(order.getGameCode(), order.getAccountID(),order.getImoney(), 0,testOrder ? 0 : order.getMoney(), order.getCurrency(), "WX",order.getPartition(),
							version, roleid, name, lv, job, gameversion);
					// The feeID from the charge result is stored by this update, along with status
					// 1 and the money.
					order.setFeeID(cresult.feeID);
					dao.update(order);

					log.info("[Wxplay_verify]gamecode[" + order.getGameCode() + "]accountid[" + order.getAccountID() + "]partition[" + order.getPartition() + "]channel[" + order.getChannel() + "]tid[" + transaction_id + "]product[" + productId + "]money[" + order.getMoney()+ "]amount[" + order.getImoney() + "]ok");
					
					
					if (testOrder) {
						cresult.money = order.getMoney();
					}
					
					// The notify key joins gameversion and partition with '_', so "v2" and "42"
					// give "v2_42"; accountID and total_fee are parsed again from their strings.
					ChargeNotifyManager.sendNotify(gameversion+"_"+partition, Integer.valueOf(accountID), true, "wx", 0, Integer.valueOf(total_fee), 0, 
							out_trade_no, productId, fee_type, transaction_id, roleid);
					
					
					
				} catch (Exception e) {
					// Any failure from setting the money through notifying is logged and answered
					// with HTTP 500 instead of SUCCESS, and returning releases the lock.
					log.error(e, e);
					log.info("[Wxplay_verify]orderid[" + transaction_id + "]exception");
					response.sendError(500);
					return;
				}
				
				     response.setContentType("text/xml;charset=UTF-8");
			         response.setCharacterEncoding("UTF-8");
			         // Content type and UTF-8 are set before getWriter, so the writer uses that
			         // encoding.
			         PrintWriter  pw=response.getWriter();
					
			        Map<String,String> returnmap =new HashMap<String,String>();
			        returnmap.put("return_code","SUCCESS");
			        returnmap.put("return_msg","OK");
			        
			      
			      
			        // XmlUtil builds the reply from return_code SUCCESS and return_msg OK, the
			        // same values as the literal duplicate reply above.
			        String palxml=XmlUtil.createRequestXml(returnmap);
			      
			        pw.write(palxml);
			        
			  
				}
			
		        	
			}catch(Exception e)
			{
				// Exceptions from the DAO or from writing the reply are only printed, and the
				// response then ends with whatever was already written.
				e.printStackTrace();
			
			}
	}

	/**
	 * Replays the parse-and-sign steps on a fixed sample and prints to stderr, without Server or
	 * the order table; it still needs key, so billing_config.properties must load.
	 */
	public static void main(String[] args) {

		String strxml="<xml><appid><![CDATA[YOUR_WX_APP_ID]]></appid><attach><![CDATA[203.0.113.92_40146_42_longcheng_4_10402_9_%E5%93%88%E5%93%88%E5%93%88_405_0]]></attach><bank_type><![CDATA[CMB_CREDIT]]></bank_type><cash_fee><![CDATA[900]]></cash_fee><fee_type><![CDATA[CNY]]></fee_type><is_subscribe><![CDATA[N]]></is_subscribe><mch_id><![CDATA[YOUR_MCH_ID]]></mch_id><nonce_str><![CDATA[e385c94e86d94e76bc704ce9e71de6f3]]></nonce_str><openid><![CDATA[sample-openid-0001]]></openid><out_trade_no><![CDATA[10402_1589793316735]]></out_trade_no><result_code><![CDATA[SUCCESS]]></result_code><return_code><![CDATA[SUCCESS]]></return_code><sign><![CDATA[E9DFE143AFAB6252CF12887406775238]]></sign><time_end><![CDATA[20200518171522]]></time_end><total_fee>900</total_fee><trade_type><![CDATA[APP]]></trade_type><transaction_id><![CDATA[4200000552202005181383782058]]></transaction_id></xml>";

		Map<String,String> singmap=new HashMap<String,String>();
        
        System.err.println(strxml.toString());
        Map<String, String> map=XmlUtil.xmlToMap(strxml.toString());
        if(map==null)
        {
        	return;
        }
      
        String return_code=map.get("return_code");
        if(return_code==null)
        {
        	System.err.println("return_code is  null");
        	return;
        }
        if(!return_code.equals("SUCCESS"))
        {
        	System.err.println("return_code is  fail");
        	return;
        }
        singmap.put("return_code", return_code);
        
        String appid=map.get("appid");
        singmap.put("appid", appid);
        String mch_id=map.get("mch_id");
        singmap.put("mch_id", mch_id);
        
        String device_info=map.get("device_info");
        if(device_info!=null)
        {
        	singmap.put("device_info", device_info);
        }
        
        String nonce_str=map.get("nonce_str");
        singmap.put("nonce_str", nonce_str);
        
        String sign=map.get("sign");
        
        String result_code=map.get("result_code");
        if(result_code!=null&&!result_code.equals("SUCCESS"))
        {
            return;
        }
        singmap.put("result_code", result_code);
        
      
        String err_code=map.get("err_code");
        if(err_code!=null)
        {
        	singmap.put("err_code", err_code);
        }
        
        String err_code_des=map.get("err_code_des");
        if(err_code_des!=null)
        {
        	singmap.put("err_code_des", err_code_des);
        }
        
        
        
        String openid=map.get("openid");
        singmap.put("openid", openid);
        
        String is_subscribe=map.get("is_subscribe");
        singmap.put("is_subscribe", is_subscribe);
        
        String trade_type=map.get("trade_type");
        singmap.put("trade_type", trade_type);
        
        String bank_type=map.get("bank_type");
        singmap.put("bank_type", bank_type);
        
        String total_fee=map.get("total_fee");
        singmap.put("total_fee", total_fee);
        

        String fee_type=map.get("fee_type");
        if(fee_type!=null)
        {
        	singmap.put("fee_type", fee_type);
        }
        
        
        String cash_fee=map.get("cash_fee");
        singmap.put("cash_fee", cash_fee);
        
        String cash_fee_type=map.get("cash_fee_type");
        if(cash_fee_type!=null)
        {
        	singmap.put("cash_fee_type", cash_fee_type);
        }
        
        String coupon_fee=map.get("coupon_fee");
        if(coupon_fee!=null)
        {
        	singmap.put("coupon_fee",coupon_fee);
        }
        
        String coupon_count=map.get("coupon_count");
        if(coupon_count!=null)
        {
        	singmap.put("coupon_count",coupon_count);
        }
        
        String coupon_id_$n=map.get("coupon_id_$n");
        if(coupon_id_$n!=null)
        {
        	singmap.put("coupon_id_$n",coupon_id_$n);
        }
        
        String coupon_fee_$n=map.get("coupon_fee_$n");
        if(coupon_fee_$n!=null)
        {
        	singmap.put("coupon_fee_$n",coupon_fee_$n);
        }
        
        
        String transaction_id=map.get("transaction_id");
        singmap.put("transaction_id",transaction_id);
        
        String out_trade_no=map.get("out_trade_no");
        singmap.put("out_trade_no",out_trade_no);
        
        String attach=map.get("attach");
        
        String partition=null;
        String accountID=null;
    	String roleid=null;
    	String itemID=null;

        if(attach!=null)
        {
        	 singmap.put("attach",attach);
        	 
        	 // main reads attach as four parts (partition, accountID, roleid and itemID), unlike
        	 // the eleven-part layout in service.
        	 String[] attach1=attach.split("_");
        	 partition=attach1[0]; 
        	 accountID=attach1[1]; 
        	 roleid=attach1[2];
        	 itemID=attach1[3];
        	
        }
      
        String time_end=map.get("time_end");
        singmap.put("time_end", time_end);
        
        
        
        
        String singcurr=null;
		try {
			
			singcurr = WxpayUtils.Sign(singmap, key);
		} catch (UnsupportedEncodingException e) {
			
			e.printStackTrace();
		}
		System.err.println("生成签名"+singcurr);
		 // Only a matching signature triggers the notify, keyed by partition alone rather than
		 // gameversion_partition.
		 if(singcurr.equals(sign))
		 {
			 System.err.println("发送充值消息");
			 ChargeNotifyManager.sendNotify(partition, Integer.valueOf(accountID), true, "wx", 0, Integer.valueOf(total_fee), 0, out_trade_no, itemID, fee_type, transaction_id, roleid);
		 }
        
	}
	
}
