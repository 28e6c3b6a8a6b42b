/*
 * Caches each account's partition balances in an Ehcache cache and writes changes back to the
 * database later. Callers change cached objects in place and queue them with savePartitionBalance,
 * saveAccount or saveBuy; a background thread started by the constructor calls saveAll every five
 * seconds to persist the queues, each item in its own transaction. release writes an account's
 * data at once and evicts it. Locks are always taken cache first, then toBeSaved, as release nests
 * them.
 */
package com.xy.server.account;

import com.xy.db.hibernateDAO.HibernateUtil;
import com.xy.server.account.bean.Balance;
import com.xy.server.account.bean.BalanceDetail;
import com.xy.server.account.bean.Buy;
import com.xy.server.account.bean.PartitionBalance;
import com.xy.server.account.bean.PartitionBalanceKey;
import com.xy.server.account.dao.AccountDAO;
import com.xy.server.account.dao.BuyDAO;
import com.xy.server.account.dao.PartitionBalanceDAO;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.sf.ehcache.Cache;
import net.sf.ehcache.Element;

import org.apache.log4j.Logger;
import org.hibernate.SessionFactory;
import org.hibernate.Transaction;

public class PartitionBalanceManager implements Runnable {
	
	private static Logger log = Logger.getLogger(PartitionBalanceManager.class);
	
	protected Cache cache;
	
	protected PartitionBalanceDAO dao = new PartitionBalanceDAO();
	
	protected AccountDAO accountDAO = new AccountDAO();
	
	protected BuyDAO buyDAO = new BuyDAO();

	/**
	 * Its monitor guards all three pending queues, not just this set, so every queue access
	 * synchronizes on it.
	 */
	protected Set<PartitionBalance> toBeSaved = new HashSet<PartitionBalance>();
	
	/**
	 * Keyed by account id, so repeated saves of one account before a flush write only the latest
	 * entity once.
	 */
	protected Map<Integer, AccountEntity> toBeSavedAccounts = new HashMap<Integer, AccountEntity>();
	
	protected List<Buy> toBeSavedBuys = new ArrayList<Buy>();
	
	private final SessionFactory sf = HibernateUtil.getSessionFactory();
	
	/**
	 * The flush thread starts here and loops forever, so each instance adds a permanent writer
	 * thread.
	 */
	public PartitionBalanceManager(Cache cache) {
		this.cache = cache;
		
		new Thread(this, "PartitionBalanceManager").start();
	}
	
	/**
	 * On a miss the list is loaded from the database and cached; the returned list is the cached
	 * instance, so callers adding or removing entries change the cache itself.
	 */
	public List<PartitionBalance> getPartitionBalance(int id) {
		synchronized (cache) {
			Element e = cache.get(id);
			if (e != null) {
				return (List<PartitionBalance>)e.getObjectValue();
			}
			
			List<PartitionBalance> ret = dao.getPartitionBalance(id);
			cache.put(new Element(id, ret));
			return ret;
		}
	}
	
	/**
	 * Matches the partition name exactly; with create true a missing balance gets zeroed balance
	 * and detail objects, is appended to the cached list and queued, so it reaches the database on
	 * the next flush.
	 */
	public PartitionBalance getPartitionBalance(AccountEntity ae, String partition, boolean create) {
		synchronized (cache) {
			
			List<PartitionBalance> pars = getPartitionBalance(ae.getId());
			
			for (int i = 0; i < pars.size(); i++) {
				if (pars.get(i).getKey().getPartition().equals(partition)) {
					return pars.get(i);
				}
			}
			
			if (create) {
				PartitionBalance ret = new PartitionBalance();
				ret.setKey(new PartitionBalanceKey(ae.getId(), partition));
				ret.setBalance(new Balance());
				ret.setCreateTime(new Date());
				ret.setDetail(new BalanceDetail());
				pars.add(ret);
				savePartitionBalance(ret);
				return ret;
			}
			else {
				return null;
			}
		}
	}
	
