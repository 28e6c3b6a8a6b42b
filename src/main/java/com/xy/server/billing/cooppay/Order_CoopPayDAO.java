/*
 * Stores and reads Order_CoopPay rows through Hibernate, with each method opening a transaction on
 * the session from GenericHibernateDAO, running one save, delete, update or HQL query, and, in all
 * but getRecentOrderTime, committing. When an exception occurs, the transaction is rolled back and
 * the error is swallowed, and the caller gets null, an empty collection, zero or the epoch date
 * instead. So a failed query looks the same as one with no matching rows. The aggregate queries
 * count only rows with status 1, and they compare createTime against a cutoff that is either
 * computed from the clock or passed in.
 */
package com.xy.server.billing.cooppay;

import com.xy.db.hibernateDAO.GenericHibernateDAO;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.hibernate.Query;
import org.hibernate.Transaction;

public class Order_CoopPayDAO extends GenericHibernateDAO<Order_CoopPay, Integer>
{	
	/**
	 * Saves a new row in its own transaction; on failure the trace is printed and nothing reaches
	 * the caller, so the row may silently not exist.
	 */
	public void create(Order_CoopPay data)
	{
		Transaction tx = null;
		try
		{
			tx = this.getSession().beginTransaction();
			this.getSession().save(data);
			tx.commit();
			
		}catch(Exception ex)
		{
			ex.printStackTrace();
			tx.rollback();
		}
	}
	
	public void delete(Order_CoopPay data)
	{
		Transaction tx = null;
		try
		{
			tx = this.getSession().beginTransaction();
			this.getSession().delete(data);
			tx.commit();
			
		}catch(Exception ex)
		{
			ex.printStackTrace();
			tx.rollback();
		}
	}
	
	/**
	 * uniqueResult gives null when no row matches; if more than one matched, Hibernate throws, and
	 * that also ends here as null.
	 */
	public Order_CoopPay getByID(int id)
	{
		Transaction tx = null;
		try
		{
			tx = this.getSession().beginTransaction();
			Query query = this.getSession().createQuery("from Order_CoopPay d where d.id = :id");
			query.setParameter("id", id);
			Order_CoopPay ret = (Order_CoopPay)query.uniqueResult();
			tx.commit();
			return ret;
			
		}catch(Exception ex)
		{
			tx.rollback();
			return null;
		}	
	}
	
	/**
	 * Orders are keyed by the pair of partner and orderID, so the same orderID under another
	 * partner is a different order; the payment callback uses this as its duplicate check.
	 */
	public Order_CoopPay getByOrderID(String partner, String id)
	{
		Transaction tx = null;
		try
		{
			tx = this.getSession().beginTransaction();
			Query query = this.getSession().createQuery("from Order_CoopPay d where d.partner = :partner and d.orderID = :id");
			query.setParameter("partner", partner);
			query.setParameter("id", id);
			Order_CoopPay ret =  (Order_CoopPay)query.uniqueResult();
			tx.commit();
			return ret;			
		}catch(Exception ex)
		{
			tx.rollback();
			return null;
		}	
	}
	
	public void update(Order_CoopPay data)
	{
		Transaction tx = null;
		try
		{
			tx = this.getSession().beginTransaction();
			this.getSession().update(data);
			tx.commit();
			
		}catch(Exception ex)
		{
			tx.rollback();
		}	
	}
	
	/**
	 * Returns the distinct account IDs with a charged order (status 1) from this client after the
	 * cutoff; the result is empty if nothing matches or the query fails.
	 */
	public Set<Integer> getRecentChargedAccount(String partner, String clientID, int days)
	{
		Transaction tx = null;
		Set<Integer> ret = new HashSet<Integer>();
		try
		{
			tx = this.getSession().beginTransaction();
			
			// The day count is multiplied as a long because as an int it overflows from 25 days on
			// (86400000 * 25 = 2,160,000,000 > 2,147,483,647); for days = 7 the cutoff is now
			// minus 604,800,000 ms.
			Date d = new Date(System.currentTimeMillis() - 86400000L * days);
			
			Query query = this.getSession().createQuery("select distinct accountID from Order_CoopPay d where d.partner = :partner and d.clientID = :clientid and d.status = 1 and d.createTime > :time");
			query.setParameter("partner", partner);
			query.setParameter("clientid", clientID);
			query.setParameter("time", d);
			List list = query.list();
			tx.commit();
			
			for(int i=0;i<list.size();i++)
				ret.add((Integer)list.get(i));
			
		}catch(Exception ex)
		{
			tx.rollback();
		}
		return ret;
	}
	
