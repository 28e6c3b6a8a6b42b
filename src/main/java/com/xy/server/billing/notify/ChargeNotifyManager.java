/*
 * Stores outbound notification requests as JSON entries in a per-server hash of the memory
 * database, and ten background worker threads drain that hash. Callers enqueue through the static
 * send methods, which all go through the single instance set by the constructor. addNotifyRequest
 * stores each request with its class name, and getNextNotifyRequest rebuilds it by reflection,
 * skips entries that are already claimed or not yet due, and claims one. A worker then runs
 * execute, after which onNotifyRequestOK deletes the entry or onNotifyRequestFail writes it back
 * with a later due time. The queue methods synchronize on the manager, which is also the monitor
 * the workers wait on.
 */
package com.xy.server.billing.notify;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.xy.server.account.util.RedisDatabase;
import com.xy.server.billing.ChargeResult;
import com.xy.server.billing.Server;
import com.xy.util.HttpClientUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;

public class ChargeNotifyManager
{
	protected static Logger log = Logger.getLogger(ChargeNotifyManager.class);

	/**
	 * Set by the most recent constructor call; the static send methods dereference it, so the
	 * manager must be constructed before they are used.
	 */
	public static ChargeNotifyManager	instance;
	/**
	 * Static but assigned in the constructor, so every instance shares the last server passed in;
	 * it supplies the memory database, the server ID in the queue key and the account-service
	 * host.
	 */
	protected static Server	server;
	protected File	configFile;
	protected long	configFileLastModified;
	/**
	 * Maps each partition to a callback URL string; a reload replaces the whole table rather than
	 * changing it in place.
	 */
	protected Properties callbacks;
	
	/**
	 * Used as a set of queue keys currently claimed by a worker, with each key mapped to itself,
	 * so that no two workers run the same entry; shutdown waits for it to empty.
	 */
	private ConcurrentHashMap<String, String> workingNotify = new ConcurrentHashMap<String, String>();
	
	/**
	 * Set by shutdown; each worker leaves its loop only after its current iteration and wait have
	 * finished.
	 */
	private boolean closed = false;
	
	public ChargeNotifyManager(Server server, File configFile) throws IOException
	{
		instance = this;
		this.server = server;
		this.configFile = configFile;
		// Loaded before the workers start, so callbacks is never null when a request executes.
		this.loadConfig();
		for(int i = 0; i < 10; i ++)
		{
			(new NotifyWorkerThread()).start();
		}
	}
	
	public static Properties getCallbacks()
	{
		return instance.callbacks;
	}
	
	// 检查配置文件是否修改，如果修改了，重新加载
	public void checkLoadConfig() throws IOException
	{
		// A deleted file does not reload, so the last table stays in use.
		if(this.configFile.exists() && configFile.lastModified() != this.configFileLastModified)
		{
			this.loadConfig();
		}
	}
	
	/**
	 * A missing file yields an empty table, so later getProperty calls return null instead of
	 * throwing; if load throws, the previous table is kept.
	 */
	protected void loadConfig() throws IOException
	{
		if(this.configFile.exists())
		{
			this.configFileLastModified = this.configFile.lastModified();
			Properties prop = new Properties();
			InputStream is = new FileInputStream(this.configFile);
			prop.load(is);
			is.close();
			this.callbacks = prop;
		}
		else
		{
			this.callbacks = new Properties();
		}
	}

	private class NotifyWorkerThread extends Thread
	{
		public NotifyWorkerThread()
		{
			super("NotifyWorkerThread");
		}
		
		public void run()
		{
			while(!closed)
			{
				NotifyRequest req = null;
				try
				{
					req = getNextNotifyRequest();
					// An empty queue parks the worker for up to 5 s, or until addNotifyRequest's
					// notify wakes it.
					if(req == null)
					{
						try
						{
							synchronized(ChargeNotifyManager.this)
							{
								ChargeNotifyManager.this.wait(5000);
							}
						}
						catch(Throwable ex)
						{
						}
						continue;
					}
					// A false result reschedules the entry with backoff; a true result deletes it.
					if(!req.execute())
					{
						onNotifyRequestFail(req);
					}
					else
					{
						onNotifyRequestOK(req);
					}
				}
				catch(Throwable ex)
				{
					// Any throwable, including one from the OK or Fail handlers, is logged; a
					// claimed request is then treated as failed so its key is released from
					// workingNotify.
					ChargeNotifyManager.log.error(ex,ex);
					if(req != null)
					{
						try
						{
							onNotifyRequestFail(req);
						}
						catch(Throwable ex2)
						{
							ChargeNotifyManager.log.error(ex2, ex2);
						}
					}
				}
				try
				{
					synchronized(ChargeNotifyManager.this)
					{
						// A 200 ms pause between requests for each worker; notify from
						// addNotifyRequest can cut it short.
						ChargeNotifyManager.this.wait(200);
					}
				}
				catch(Throwable ex)
				{
				}
			}
		}
	}
	
