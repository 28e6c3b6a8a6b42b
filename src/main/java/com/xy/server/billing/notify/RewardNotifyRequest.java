/*
 * Sends a reward notice for an account to every configured callback. execute first asks the
 * partition's own callback, with its path rewritten to get_recent_role, for the account's recent
 * role name, and keeps a default name on any failure. It then builds one query string and sends it
 * by GET to each callback, with the path rewritten to charge_reward_notify and a second path tried
 * on a 404. Failures for single callbacks are only logged; the method returns false only when the
 * partition has no callback.
 */
package com.xy.server.billing.notify;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.xy.server.billing.Server;

import java.net.URLEncoder;
import java.util.Iterator;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.log4j.Logger;

public class RewardNotifyRequest extends NotifyRequest
{
	protected static Logger log = Logger.getLogger(RewardNotifyRequest.class);

	protected String cause;
	protected String partition;
	protected int accountID;
	protected String accountName;
	protected int rewardImoney;
	
    /**
     * Used by the manager's reflective rebuild before load.
     */
    public RewardNotifyRequest()
    {
    	
    }
    
	public void save(JsonObject attrs)
	{
		super.save(attrs);
		attrs.addProperty("cause", this.cause);
		attrs.addProperty("partition", this.partition);
		attrs.addProperty("accountID", this.accountID);
		attrs.addProperty("accountName", this.accountName);
		attrs.addProperty("rewardImoney", this.rewardImoney);
	}
	
	public void load(JsonObject attrs)
	{
		super.load(attrs);
		this.cause = attrs.get("cause").getAsString();
		this.partition = attrs.get("partition").getAsString();
		this.accountID = attrs.get("accountID").getAsInt();
		this.accountName = attrs.get("accountName").getAsString();
		this.rewardImoney = attrs.get("rewardImoney").getAsInt();
	}
	
	public RewardNotifyRequest(String cause,
		String partition,
        int accountID,
        String accountName,
        int rewardImoney)
	{
		super();
		this.cause = cause;
		this.partition = partition;
		this.accountID = accountID;
		this.accountName = accountName;
		this.rewardImoney = rewardImoney;
	}
	