	/**
	 * Mirror of getRecentChargedAccount: for one account, returns the client IDs it charged from
	 * within the last days.
	 */
	public Set<String> getRecentChargedClientID(String partner, int accountID, int days)
	{
		Transaction tx = null;
		Set<String> ret = new HashSet<String>();
		try
		{
			tx = this.getSession().beginTransaction();
			
			Date d = new Date(System.currentTimeMillis() - 86400000L * days);
			
			Query query = this.getSession().createQuery("select distinct clientID from Order_CoopPay d where d.partner = :partner and d.accountID = :id and d.status = 1 and d.createTime > :time");
			query.setParameter("partner", partner);
			query.setParameter("id", accountID);
			query.setParameter("time", d);
			List list = query.list();
			tx.commit();
			
			for(int i=0;i<list.size();i++)
				ret.add((String)list.get(i));
			
		}catch(Exception ex)
		{
			tx.rollback();
		}
		return ret;
	}
	
	public int getRecentCharge(String partner, int accountID, Date startDate)
	{
		Transaction tx = null;
		try
		{
			tx = this.getSession().beginTransaction();
						
			// sum over no rows yields null rather than 0, hence the null check; the Long cast
			// relies on Hibernate summing an integral column as Long, and intValue keeps only the
			// low 32 bits of a larger total.
			Query query = this.getSession().createQuery("select sum(money) from Order_CoopPay d where d.partner = :partner and d.accountID = :id and d.status = 1 and d.createTime > :time");
			query.setParameter("partner", partner);
			query.setParameter("id", accountID);
			query.setParameter("time", startDate);
			Object obj = query.uniqueResult();
			tx.commit();
			
			if(obj == null)
				return 0;
			
			return ((Long)obj).intValue();
			
		}catch(Exception ex)
		{
			tx.rollback();
		}
		return 0;
	}
	
	public int getRecentChargeTimes(String partner, int accountID, String clientID, Date startDate)
	{
		Transaction tx = null;
		try
		{
			tx = this.getSession().beginTransaction();
						
			// An order matches if either the account or the client matches, so a row matching both
			// counts once; parsing toString accepts whatever numeric type count returns.
			Query query = this.getSession().createQuery("select count(*) from Order_CoopPay d where d.partner = :partner and (d.accountID = :id or d.clientID = :cid) and d.status = 1 and d.createTime > :time");
			query.setParameter("partner", partner);
			query.setParameter("id", accountID);
			query.setParameter("cid", clientID);
			query.setParameter("time", startDate);
			Object obj = query.uniqueResult();
			tx.commit();
			
			if(obj == null)
				return 0;
			
			return Integer.parseInt(obj.toString());
			
		}catch(Exception ex)
		{
			tx.rollback();
		}
		return 0;
	}
	
	public int getRecentChargeMoney(String partner, int accountID, String clientID, Date startDate)
	{
		Transaction tx = null;
		try
		{
			tx = this.getSession().beginTransaction();
						
			// Same window and OR filter as the count query; going through parseDouble accepts a
			// Long or Double sum, and the int cast truncates any fraction toward zero.
			Query query = this.getSession().createQuery("select sum(d.money) from Order_CoopPay d where d.partner = :partner and (d.accountID = :id or d.clientID = :cid) and d.status = 1 and d.createTime > :time");
			query.setParameter("partner", partner);
			query.setParameter("id", accountID);
			query.setParameter("cid", clientID);
			query.setParameter("time", startDate);
			Object obj = query.uniqueResult();
			tx.commit();
			
			if(obj == null)
				return 0;
			
			return (int)Double.parseDouble(obj.toString());
			
		}catch(Exception ex)
		{
			ex.printStackTrace();
			tx.rollback();
		}
		return 0;
	}
	