	public void savePartitionBalance(PartitionBalance balance) {
		synchronized (toBeSaved) {
			toBeSaved.add(balance);
		}
	}
	
	/**
	 * Drops the balance from the cached list and the pending queue before deleting it, so a later
	 * flush cannot write it back.
	 */
	public void deletePartitionBalance(PartitionBalance balance) {
		synchronized (cache) {
			Element e = cache.get(balance.getKey().getId());
			if (e != null) {
				List<PartitionBalance> list = (List<PartitionBalance>)e.getObjectValue();
				list.remove(balance);
			}
		}
		
		synchronized (toBeSaved) {
			toBeSaved.remove(balance);
		}
		
		dao.makeTransient(balance);
	}
	
	/**
	 * Writes all cached balances and any pending account of this id directly, taking them out of
	 * the queues so the background flush does not write them again, then evicts the id; an
	 * uncached id does nothing.
	 */
	public void release(int accountId) {
		List<PartitionBalance> list = null;
		
		synchronized (cache) {
			Element e = cache.get(accountId);
			if (e == null) {
				return;
			}
			
			list = (List<PartitionBalance>)e.getObjectValue();
			cache.remove(accountId);
			
			synchronized (toBeSaved) {
				for (int i = 0; i < list.size(); i++) {
					PartitionBalance balance = list.get(i);
					dao.makePersistent(balance);
					
					log.info("[SAVE_PARTITION_BALANCE]" + "ID[" + balance.getKey().getId() + "]" +
							 "PARTITION[" + balance.getKey().getPartition() + "]" +
							 "BALANCE[" + balance.getBalance().getABalance() + "/" + balance.getBalance().getBBalance() + "]");
					
					toBeSaved.remove(balance);
				}
				
				AccountEntity ae = toBeSavedAccounts.remove(accountId);
				if (ae != null) {
					accountDAO.update(ae.getAccount());
					
					log.info("[SAVE_ACCOUNT]ID[" + accountId + "]");
				}
			}
		}
	}
	
	public void saveAccount(AccountEntity ae) {
		synchronized (toBeSaved) {
			toBeSavedAccounts.put(ae.getId(), ae);
		}
	}
	
	public void saveBuy(Buy buy) {
		synchronized (toBeSaved) {
			toBeSavedBuys.add(buy);
		}
	}
	
