/*
 * Reports a charge result to the game server of a partition; ChargeNotifyManager queues these
 * requests and retries them. save and load mirror each other field by field, so the queued JSON
 * rebuilds the same request. execute looks up the target's host:port through
 * ChargeNotifyManager.getServerPort and posts the charge fields to its /Gm/reCharge path. It
 * returns true only on an "ok" reply, and a false return makes the manager retry with backoff.
 */
package com.xy.server.billing.notify;

import com.google.gson.JsonObject;
import com.xy.util.HttpClientUtil;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public class ChargeNotifyRequest extends NotifyRequest
{
	protected static Logger log = Logger.getLogger(ChargeNotifyRequest.class);

	protected String partition;
	protected int accountID;
	protected boolean succ;
	protected String channel;
    protected int imoney;
    protected int money;
    protected int giftImoney;
    protected String feeID;
    protected String itemID;
    protected String currency;
    protected String orderID;
    protected String roleID;
    
    /**
     * Used by getNextNotifyRequest's reflective rebuild; load fills the fields afterwards.
     */
    public ChargeNotifyRequest()
    {
    	
    }
    
	public void save(JsonObject attrs)
	{
		// The base class writes id, validTime and errorTimes first.
		super.save(attrs);
		attrs.addProperty("partition", this.partition);
		attrs.addProperty("accountID", this.accountID);
		attrs.addProperty("succ", this.succ);
		attrs.addProperty("channel", this.channel);
        attrs.addProperty("imoney", this.imoney);
        attrs.addProperty("money", this.money);
        attrs.addProperty("giftImoney", this.giftImoney);
        attrs.addProperty("feeID", this.feeID);
        attrs.addProperty("itemID", this.itemID);
        attrs.addProperty("currency", this.currency);
        attrs.addProperty("orderID", this.orderID);
        attrs.addProperty("roleID", this.roleID);
	}
	
	public void load(JsonObject attrs)
	{
		// Every key must be present with a non-null value; otherwise an exception propagates and
		// getNextNotifyRequest deletes the entry.
		super.load(attrs);
		this.partition = attrs.get("partition").getAsString();
		this.accountID = attrs.get("accountID").getAsInt();
		this.succ = attrs.get("succ").getAsBoolean();
		this.channel = attrs.get("channel").getAsString();
        this.imoney = attrs.get("imoney").getAsInt();
        this.money = attrs.get("money").getAsInt();
        this.giftImoney = attrs.get("giftImoney").getAsInt();
        this.feeID = attrs.get("feeID").getAsString();
        this.itemID = attrs.get("itemID").getAsString();
        this.currency = attrs.get("currency").getAsString();
        this.orderID = attrs.get("orderID").getAsString();
        this.roleID = attrs.get("roleID").getAsString();
	}
	
	public ChargeNotifyRequest(String partition,
        int accountID,
        boolean succ,
        String channel,
        int imoney,
        int money,
        int giftImoney,
        String feeID,
        String itemID,
        String currency,
        String orderID,
        String roleID)
	{
		super();
		this.partition = partition;
		this.accountID = accountID;
		this.succ = succ;
		this.channel = channel;
        this.imoney = imoney;
        this.money = money;
        this.giftImoney = giftImoney;
        this.feeID = feeID;
        this.itemID = itemID;
        this.currency = currency;
        this.orderID = orderID;
        this.roleID=roleID;
	}
	
	public boolean execute()
	{
		// After 10000 failures the request counts as done, so the manager deletes it instead of
		// rescheduling it.
		if(this.errorTimes >= 10000)
		{
			// 永远都不成功了
			return true;
		}
		log.info("[charge_notify partition]"+partition);
		String target;
		try{
			// A lookup exception returns false and the request is retried later.
			target = ChargeNotifyManager.getServerPort(this.partition);
		}catch(Exception ex){
			log.info("[charge_notify]ServerGameVersion["+this.partition+"]exception");
			log.error(ex,ex);
			return false;
			
		}
		// The reply must look like host:port: not null, not "null", not empty, and it must contain
		// a colon; otherwise the request is retried.
		if(target == null || target.equals("null") || target.equals("") || !target.contains(":"))
		{
			return false;
		}
		target = "http://" + target + "/Gm/reCharge";
		log.info("[charge_notify]partition["+target+"]"
				+"account["+this.accountID+"]"
				+"succ["+(this.succ?1:0)+"]"
				+"channel["+this.channel+"]"
				+"imoney["+this.imoney+"]"
				+"money["+this.money+"]"
				+"gift["+this.giftImoney+"]"
				+"feeid["+this.feeID+"]"
				+"itemid["+this.itemID+"]"
				+"currency["+this.currency+"]"
				+"orderid["+this.orderID+"]"
				+"roleid["+this.roleID+"]");
		// This GET-style URL only goes into the log; the request itself is the POST of params
		// below.
		String url = String.format("%s?account=%d&succ=%d&channel=%s&imoney=%d&money=%d&giftimoney=%d&feeid=%s&currency=%s", 
			target,
			this.accountID,
			(this.succ?1:0),
			this.channel,
			this.imoney,
			this.money,
			this.giftImoney,
			this.feeID,
			this.currency);
		// Optional parameters are added only when non-empty.
		if(this.itemID != null && this.itemID.length() > 0)
		{
			url += "&itemid="+this.itemID;
		}
		if(orderID != null && orderID.length() > 0)
		{
			url += "&orderid="+this.orderID;
		}
		if(roleID != null && roleID.length() > 0)
		{
			url += "&roleid="+this.roleID;
		}
		log.info("[charge_notify]url["+url+"]");
		// Form fields for the POST.
		Map<String, Object>	params = new HashMap<String, Object>();
		params.put("account", this.accountID); 
		params.put("succ", (this.succ?1:0));  
		params.put("channel", this.channel); 
		params.put("imoney", this.imoney); 
		params.put("giftimoney", this.giftImoney);
		params.put("feeid", this.feeID); 
		params.put("currency", this.currency);
		params.put("roleid", this.roleID);
		
		params.put("itemid", this.itemID);
		params.put("money", this.money);
		params.put("giftimoney", this.giftImoney);
		params.put("orderID", this.orderID);
		
		
		
		try{
			// Any reply other than exactly "ok", and any exception from the call or the
			// comparison, returns false for a retry.
			String code = HttpClientUtil.post(target, params);
			if(!code.equals("ok")){
				return false;
			}
			log.info("[charge_notify]url["+url+"]"+"error code="+code);
			return true;
		}catch(Exception ex){
			log.info("[charge_notify]url["+url+"]exception");
			log.error(ex,ex);
			return false;
		}
	}
	
	public static void main(String[] args)
	{
		// Manual check: only a GET is sent and its reply printed; these params are not used.
		Map<String, Object>	params = new HashMap<String, Object>();
		params.put("account", "2"); 
		params.put("succ", 1);  
		params.put("channel", "2"); 
		params.put("imoney", "2"); 
		params.put("giftimoney", "2");
		params.put("feeid", "2"); 
		params.put("currency", "2");
		params.put("orderID", "22");
		
		params.put("itemid", "2");
		params.put("money", "2");
		params.put("giftimoney", "2");
		params.put("roleid", "2");
		String code = HttpClientUtil.get("http://10.0.0.107:8016/gmservice");
		System.err.println(code);
		
		
	}
}