	public static void sendNotify(String partition,
			int accountID,
    	boolean succ,
    	String channel,
    	int imoney,
    	int money,
    	int giftimoney,
    	String feeID,
    	String itemID,
    	String currency,
    	String orderID,
    	String roleID)
	{
		// Null or empty partitions are dropped without a log; no callback-entry check is made here
		// because the target is resolved through getServerPort.
		if(partition == null || partition.length() == 0)
		{
			return;
		}
		instance.addNotifyRequest(new ChargeNotifyRequest(
			partition,
			accountID,
			succ,
			channel,
			imoney,
			money,
			giftimoney,
			feeID,
			itemID,
			currency,
			orderID,
			roleID));
	}
	/**
	 * Per-account timestamps of accepted double-reward notices; this class only ever appends to
	 * them.
	 */
	protected static Map<Integer, ArrayList<Long>> doubleRecords = new Hashtable<Integer, ArrayList<Long>>();
	public static void sendDoubleRewardNotify(String partition,
		int accountID,
		String accountName,
		int rewardImoney)
	{
		if(partition == null || partition.length() == 0)
		{
			return;
		}
		if(instance.callbacks.getProperty(partition) == null)
		{
			log.error("[double_reward_notify]partition["+partition+"]not found");
			return;
		}
		
		if(doubleRecords.containsKey(accountID))
		{
			ArrayList<Long> list = doubleRecords.get(accountID);
			int count1 = 0;
			int count2 = 0;
			long now = System.currentTimeMillis();
			for(long t: list)
			{
				if(now - t < 10*60*1000)
				{
					count1 ++;
				}
				if(now - t < 60*60*1000)
				{
					count2 ++;
				}
			}
			// Rejects the notice if any earlier one falls in the last 10 minutes, or three in the
			// last hour. With notices at 0, 15 and 30 min, a try at 45 min has count2=3 and is
			// rejected; at 61 min the 0-min one drops out, count2=2, and the notice is accepted.
			if((count1 >= 1) || (count2 >= 3))
			{
				log.error("[double_reward_notify]account["+accountID+"]time limit");
				return;
			}
			// Only accepted notices are recorded, so rejected attempts do not extend the window.
			list.add(System.currentTimeMillis());
		}
		else
		{
			ArrayList<Long> list = new ArrayList<Long>();
			list.add(System.currentTimeMillis());
			doubleRecords.put(accountID, list);
		}
		
		instance.addNotifyRequest(new RewardNotifyRequest(
			"double",
			partition,
			accountID,
			accountName,
			rewardImoney));
	}
	
	public static void sendMail(String partition, int accountID, 
		String title, String content, byte[] attachment, String roleId)
	{
		// A null partition, or one with no callback entry, is logged and dropped.
		if(partition == null || instance.callbacks.getProperty(partition) == null)
		{
			log.error("[send_mail]partition["+partition+"]not found");
			return;
		}
		instance.addNotifyRequest(new SendMailRequest(partition, accountID, title, content, attachment, roleId));
	}
	
	public static void sendBroadcast(String partition, String content)
	{
		instance.addNotifyRequest(new BroadcastRequest(partition, content));
	}
	
	protected String getNotifyDB()
	{
		// One hash per server, e.g. server ID 7 gives "charge_notify_7"; the field is the request
		// ID and the value is the JSON.
		return "charge_notify_"+server.getServerID();
	}
	
	public synchronized void addNotifyRequest(NotifyRequest req)
	{
		String key = String.valueOf(req.getID());
		// IDs default to the creation millisecond, so requests made in the same millisecond would
		// collide. The ID is bumped until its field is free: with 1000 and 1001 taken, a new 1000
		// is stored at 1002.
		while(server.getMemDatabase().hget(getNotifyDB(), key) != null)
		{
			req.setID(req.getID()+1);
			key = String.valueOf(req.getID());
		}
		JsonObject attrs = new JsonObject();
		// Lets getNextNotifyRequest pick the subclass to instantiate, so every subclass needs a
		// public no-arg constructor.
		attrs.addProperty("class", req.getClass().getName());
		req.save(attrs);
		server.getMemDatabase().hset(getNotifyDB(), key, attrs.toString());
		this.notify();
	}
	
	protected synchronized NotifyRequest getNextNotifyRequest()
	{
        // Scans every field in hash order and returns the first unclaimed, due entry, or null if
        // there is none.
        Set<String> keys = server.getMemDatabase().hkeys(this.getNotifyDB());
        Iterator<String> itor = keys.iterator();
        while(itor.hasNext())
        {
        	String key = itor.next();
        	if(this.workingNotify.containsKey(key))
        	{
        		continue;
        	}
        	String value = server.getMemDatabase().hget(this.getNotifyDB(), key);
			try
			{
	        	JsonObject jso = new JsonParser().parse(value).getAsJsonObject();
	        	String className = jso.get("class").getAsString();
	        	NotifyRequest req = (NotifyRequest)Class.forName(className).newInstance();
	        	req.load(jso);
				// 还没到执行时间
	        	if(req.getValidTime() > System.currentTimeMillis())
	        	{
	        		continue;
	        	}
	        	// The claim is made under the manager lock, so two workers cannot take the same
	        	// key.
	        	this.workingNotify.put(key, key);
	        	return req;
			}
			catch(Exception ex)
			{
				log.error(ex,ex);
				log.error("invalid notify data: "+value);
				// An entry that cannot be parsed, instantiated or loaded is deleted for good, not
				// retried.
				server.getMemDatabase().hdel(this.getNotifyDB(), key);
			}
        }
        return null;
	}
	