	/**
	 * Snapshots and empties the queues under the lock, then writes outside it so callers are not
	 * blocked during database work; balances go first, then accounts, then buys.
	 */
	public void saveAll(boolean optimize) {
		Object[] saveArr = null;
	    Object[] saveAccArr = null;
		Object[] saveBuyArr = null;
		
		synchronized (toBeSaved) {
			saveArr = toBeSaved.toArray();
			toBeSaved.clear();
		    saveAccArr = toBeSavedAccounts.values().toArray();
		    toBeSavedAccounts.clear();
		    saveBuyArr = toBeSavedBuys.toArray();
		    toBeSavedBuys.clear();
		}
		
		long startTime = System.currentTimeMillis();
		
		for (int i = 0; i < saveArr.length; i++) {
			// With optimize, after more than one second of continuous writing it pauses one
			// second, e.g. 1.2 s of saves then a 1 s sleep, then the clock restarts; startTime
			// carries across all three loops.
			if ((optimize) && (System.currentTimeMillis() - startTime > 1000)) {
				try {
					Thread.sleep(1000);
				} catch (Exception e) {
				}
				startTime = System.currentTimeMillis();
			}
			
			try {
				Transaction tx = sf.getCurrentSession().beginTransaction();
			
				try {
					PartitionBalance balance = (PartitionBalance)saveArr[i];
					dao.makePersistent(balance);
					
					log.info("[SAVE_PARTITION_BALANCE]" + "ID[" + balance.getKey().getId() + "]" +
							 "PARTITION[" + balance.getKey().getPartition() + "]" +
							 "BALANCE[" + balance.getBalance().getABalance() + "/" + balance.getBalance().getBBalance() + "]");
					
					tx.commit();
				}
				catch (Exception e) {
					log.error(e, e);
					tx.rollback();
					// put back for the next flush, so the change is not lost
					savePartitionBalance((PartitionBalance)saveArr[i]);
				}
			}
			catch (Exception e) {
				log.error(e, e);
				savePartitionBalance((PartitionBalance)saveArr[i]);
			}
		}
		
		for (int i = 0; i < saveAccArr.length; i++) {
			if ((optimize) && (System.currentTimeMillis() - startTime > 1000)) {
				try {
					Thread.sleep(1000);
				} catch (Exception e) {
				}
				startTime = System.currentTimeMillis();
			}
			
			try {
				Transaction tx = sf.getCurrentSession().beginTransaction();
			
				try {
					AccountEntity ae = (AccountEntity)saveAccArr[i];
					accountDAO.update(ae.getAccount());
					
					log.info("[SAVE_ACCOUNT]ID[" + ae.getId() + "]");
					
					tx.commit();
				}
				catch (Exception e) {
					log.error(e, e);
					tx.rollback();
					saveAccount((AccountEntity)saveAccArr[i]);
				}
			}
			catch (Exception e) {
				log.error(e, e);
				saveAccount((AccountEntity)saveAccArr[i]);
			}
		}
		
		for (int i = 0; i < saveBuyArr.length; i++) {
			if ((optimize) && (System.currentTimeMillis() - startTime > 1000)) {
				try {
					Thread.sleep(1000);
				} catch (Exception e) {
				}
				startTime = System.currentTimeMillis();
			}
			
			try {
				Transaction tx = sf.getCurrentSession().beginTransaction();
				Buy buy = (Buy)saveBuyArr[i];
				try {
					buyDAO.create(buy);
					tx.commit();
				}
				catch (Exception e) {
					log.error(e, e);
					tx.rollback();
					
					// A failed buy is retried once with the player name set to "unknown" by
					// repeating the same index; if that also fails the buy is logged and dropped.
					if (!buy.getPlayerName().equals("unknown")) {
						buy.setPlayerName("unknown");
						i--;
					}
				}
			}
			catch (Exception e) {
				log.error(e, e);
			}
		}
	}
	
	/**
	 * Sleeps five seconds between flushes; interrupts are ignored, so the loop never ends.
	 */
	public void run() {
		while (true) {
			try {
				Thread.sleep(5000);
			}
			catch (Exception e) {
			}
			saveAll(true);
		}
	}
	
	/**
	 * Evicts every cached account list holding any balance of the partition, so those accounts
	 * reload from the database, drops that partition's pending saves, then deletes the partition
	 * in the database.
	 */
	public void clearPartition(String partition) {
		synchronized (cache) {
			Object[] keys = cache.getKeys().toArray();
			
			for (int i = 0; i < keys.length; i++) {
				Object key = keys[i];
				Element e = cache.get(key);
				List<PartitionBalance> blist = (List<PartitionBalance>) e.getObjectValue();
				boolean found = false;
				
				for (int j = blist.size() - 1; j >= 0; j--) {
					if (blist.get(j).getKey().getPartition().equals(partition)) {
						found = true;
						break;
					}
				}
				
				if (found) {
					cache.remove(key);
				}
			}
		}
		
		synchronized (toBeSaved) {
			Object[] arr = toBeSaved.toArray();
			for (int i = 0; i < arr.length; i++) {
				PartitionBalance pb = (PartitionBalance)arr[i];
				if (pb.getKey().getPartition().equals(partition)) {
					toBeSaved.remove(pb);
				}
			}
		}
		
		dao.deletePartition(partition);
	}
	
}