	public boolean execute()
	{
		log.info("[charge_reward_notify]"
				+"cause["+this.cause+"]"
				+"partition["+this.partition+"]"
				+"account["+this.accountID+"]"
				+"reward["+this.rewardImoney+"]");
		// sendDoubleRewardNotify checks for the partition's callback entry before queuing; one that
		// has left the callbacks since is tried again later.
		String queryURL = ChargeNotifyManager.instance.callbacks.getProperty(this.partition);
		if(queryURL == null)
		{
			log.error("[charge_reward_notify]partition["+this.partition+"]not found");
			return false;
		}
		// E.g. ".../charge_notify" becomes ".../get_recent_role?account=42" before wrapCallbackURL
		// is applied.
		queryURL = queryURL.replace("charge_notify", "get_recent_role") + "?account=" + this.accountID;
		queryURL = Server.instance.wrapCallbackURL(queryURL);
		GetMethod method = null;
		// Kept when the lookup throws, returns a non-200 code, or returns an empty array;
		// otherwise the first element's "name" replaces it.
		String roleName = "未知玩家";
		try
		{
			method = new GetMethod(queryURL);
			// 连接完毕后马上关闭
			method.addRequestHeader("Connection", "close"); 
	        HttpClient httpclient = new HttpClient();
	        // 设置超时,单位毫秒
	        httpclient.getHttpConnectionManager().getParams().setConnectionTimeout(10000);
	        httpclient.getParams().setSoTimeout(10000);
			int code = httpclient.executeMethod(method);		
			if(code == 200)
			{
				String result = method.getResponseBodyAsString();
				JsonArray arr = new JsonParser().parse(result).getAsJsonArray();
				if(arr.size() == 0)
				{
					log.info("[charge_reward_notify]role not found");
				}
				else
				{
					JsonObject role = arr.get(0).getAsJsonObject();
					roleName = role.get("name").getAsString();
				}
			}
			else
			{
				log.info("[charge_reward_notify]url["+queryURL+"]error "+code);
			}
		}
		catch(Exception ex)
		{
			log.error(ex,ex);
		}
		finally
		{
			if(method != null)
			{
				method.releaseConnection();
			}
		}
		String queryString = "";
		// Strips a leading "@" from the field itself, e.g. "@s1" becomes "s1", before it goes into
		// the query.
		if(partition.startsWith("@"))
		{
			partition = partition.substring(1);
		}
		try
		{
			// The null branch leaves out the role parameter; roleName is assigned only from the
			// lookup.
			if(roleName == null)
			{
				queryString = "?cause="+this.cause
						+"&partition="+this.partition
						+"&account="+this.accountID
						+"&accountname="+URLEncoder.encode(this.accountName, "UTF-8")
						+"&reward="+this.rewardImoney;
			}
			else
			{
				queryString = "?cause="+this.cause
						+"&partition="+this.partition
						+"&account="+this.accountID
						+"&accountname="+URLEncoder.encode(this.accountName, "UTF-8")
						+"&role="+URLEncoder.encode(roleName, "UTF-8")
						+"&reward="+this.rewardImoney;
			}
		}
		catch(Exception ex)
		{
		}
		// Iterates over every partition's callback, not just this request's.
		Iterator<Object> itor = ChargeNotifyManager.instance.callbacks.values().iterator();
		while(itor.hasNext())
		{
			Object urlObj = itor.next();
			method = null;
			try
			{
		        String url = (String)urlObj;
				url = url.replace("charge_notify", "charge_reward_notify");
				url += queryString;
				url = Server.instance.wrapCallbackURL(url);
				
				method = new GetMethod(url);
				// 连接完毕后马上关闭
				method.addRequestHeader("Connection", "close"); 
		        HttpClient httpclient = new HttpClient();
		        // 设置超时,单位毫秒
		        httpclient.getHttpConnectionManager().getParams().setConnectionTimeout(10000);
		        httpclient.getParams().setSoTimeout(10000);
				int code = httpclient.executeMethod(method);
				
				// On a 404 the first connection is released and one more GET is made to a second
				// rewritten path.
				if(code == HttpStatus.SC_NOT_FOUND)
				{
					url = (String)urlObj;
					url = url.replace("charge_notify", "charge_reward_notfiy");
					url += queryString;
					url = Server.instance.wrapCallbackURL(url);
					
					method.releaseConnection();
					method = new GetMethod(url);
					// 连接完毕后马上关闭
					method.addRequestHeader("Connection", "close"); 
			        httpclient = new HttpClient();
			        // 设置超时,单位毫秒
			        httpclient.getHttpConnectionManager().getParams().setConnectionTimeout(10000);
			        httpclient.getParams().setSoTimeout(10000);
					code = httpclient.executeMethod(method);
				}
				
				// Only a 200 is logged as ok; other codes are ignored and not retried.
				if(code == HttpStatus.SC_OK)
				{
					log.info("[charge_reward_notify]"
						+"cause["+this.cause+"]"
						+"partition["+this.partition+"]"
						+"account["+this.accountID+"]"
						+"reward["+this.rewardImoney+"]"
						+"url["+urlObj+"]"
						+"ok");
				}
			}
			catch(Exception ex)
			{
				log.info("[charge_reward_notify]"
					+"cause["+this.cause+"]"
					+"partition["+this.partition+"]"
					+"account["+this.accountID+"]"
					+"reward["+this.rewardImoney+"]"
					+"url["+urlObj+"]"
					+"error");
				log.error(ex,ex);
			}
			finally
			{
				if(method != null)
				{
					method.releaseConnection();
				}
			}
		}
		// Always true from here, so the manager deletes the entry even when some callbacks failed.
		return true;
	}
}