	public Date getRecentOrderTime(String partner, int accountID, String clientID)
	{
		Transaction tx = null;
		try
		{
			tx = this.getSession().beginTransaction();
						
			// Newest by highest id, not by createTime, and with no status filter, so unpaid orders
			// count too; setMaxResults(1) limits the fetch to that single row.
			Query query = this.getSession().createQuery("select d.createTime from Order_CoopPay d where d.partner = :partner and (d.accountID = :id or d.clientID = :cid) order by d.id desc");
			query.setParameter("partner", partner);
			query.setParameter("id", accountID);
			query.setParameter("cid", clientID);
			query.setMaxResults(1);
			List list = query.list();			
			// With no match, the epoch (new Date(0)) is returned, so any elapsed-time check
			// against it sees a very old order.
			if(list == null || list.size() == 0)
				return new Date(0);
			
			return (Date)list.get(0);
			
		}catch(Exception ex)
		{
			ex.printStackTrace();
			tx.rollback();
		}
		return new Date(0);
	}
	
	public List<Order_CoopPay> queryChargeOrders(String partner, Date startDate, Date endDate)
	{
		Transaction tx = null;
		try
		{
			tx = this.getSession().beginTransaction();
						
			// Half-open range [startDate, endDate): adjacent windows sharing a boundary never
			// return the same order twice.
			Query query = this.getSession().createQuery("from Order_CoopPay d where d.partner = :partner and d.createTime >= :startDate and d.createTime < :endDate");
			query.setParameter("partner", partner);
			query.setParameter("startDate", startDate);
			query.setParameter("endDate", endDate);
			List<Order_CoopPay> list = query.list();
			tx.commit();
			
			return list;
			
		}catch(Exception ex)
		{
			tx.rollback();
		}
		return new ArrayList<Order_CoopPay>();
	}
	
	public Order_CoopPay getLatestOrder(int accountID, String partner)
	{
		Transaction tx = null;
		try
		{
			tx = this.getSession().beginTransaction();			
			// Picks the newest order still at status 0, that is, created but not yet marked
			// charged, for this account and partner.
			Query query = this.getSession().createQuery("from Order_CoopPay d where d.partner = :partner and d.accountID = :accountid and d.status = 0 order by d.createTime desc");
			query.setParameter("partner", partner);
			query.setParameter("accountid", accountID);
			query.setMaxResults(1);
			List<Order_CoopPay> list = query.list();
			tx.commit();
			if(list != null && list.size() > 0)
				return list.get(0);
			
			return null;
		}catch(Exception ex)
		{
			tx.rollback();
		}
		return null;
		
	}
	
	public int getChargeTimesOfPriceByClientID(String partner, String clientID, int money, int days, String appid)
	{
		Transaction tx = null;
		try
		{
			tx = this.getSession().beginTransaction();
			
			Date d = new Date(System.currentTimeMillis() - 86400000L * days);
						
			// Charged orders at exactly this money for this app and client within the last days;
			// the full entities are loaded and only the list size is returned.
			Query query = this.getSession().createQuery("from Order_CoopPay d where d.partner = :parnter and d.clientID = :id and d.createTime > :time and d.money = :money and d.appID = :appid and d.status = 1");
			query.setParameter("parnter", partner);
			query.setParameter("id", clientID);
			query.setParameter("time", d);
			query.setParameter("money", money);
			query.setParameter("appid", appid);
						
			List<Order_CoopPay> list = query.list();
			tx.commit();
			
			return list.size();
			
		}catch(Exception ex)
		{
			tx.rollback();
		}
		return 0;
	}
	
	/**
	 * Same as the client variant but filtered on accountID.
	 */
	public int getChargeTimesOfPriceByAccount(String partner, int accountID, int money, int days, String appid)
	{
		Transaction tx = null;
		try
		{
			tx = this.getSession().beginTransaction();
			
			Date d = new Date(System.currentTimeMillis() - 86400000L * days);
						
			Query query = this.getSession().createQuery("from Order_CoopPay d where d.partner = :parnter and d.accountID = :id and d.createTime > :time and d.money = :money and d.appID = :appid and d.status = 1");
			query.setParameter("parnter", partner);
			query.setParameter("id", accountID);
			query.setParameter("time", d);
			query.setParameter("money", money);
			query.setParameter("appid", appid);
						
			List<Order_CoopPay> list = query.list();
			tx.commit();
			
			return list.size();
			
		}catch(Exception ex)
		{
			tx.rollback();
		}
		return 0;
	}
	
}