	public synchronized void onNotifyRequestOK(NotifyRequest req)
	{
		// The ID was restored by load from the stored JSON, so the key matches the hash field.
		String key = String.valueOf(req.getID());
		server.getMemDatabase().hdel(this.getNotifyDB(), key);
		this.workingNotify.remove(key);
	}

	public static String getServerPort(String serverid)
	{
		// Asks the account service for the address of the given server; ChargeNotifyRequest
		// expects a host:port reply.
		return HttpClientUtil.get("http://" + server.getGameaccounturl()
				+ "/gmservice?cmd=GetServerport&serverId="
				+ serverid);
	}
	
	public synchronized void onNotifyRequestFail(NotifyRequest req)
	{
		req.addError();
		// 失败次数越多，下次执行等待越久
		req.setValidTime(System.currentTimeMillis()+10000*req.getErrorTimes());
        String key = String.valueOf(req.getID());
		JsonObject attrs = new JsonObject();
		attrs.addProperty("class", req.getClass().getName());
		req.save(attrs);
		// Rewrites the entry under the same key, and only then releases the claim so a worker can
		// pick it up once it is due.
		server.getMemDatabase().hset(this.getNotifyDB(), key, attrs.toString());
		this.workingNotify.remove(key);
	}
	
	public void shutdown()
	{
		this.closed = true;
		int waitTimes = 0;
		// Waits at most about 10 s, in 1 s sleeps, for claimed requests to finish; unclaimed
		// entries remain in the hash.
		while(instance.workingNotify.size() > 0 && (waitTimes < 10))
		{
			try
			{
				Thread.sleep(1000);
			}
			catch(Exception ex)
			{
			}
			waitTimes ++;
		}
    }
	public static void chargerInfo(RedisDatabase ss,String partition, String accountID,
        String productId, int serverType) {
        // Only for serverType at or below 0. Reads the per account and partition hash, raises
        // productId's count (absent becomes "1", "3" becomes "4"), and writes the map under field
        // account_partition; a non-numeric count throws NumberFormatException.
        if (serverType <= 0) {
            Map<String, String> chargemap = ss.hgetall("rechargereinfo:"
                    + accountID + "_" + partition);
            String oldnum = chargemap.get(productId);
            if (oldnum == null) {
                chargemap.put(productId, "1");
            } else {
                int um = Integer.valueOf(oldnum);
                chargemap.put(productId, String.valueOf(um + 1));
            }
            ss.hset("rechargereinfo", accountID + "_" + partition, chargemap);
        }
    }
	
	public static String getChargerInfo(RedisDatabase ss,String accountID,
        String serverid) {
        StringBuffer sb = new StringBuffer();
        Map<String, String> chargemap = ss.hgetall("rechargereinfo:" + accountID
                + "_" + serverid);
        // Products 50, 100 and 200 are always reported as "1", overriding stored counts.
        chargemap.put("50", "1");
        chargemap.put("100", "1");
        chargemap.put("200", "1");
        int i = 0;
        if (chargemap != null) {
            // Joins key_value pairs with ";" and no trailing separator, e.g. 50_1;100_2, in the
            // map's iteration order.
            for (Map.Entry<String, String> value : chargemap.entrySet()) {
                if (i == chargemap.size() - 1) {
                    sb.append(value.getKey());
                    sb.append("_");
                    sb.append(value.getValue());
                } else {
                    sb.append(value.getKey());
                    sb.append("_");
                    sb.append(value.getValue()).append(";");
                }
                i++;
            }
        }
        return sb.toString();
    }
	
	
	public static void onChargeOK(ChargeResult fee,
			String channel,
			String itemID,
			String orderID,
			String roleID)
	{
		// A successful charge: bvalue is passed as gift money and feeID is turned into a string.
		ChargeNotifyManager.sendNotify(
				fee.partition,
				fee.accountID,
				true,
				channel,
				fee.imoney,
				fee.money,
				fee.bvalue,
				String.valueOf(fee.feeID),
				itemID,
				fee.currency, orderID,roleID);
	}
	
	public static void main(String[] args)
	{
		// Manual check that prints the port lookup reply for one server ID.
		System.err.println(HttpClientUtil.get("http://10.0.0.107:8016/gmservice?cmd=GetServerport&serverId=5454"));
    }

}
